/*
 * Defines the camera block, whose state holds a horizontal facing and a recording flag, and ties
 * its placement, removal and use to the server-side camera registry. Placing it on a server
 * registers a camera with the placer's yaw and, only when sneaking, their pitch. Removal
 * unregisters it and hands the result to CameraBot. A right-click passes recording control to
 * CameraBot.
 */
package com.solmerix.movienight;

import com.solmerix.movienight.server.CameraBot;
import com.solmerix.movienight.server.Cameras;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A camera block. Placing one registers a camera at that position and angle; right-clicking it
 * toggles recording.
 */
public class CameraBlock extends Block {

    /**
     * Reuses the vanilla horizontal facing property, so only the four horizontal directions are
     * valid values.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty RECORDING = BooleanProperty.create("recording");

    public CameraBlock(BlockBehaviour.Properties props) {
        super(props);
        // A fresh block faces north and is not recording until placement or a later state change
        // sets otherwise.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(RECORDING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RECORDING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing comes from the placer's horizontal look direction, while RECORDING keeps its
        // default of false.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Acts only on the server and only when there is a placer, so a block set without a placer
        // registers no camera here.
        if (level instanceof ServerLevel serverLevel && placer != null) {
            // Without sneaking the camera looks level: a placer with pitch 30 gives a camera pitch
            // of 0, and the same placer sneaking gives 30.
            float pitch = placer.isShiftKeyDown() ? placer.getXRot() : 0f; // sneaking keeps the placer's pitch
            Cameras.Camera camera = Cameras.add(serverLevel, pos, placer.getYRot(), pitch);
            if (placer instanceof ServerPlayer player) {
                player.sendOverlayMessage(Component.literal(
                        camera.name + " placed. Pick it in a cinema screen's menu, or right-click it to record."));
            }
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Vanilla neighbour handling runs first, then the camera cleanup.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Only drop the camera when the block at this position is really no longer a camera.
        if (!level.getBlockState(pos).is(this)) {
            // A state change that keeps a camera at this position, such as flipping RECORDING,
            // skips this branch, so the registered camera survives it.
            CameraBot.cameraRemoved(Cameras.remove(level, pos));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            CameraBot.toggleRecording(serverPlayer, serverLevel, pos);
        }
        // SUCCESS is returned on client and server alike, so the click is consumed on both sides
        // even though only the server acts.
        return InteractionResult.SUCCESS;
    }
}
