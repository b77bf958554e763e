package com.solmerix.movienight.server;

import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.ScreenBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A rectangle of screen blocks with one facing: {@code anchor} is its bottom-left block as seen by
 * a viewer in front of it, {@code width} runs towards {@link #right(Direction)}, {@code height} upwards.
 */
public record ScreenRect(BlockPos anchor, Direction facing, int width, int height) {

    /** The screen that the block at {@code pos} belongs to, or null if it is not a screen block. */
    public static ScreenRect find(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModContent.SCREEN)) {
            return null;
        }
        Direction facing = state.getValue(ScreenBlock.FACING);
        Direction left = right(facing).getOpposite();
        // Walk left and down until neither goes further: that block is the anchor, and the same
        // walk from the anchor stays put, so finding from it gives the same rectangle.
        BlockPos anchor = pos;
        boolean moved = true;
        while (moved) {
            moved = false;
            while (isScreen(level, anchor.relative(left), facing)) {
                anchor = anchor.relative(left);
                moved = true;
            }
            while (isScreen(level, anchor.below(), facing)) {
                anchor = anchor.below();
                moved = true;
            }
        }
        int width = 1;
        while (isScreen(level, anchor.relative(right(facing), width), facing)) {
            width++;
        }
        int height = 1;
        while (rowIsScreen(level, anchor.relative(Direction.UP, height), facing, width)) {
            height++;
        }
        return new ScreenRect(anchor, facing, width, height);
    }

    /** The viewer's right while facing the screen. */
    public static Direction right(Direction facing) {
        return facing.getCounterClockWise();
    }

    /** The middle of the rectangle. */
    public Vec3 center() {
        Direction right = right(facing);
        double across = (width - 1) / 2.0;
        return Vec3.atCenterOf(anchor).add(right.getStepX() * across, (height - 1) / 2.0, right.getStepZ() * across);
    }

    /** Whether every block of the rectangle is still a screen block with this facing. */
    public boolean isIntact(Level level) {
        for (int y = 0; y < height; y++) {
            if (!rowIsScreen(level, anchor.relative(Direction.UP, y), facing, width)) {
                return false;
            }
        }
        return true;
    }

    private static boolean rowIsScreen(Level level, BlockPos start, Direction facing, int width) {
        for (int x = 0; x < width; x++) {
            if (!isScreen(level, start.relative(right(facing), x), facing)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isScreen(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.is(ModContent.SCREEN) && state.getValue(ScreenBlock.FACING) == facing;
    }
}
