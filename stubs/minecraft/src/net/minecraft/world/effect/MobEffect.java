// Stand-in for Minecraft's MobEffect (host stand-in): an effect kind, identified by its registry id.
package net.minecraft.world.effect;

public class MobEffect {
    public MobEffect() {}
}
