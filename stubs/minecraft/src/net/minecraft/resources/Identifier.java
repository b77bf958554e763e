// Stand-in for Minecraft's Identifier (host stand-in): only what Movie Night uses.
package net.minecraft.resources;

/**
 * No character checks here; Minecraft rejects invalid namespace or path characters.
 */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    public static Identifier parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? withDefaultNamespace(s) : new Identifier(s.substring(0, i), s.substring(i + 1));
    }
    @Override public String toString() { return namespace + ":" + path; }
}
