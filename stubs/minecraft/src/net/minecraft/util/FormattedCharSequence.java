// Stand-in for Minecraft's FormattedCharSequence (host stand-in): holds its plain string.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    @Override public String toString() { return text; }
}
