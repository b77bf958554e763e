/*
 * Drives Viewer directly with one shared ServerPlayer, built with null as its first argument,
 * whose messages list the tests read. One test walks the claim window past the last ack. The other
 * sends acks to four viewers at set wall-clock times, sleeping between them.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Rules of Viewer: flow control by acks, and tier adaptation over time (4 s grace, 1.5 s bad, 10 s good). */
class ViewerTest {
    private final ServerPlayer player = new ServerPlayer(null, new GameProfile(UUID.randomUUID(), "Viewer"));

    @Test
    void claimBoundsWhatIsInFlightPastTheAck() {
        Viewer viewer = new Viewer(player, Viewer.HD, 10);
        // A claim must pass the previous one and stay about 2.6 past the latest ack, so from 10,
        // 12.6 passes and 12.7 fails. The older ack of 10 after 13.6 leaves the bound raised, and
        // reset(0) restarts it from 0.
        assertTrue(viewer.claim(10));
        assertFalse(viewer.claim(10));
        assertFalse(viewer.claim(9));
        assertTrue(viewer.claim(12.6));
        assertFalse(viewer.claim(12.7));
        viewer.onAck(13.6, 0, 0, false, false);
        viewer.onAck(10, 0, 0, false, false); // late, older ack
        assertTrue(viewer.claim(12.7));
        viewer.reset(0);
        assertTrue(viewer.claim(1));
    }

    @Test
    void strugglingUhdDropsAndComfortableHdRisesAfterAWhile() throws InterruptedException {
        Viewer struggling = new Viewer(player, Viewer.UHD, 0);
        Viewer dropping = new Viewer(player, Viewer.UHD, 0);
        Viewer comfortable = new Viewer(player, Viewer.HD, 0);
        Viewer refused = new Viewer(player, Viewer.UHD, 0);
        // With the last argument false, a UHD viewer drops to HD at once, before any grace, and
        // sends no message.
        assertEquals(Viewer.HD, refused.onAck(10, 0, 1, false, false));
        assertEquals(List.of(), player.messages());
        assertEquals(-1, bad(struggling, false));
        Thread.sleep(1700);
        assertEquals(-1, bad(struggling, false)); // still in grace
        Thread.sleep(2500);
        assertEquals(-1, bad(struggling, false));
        assertEquals(-1, dropping.onAck(10, 5, 1, false, true));
        assertEquals(-1, good(comfortable));
        Thread.sleep(1700);
        assertEquals(-1, bad(struggling, true)); // paused: no change
        assertEquals(-1, bad(struggling, false));
        Thread.sleep(1700);
        // Bad acks at 0, 1.7 and 4.2 s change nothing. The paused ack at 5.9 s keeps the bad ack
        // right after it from dropping, though 1.7 s have passed since 4.2 s. The bad ack at 7.6 s
        // drops to HD, as does dropping's second ack.
        assertEquals(Viewer.HD, bad(struggling, false));
        assertEquals(Viewer.HD, dropping.onAck(10, 5, 1, false, true));
        assertEquals(Viewer.HD, struggling.tier);
        assertEquals(2, player.messages().stream().filter(m -> m.contains("connection too slow for 4K")).count());
        assertEquals(-1, good(comfortable));
        Thread.sleep(6900);
        // Comfortable rises at 14.5 s, 10.3 s after its first good ack. The message count staying
        // at 2 shows that a rise sends nothing.
        assertEquals(Viewer.UHD, good(comfortable));
        assertEquals(2, player.messages().size());
    }

    private static int bad(Viewer viewer, boolean paused) {
        return viewer.onAck(0, 0, 5, paused, true);
    }

    private static int good(Viewer viewer) {
        return viewer.onAck(10, 0, 1, false, true);
    }
}
