// Stand-in for Minecraft's Orientation (host stand-in): a type only; the host passes null.
package net.minecraft.world.level.redstone;

public final class Orientation {
}
