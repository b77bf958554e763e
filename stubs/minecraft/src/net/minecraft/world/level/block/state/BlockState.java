// Stand-in for Minecraft's BlockState (host stand-in): a block plus property values, immutable.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    /**
     * Only Blocks.AIR counts here; Minecraft checks an air flag, which cave and void air also set.
     */
    public boolean isAir() { return block == Blocks.AIR; }
    /**
     * Calls the light function on each query, while Minecraft computes it once when it builds the
     * state.
     */
    public int getLightEmission() { return block.properties().lightEmission(this); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Object v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.getName() + " as it does not exist in " + block);
        return (T) v;
    }

    /**
     * Returns a fresh state, not one of Minecraft's prebuilt ones, so states here must be compared
     * with equals rather than ==.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p.getName() + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p.getName() + " to " + value);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, copy);
    }

    // The host reaches the block's protected behaviour through these (same package as BlockBehaviour).
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public void handleNeighborChanged(Level level, BlockPos pos, Block from, Orientation orientation, boolean moved) {
        block.neighborChanged(this, level, pos, from, orientation, moved);
    }
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
        block.affectNeighborsAfterRemoval(this, level, pos, moved);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((p, v) -> b.append(p.getName()).append('=').append(p.valueName(v)).append(','));
            b.setCharAt(b.length() - 1, ']');
        }
        return b.toString();
    }
}
