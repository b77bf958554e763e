/*
 * Implements a wall switch whose LIT state mirrors the requested room light and which glows while
 * lit, with the glow level set in ModContent. A right-click flips LIT, asks RoomLight to follow
 * and tells the player whether it took effect. A change in redstone power forces both POWERED and
 * LIT to the new signal.
 */
package com.solmerix.movienight;

import com.solmerix.movienight.server.RoomLight;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/** Wall switch that toggles the room light ({@link com.solmerix.movienight.server.RoomLight}). */
public class LightSwitchBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * POWERED stores the last seen redstone signal so that neighbour updates act only when that
     * signal changes.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LightSwitchBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(LIT, false).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, POWERED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The new value is the opposite of the stored LIT state, not of any state RoomLight
            // keeps itself.
            boolean on = !state.getValue(LIT);
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_ALL);
            // When RoomLight.set returns false the block still shows LIT toggled, and only the
            // message differs.
            boolean applied = RoomLight.set(on);
            serverPlayer.sendOverlayMessage(Component.literal(
                    applied ? "Light " + (on ? "on" : "off") : "No real light is set up on this server"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orient, boolean moved) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Acting only on a change means a neighbour update with unchanged power keeps a manual
        // toggle: with power on, a click turns LIT off and it stays off until the signal changes.
        if (powered != state.getValue(POWERED)) {
            // The signal overrides any manual setting, so rising power sets LIT true and falling
            // power sets it false; RoomLight's result is not reported to anyone here.
            level.setBlock(pos, state.setValue(POWERED, powered).setValue(LIT, powered), Block.UPDATE_ALL);
            RoomLight.set(powered);
        }
    }
}
