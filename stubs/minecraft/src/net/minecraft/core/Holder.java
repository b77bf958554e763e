// Stand-in for Minecraft's Holder (host stand-in): only what Movie Night uses.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final Identifier id;
        private final T value;
        public Reference(Identifier id, T value) { this.id = id; this.value = value; }
        @Override public T value() { return value; }
        public Identifier id() { return id; }
        @Override public String toString() { return "Reference{" + id + "}"; }
    }
}
