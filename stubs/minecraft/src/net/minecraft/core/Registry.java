// Stand-in for Minecraft's Registry (host stand-in): only what Movie Night uses.
package net.minecraft.core;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registrations are accepted at any time in this stub, unlike Minecraft, whose built-in registries
 * are frozen after bootstrap and then reject new entries.
 */
public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (!key.registry().equals(registry.key.identifier())) throw new IllegalArgumentException(key + " is not a key of " + registry.key);
        return register(registry, key.identifier(), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registerForHolder(registry, id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(id, value);
        if (registry.byId.putIfAbsent(id, ref) != null) throw new IllegalStateException("Already registered: " + id);
        return ref;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public T getValue(Identifier id) { Holder.Reference<T> r = byId.get(id); return r == null ? null : r.value(); }
    public ResourceKey<? extends Registry<T>> key() { return key; }
}
