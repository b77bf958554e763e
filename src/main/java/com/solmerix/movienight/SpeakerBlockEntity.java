/*
 * Gives each speaker block, through its newBlockEntity, a block entity that has no fields of its
 * own.
 */
package com.solmerix.movienight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of a {@link SpeakerBlock}. */
public class SpeakerBlockEntity extends BlockEntity {

    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        // Binds this entity to the shared speaker block-entity type.
        super(ModContent.SPEAKER_BE, pos, state);
    }
}
