// Stand-in for Fabric API's CreativeModeTabEvents (host stand-in): per-tab modify events the host can list.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class CreativeModeTabEvents {
    public static final class Output {
        private final List<Item> items = new ArrayList<>();
        public void accept(Item item) { items.add(item); }
        public void accept(Block block) {
            if (block.asItem() == null) throw new IllegalArgumentException(block + " has no item");
            items.add(block.asItem());
        }
    }

    private static final Map<ResourceKey<CreativeModeTab>, Event<Consumer<Output>>> EVENTS = new ConcurrentHashMap<>();

    public static Event<Consumer<Output>> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) { return EVENTS.computeIfAbsent(tab, k -> new Event<>()); }

    /** Host: the items the tab's listeners add, in order. */
    public static List<Item> items(ResourceKey<CreativeModeTab> tab) {
        Output out = new Output();
        modifyOutputEvent(tab).listeners().forEach(l -> l.accept(out));
        return List.copyOf(out.items);
    }
}
