// Stand-in for Minecraft's Item (host stand-in): only what Movie Night uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

public class Item {
    protected final Properties properties;

    public Item(Properties properties) {
        if (properties.id == null) throw new NullPointerException("Item id not set");
        this.properties = properties;
    }

    /** "block.ns.path" with useBlockDescriptionPrefix, else "item.ns.path". */
    public String getDescriptionId() {
        var id = properties.id.identifier();
        // A '/' in the path stays as it is here, whereas Minecraft's description id turns each '/'
        // into '.'.
        return (properties.blockPrefix ? "block." : "item.") + id.namespace() + "." + id.path();
    }

    @Override public String toString() { return "Item{" + properties.id.identifier() + "}"; }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
    }
}
