// Stand-in for Minecraft's ItemStack (host stand-in): an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    private final Item item;
    public ItemStack(Item item) { this.item = item; }
    public Item getItem() { return item; }
}
