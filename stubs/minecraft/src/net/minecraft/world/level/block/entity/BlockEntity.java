// Stand-in for Minecraft's BlockEntity (host stand-in): only what Movie Night uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no NBT saving or loading and no setChanged, all of which Minecraft's BlockEntity has.
 */
public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    private volatile BlockState state;
    private Level level;
    private volatile boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (type == null) throw new NullPointerException("block entity type is null (registered yet?)");
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity " + type + " for " + state);
        this.type = type;
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public void setBlockState(BlockState state) { this.state = state; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
}
