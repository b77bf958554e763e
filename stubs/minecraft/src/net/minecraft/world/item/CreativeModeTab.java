// Stand-in for Minecraft's CreativeModeTab (host stand-in): a key type only.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
