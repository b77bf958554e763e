// Stand-in for Minecraft's Blocks (host stand-in): just air.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private static final ResourceKey<Block> AIR_KEY = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    /**
     * A plain Block here, where Minecraft registers an AirBlock.
     */
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, AIR_KEY, new Block(BlockBehaviour.Properties.of().setId(AIR_KEY)));
}
