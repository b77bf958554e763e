/*
 * Keeps a static set of speaker block positions the client has seen, filters them to those near a
 * screen, and maps them to listener positions for six PCM channels in 5.1 order. near prunes
 * positions that are unloaded or no longer speakers before filtering, and layout reads the CHANNEL
 * property from each position's block state, so it relies on such pruned positions and a loaded
 * level. Channels with no speaker are filled from the nearest real channels by virtual angle, LFE
 * falls back to centre, and with no front or surround speaker a virtual ring at the screen edges
 * is used.
 */
package com.solmerix.movienight.client;

import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.SpeakerBlock;
import com.solmerix.movienight.SpeakerChannel;
import com.solmerix.movienight.server.ScreenRect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Speaker-block registry (client side) and the mapping of speakers onto the
 * 5.1 PCM channels.
 */
final class Speakers {
    /**
     * RANGE is the horizontal reach in blocks from the screen centre; RANGE_Y limits the vertical
     * distance separately.
     */
    static final double RANGE = 32;
    private static final double RANGE_Y = 16;

    /**
     * These indices address the PCM frame order, the ANGLE table, the buckets and the returned
     * array alike.
     */
    static final int FL = 0;
    static final int FR = 1;
    static final int C = 2;
    static final int LFE = 3;
    static final int SL = 4;
    static final int SR = 5;

    // Virtual directions (degrees, 0 = front, + = right) for interpolating silent channels.
    private static final double[] ANGLE = {-30, 30, 0, Double.NaN, -110, 110};

    private static final Set<BlockPos> LOADED = new HashSet<>();

    static void add(BlockPos pos) {
        // Stores an immutable copy so a mutable position passed in cannot change a key already in
        // the set.
        LOADED.add(pos.immutable());
    }

    static void remove(BlockPos pos) {
        LOADED.remove(pos);
    }

    static void clear() {
        LOADED.clear();
    }

    /** Cached loaded speakers within range of the screen's center. */
    static List<BlockPos> near(ScreenRect rect) {
        ClientLevel world = Minecraft.getInstance().level;
        List<BlockPos> found = new ArrayList<>();
        if (world == null) {
            return found;
        }
        Vec3 center = rect.center();
        // Pruning before the scan drops speakers in unloaded chunks or broken since they were
        // added.
        LOADED.removeIf(pos -> !world.isLoaded(pos) || !world.getBlockState(pos).is(ModContent.SPEAKER));
        for (BlockPos pos : LOADED) {
            Vec3 rel = Vec3.atCenterOf(pos).subtract(center);
            // A cylinder, not a sphere: up to 32 blocks horizontally and 16 vertically.
            if (rel.horizontalDistance() <= RANGE && Math.abs(rel.y) <= RANGE_Y) {
                found.add(pos);
            }
        }
        return found;
    }

    /**
     * Channel positions for a set of speakers: explicit assignments win, AUTO
     * speakers are sorted by where they stand (front vs surround), then every
     * silent channel takes the average of the speakers nearest to it by angle.
     * With no front or surround speakers, a virtual ring sits at the screen.
     */
    static Vec3[] layout(ScreenRect rect, List<BlockPos> positions) {
        ClientLevel world = Minecraft.getInstance().level;
        Direction facing = rect.facing();
        Direction right = ScreenRect.right(facing);
        Vec3 forward = new Vec3(facing.getStepX(), 0, facing.getStepZ());
        Vec3 side = new Vec3(right.getStepX(), 0, right.getStepZ());
        Vec3 center = rect.center();

        List<List<Vec3>> buckets = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            buckets.add(new ArrayList<>());
        }
        // Depth of the farthest speaker in front of the screen, never below 0, used to scale the
        // front/surround split.
        double maxForward = 0;
        for (BlockPos pos : positions) {
            maxForward = Math.max(maxForward, Vec3.atCenterOf(pos).subtract(center).dot(forward));
        }
        for (BlockPos pos : positions) {
            BlockState state = world.getBlockState(pos);
            Vec3 p = Vec3.atCenterOf(pos);
            SpeakerChannel assigned = state.getValue(SpeakerBlock.CHANNEL);
            // An explicit channel bypasses the geometry and goes straight to its bucket.
            if (assigned != SpeakerChannel.AUTO) {
                buckets.get(assigned.pcmIndex()).add(p);
                continue;
            }
            Vec3 rel = p.subtract(center);
            double depth = rel.dot(forward);
            double offset = rel.dot(side);
            // The front zone reaches at least 2.5 blocks or 40% of the farthest depth: a speaker
            // 20 blocks out sets the split at 8.
            if (depth <= Math.max(2.5, maxForward * 0.4)) {
                // Within max(1, 20% of screen width) of the axis counts as centre; a 10-wide
                // screen gives a 2-block band.
                if (Math.abs(offset) <= Math.max(1.0, rect.width() * 0.2)) {
                    buckets.get(C).add(p);
                } else {
                    buckets.get(offset < 0 ? FL : FR).add(p);
                }
            } else if (Math.abs(offset) < 1.0) {
                buckets.get(SL).add(p);
                buckets.get(SR).add(p);
            } else {
                buckets.get(offset < 0 ? SL : SR).add(p);
            }
        }

        Vec3[] channels = new Vec3[6];
        boolean anyReal = false;
        for (int i = 0; i < 6; i++) {
            if (!buckets.get(i).isEmpty()) {
                channels[i] = average(buckets.get(i));
                // LFE alone does not count, since it carries no direction.
                anyReal |= i != LFE;
            }
        }
        if (!anyReal) {
            // Keeps a real LFE position while placing the others at the screen's left and right
            // edges and centre.
            Vec3 lfePos = channels[LFE];
            Vec3 half = side.scale(rect.width() / 2.0);
            channels[FL] = channels[SL] = center.subtract(half);
            channels[FR] = channels[SR] = center.add(half);
            channels[C] = center;
            channels[LFE] = lfePos != null ? lfePos : center;
            return channels;
        }
        // Fills read only the snapshot, so a channel filled here never feeds another fill.
        Vec3[] snapshot = channels.clone();
        for (int i = 0; i < 6; i++) {
            if (channels[i] != null || i == LFE) {
                continue;
            }
            double best = Double.MAX_VALUE;
            List<Vec3> near = new ArrayList<>();
            for (int j = 0; j < 6; j++) {
                if (snapshot[j] == null || j == LFE) {
                    continue;
                }
                double diff = Math.abs(ANGLE[i] - ANGLE[j]);
                // Distances within 1 degree count as ties: with C missing, FL and FR are both 30
                // away, so C becomes their midpoint.
                if (diff < best - 1) {
                    best = diff;
                    near.clear();
                }
                if (diff < best + 1) {
                    near.add(snapshot[j]);
                }
            }
            channels[i] = average(near);
        }
        // C is always set by this point, either as real or filled from the nearest real channels.
        if (channels[LFE] == null) {
            channels[LFE] = channels[C];
        }
        return channels;
    }

    private static Vec3 average(List<Vec3> points) {
        Vec3 sum = Vec3.ZERO;
        for (Vec3 point : points) {
            sum = sum.add(point);
        }
        // Callers pass only non-empty lists: buckets are checked first, and each fill finds at
        // least one real channel because anyReal held.
        return sum.scale(1.0 / points.size());
    }

    private Speakers() {
    }
}
