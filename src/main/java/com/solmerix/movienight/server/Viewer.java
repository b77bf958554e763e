package com.solmerix.movienight.server;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player watching one session, and the backpressure loop that keeps their
 * stream healthy.
 */
final class Viewer {

    /** Quality tiers. */
    static final int HD = 0;
    static final int UHD = 1;

    /** Most seconds of pts that may be sent ahead of the last ack. */
    private static final double MAX_IN_FLIGHT = 2.5;
    /** Buffer (seconds) below which 4K counts as struggling. */
    private static final double LOW_MARGIN = 0.35;
    /** Buffer (seconds) above which an upgrade to 4K is considered. */
    private static final double GOOD_MARGIN = 0.7;
    /**
     * Nanoseconds per second, the unit of System.nanoTime.
     */
    private static final long SEC = 1_000_000_000L;

    final ServerPlayer player;
    /** Tier currently sent to this player. */
    volatile int tier;

    /** Highest pts ever sent this epoch, and the newest pts the client has acked. */
    private double lastSentPts = Double.NEGATIVE_INFINITY;
    private volatile double ackPts;
    private double dropped;
    private long graceUntil;
    /**
     * A value of 0 means "not currently in a bad or good run".
     */
    private long badSince;
    private long goodSince;
    private long upgradedAt;
    private long nextUpgrade;
    /**
     * Doubles after each quick failure: 20, 40, 80, 160, then capped at 300 s.
     */
    private long upgradeDelay = 20 * SEC;

    Viewer(ServerPlayer player, int tier, double seekPos) {
        this.player = player;
        this.tier = tier;
        reset(seekPos);
    }

    /** Seek/resume: restart the pts baseline at {@code seekPos} and give the jump an adaptation grace period. */
    synchronized void reset(double seekPos) {
        lastSentPts = Double.NEGATIVE_INFINITY;
        ackPts = seekPos;
        dropped = 0;
        badSince = 0;
        goodSince = 0;
        graceUntil = System.nanoTime() + 4 * SEC;
    }

    /** Sender side of flow control: whether a frame at {@code pts} may be sent now; records it if so. */
    synchronized boolean claim(double pts) {
        if (pts <= lastSentPts) {
            return false; // already sent
        }
        // The first frame after a reset is always allowed. With an ack at 10.0 s, a frame is
        // refused once 12.6 s has been sent.
        if (lastSentPts > Double.NEGATIVE_INFINITY && (lastSentPts - ackPts) > MAX_IN_FLIGHT) {
            return false; // the buffer ahead of the decoder is bounded; excess is dropped, not queued
        }
        lastSentPts = pts;
        return true;
    }

    /**
     * Adaptation from one ack: downgrades after sustained trouble, upgrades after sustained comfort.
     * Returns the tier to switch to, or -1 to stay.
     */
    synchronized int onAck(double pts, int newDrops, double consumerPos, boolean paused, boolean uhdAllowed) {
        // An older ack arriving late never moves the ack position backwards.
        ackPts = Math.max(ackPts, pts);
        // After 5 drops and then none, this gives 5, 4, 3.2, 2.56. So 4K counts as struggling at
        // once, and an upgrade needs the value below 0.5.
        dropped = dropped * 0.8 + newDrops; // decaying count of dropped frames
        long now = System.nanoTime();
        if (tier == UHD && !uhdAllowed) {
            // This is not a downgrade call, so there is no backoff and no message.
            return switchTo(HD, now, false); // 4K is no longer allowed
        }
        if (paused || now < graceUntil) {
            badSince = 0; // paused buffers measure nothing
            goodSince = 0;
            return -1;
        }
        // Seconds of stream the client holds ahead of the playback position.
        double buffer = ackPts - consumerPos;
        if (tier == UHD) {
            boolean bad = buffer < LOW_MARGIN || dropped >= 4.0;
            if (!bad) {
                badSince = 0;
                // After more than 300 s since the last upgrade, the backoff goes back to 20 s.
                if (now - upgradedAt > 300 * SEC) { // a good long run forgives: the next failure waits shorter
                    upgradeDelay = 20 * SEC;
                }
                return -1;
            }
            if (badSince == 0) {
                badSince = now;
            }
            // downgrade after 1.5 s of trouble
            return now - badSince > 1_500_000_000L ? switchTo(HD, now, true) : -1;
        }
        if (!uhdAllowed) {
            return -1;
        }
        boolean good = buffer > GOOD_MARGIN && dropped < 0.5;
        if (!good) {
            goodSince = 0;
            return -1;
        }
        if (goodSince == 0) {
            goodSince = now;
        }
        // slow to upgrade, quick to downgrade
        return now - goodSince > 10 * SEC && now >= nextUpgrade ? switchTo(UHD, now, false) : -1;
    }

    private int switchTo(int target, long now, boolean downgrade) {
        if (downgrade) {
            // An upgrade that soon earned this downgrade was a mistake: wait longer before the next try
            if (now - upgradedAt < 60 * SEC) {
                upgradeDelay = Math.min(upgradeDelay * 2, 300 * SEC);
            }
            nextUpgrade = now + upgradeDelay;
            player.sendOverlayMessage(Component.literal("Movie Night: connection too slow for 4K, using 1080p"));
        } else if (target == UHD) {
            upgradedAt = now;
        }
        tier = target;
        // Same grace a seek gets
        badSince = 0;
        goodSince = 0;
        dropped = 0;
        graceUntil = now + 4 * SEC;
        return target;
    }

}
