// Stand-in for Minecraft's StringRepresentable (host stand-in): only what Movie Night uses.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
