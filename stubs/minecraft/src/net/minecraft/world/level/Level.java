// Stand-in for Minecraft's Level (host stand-in): block states by position, block entities, redstone power.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<BlockPos, Integer> power = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    /**
     * Always true here; Minecraft answers false for positions in unloaded chunks.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Stores the state; a block change drops/creates block entities and runs the old block's removal hook; flag 1 notifies neighbours. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No build-height check here, and flag 2 is ignored; Minecraft refuses positions outside
        // the world's height and sends changes to clients only with that flag.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity gone = blockEntities.remove(pos);
            if (gone != null) { gone.setRemoved(); blockEntityRemoved(gone); }
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) { be.setLevel(this); blockEntities.put(pos, be); blockEntityAdded(be); }
            }
        } else {
            BlockEntity be = blockEntities.get(pos);
            if (be != null) be.setBlockState(state);
        }
        blockChanged(pos, state);
        if (this instanceof ServerLevel server && old.getBlock() != state.getBlock()) old.affectNeighborsAfterRemoval(server, pos, false);
        if (!clientSide && (flags & 1) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                getBlockState(n).handleNeighborChanged(this, n, state.getBlock(), null, false);
            }
        }
        return true;
    }

    /**
     * Reads only the host's power map, so blocks placed in the level emit no signal. Minecraft
     * asks each neighbouring block state for its signal.
     */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (power.getOrDefault(pos.relative(d), 0) > 0) return true;
        return false;
    }

    /** Host: redstone power emitted at pos; its 6 neighbours get neighborChanged. */
    public void setPower(BlockPos pos, int level) {
        if (level > 0) power.put(pos, level); else power.remove(pos);
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, getBlockState(pos).getBlock(), null, false);
        }
    }

    public Map<BlockPos, BlockState> blocks() { return Map.copyOf(blocks); }
    public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

    protected void blockChanged(BlockPos pos, BlockState state) {}
    protected void blockEntityAdded(BlockEntity be) {}
    protected void blockEntityRemoved(BlockEntity be) {}
}
