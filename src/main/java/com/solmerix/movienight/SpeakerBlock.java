package com.solmerix.movienight;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A speaker block carrying a {@link SpeakerBlockEntity}. Its state holds {@link #FACING}, the
 * horizontal direction it points (set at placement to face the player), and {@link #CHANNEL}, the
 * audio channel it plays.
 */
public class SpeakerBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** Which channel this speaker plays; {@link SpeakerChannel#AUTO} means "work out from position". */
    public static final EnumProperty<SpeakerChannel> CHANNEL = EnumProperty.create("channel", SpeakerChannel.class);

    public SpeakerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Default state, and what placement starts from, so a newly placed speaker is on AUTO
        // whatever channel an earlier one was cycled to.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH).setValue(CHANNEL, SpeakerChannel.AUTO));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be added here; setting an unregistered property on a state throws,
        // including in the constructor's default state.
        b.add(FACING, CHANNEL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The opposite of the player's horizontal facing, so the speaker points back at them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    // Right-click a speaker to cycle which channel it plays; shift-right-click just reports the
    // current channel without changing it.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server changes the channel. UPDATE_ALL sends the new state to clients, so they
        // never change it themselves.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            SpeakerChannel channel = state.getValue(CHANNEL);
            // Shift-right-click keeps the channel and falls through to report it.
            if (!player.isShiftKeyDown()) {
                channel = channel.next();
                level.setBlock(pos, state.setValue(CHANNEL, channel), Block.UPDATE_ALL);
            }
            sp.sendOverlayMessage(Component.literal("Speaker channel: " + channel.label));
        }
        // SUCCESS on both sides, so the client also treats the click as handled.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }
}
