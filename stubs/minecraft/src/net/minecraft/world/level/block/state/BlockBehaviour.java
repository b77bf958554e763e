// Stand-in for Minecraft's BlockBehaviour (host stand-in): Properties and the overridable behaviour.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        if (properties.id == null) throw new NullPointerException("Block id not set");
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moved) {}
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {}

    public static class Properties {
        private ResourceKey<Block> id;
        private float strength;
        private SoundType sound = SoundType.STONE;
        private ToIntFunction<BlockState> light = s -> 0;

        public static Properties of() { return new Properties(); }
        /**
         * Stores one value, while Minecraft's strength(float) sets both destroy time and explosion
         * resistance to it.
         */
        public Properties strength(float s) { strength = s; return this; }
        public Properties sound(SoundType s) { sound = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> fn) { light = fn; return this; }
        public Properties setId(ResourceKey<Block> key) { id = key; return this; }
        public ResourceKey<Block> id() { return id; }
        public float strength() { return strength; }
        public SoundType soundType() { return sound; }
        int lightEmission(BlockState s) { return light.applyAsInt(s); }
    }
}
