package com.solmerix.movienight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the screen block; it holds no data of its own. */
public class ScreenBlockEntity extends BlockEntity {
    public ScreenBlockEntity(BlockPos pos, BlockState state) {
        // Uses the type set by ModContent.register(); before that runs, SCREEN_BE is null.
        super(ModContent.SCREEN_BE, pos, state);
    }
}
