/*
 * Plays a 30-second movie that has Finnish and English SRT files beside it. It checks that cues
 * show at their times, that the session drops when the viewer walks beyond range 16 and returns
 * when they walk back, and that the subtitle button cycles FI, off, EN. A second test calls
 * ClientSession.subtitleAt directly on overlapping cues to fix which cue wins and how cue ends are
 * treated.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.Payloads;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 6 (subtitles) and job 7 (walking into and out of range 16). */
class SubtitlesTest {
    static Cinema cinema;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        cinema = new Cinema("\"fps\": 12, \"range\": 16");
        host = cinema.host;
        cinema.movie("Subbed (2004)", 30, "160x90");
        // The Finnish track changes its line at six seconds, so a second cue should appear shortly
        // into playback.
        Files.writeString(cinema.movies.resolve("Subbed (2004).fin.srt"),
                "1\n00:00:00,000 --> 00:00:06,000\nYksi\n\n2\n00:00:06,000 --> 00:01:00,000\nKaksi\n");
        Files.writeString(cinema.movies.resolve("Subbed (2004).eng.srt"), "1\n00:00:00,000 --> 00:01:00,000\nOne\n");
        cinema.wall(3, 2);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void finnishCuesAreShownAtTheirTimeThroughWalkingAwayAndBackAndTheButtonCyclesTracks() {
        cinema.play("Subbed");
        // The button reads FI and the first cue is drawn, so the Finnish track is the one chosen
        // at the start.
        assertTrue(Host.await(() -> host.widget("FI") != null && drawn("Yksi"), 30));
        assertTrue(Host.await(() -> drawn("Kaksi"), 30));

        // z 19 puts the viewer beyond range 16 of the wall at z 2. The session must end and the
        // picture vanish.
        host.move(cinema.viewer, new Vec3(1.5, 64, 19), 180, 0);
        assertTrue(Host.await(() -> session() == null && host.lastFrame().quads().isEmpty(), 30));
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 180, 0);
        // Coming back within range restarts the session on the same track, now past six seconds,
        // so the second cue is drawn.
        assertTrue(Host.await(() -> session() != null && host.widget("FI") != null && drawn("Kaksi"), 30));

        host.press("FI");
        // With subtitles off no text is drawn, but the picture quad must remain.
        assertTrue(Host.await(() -> host.widget("Subs off") != null && host.lastFrame().texts().isEmpty()
                && !host.lastFrame().quads().isEmpty(), 30));
        host.press("Subs off");
        assertTrue(Host.await(() -> host.widget("EN") != null && drawn("One"), 30));
        assertEquals(List.of(), host.errors());
    }

    @Test
    void subtitleAtFindsTheLatestCoveringCueAndNothingInGaps() {
        // A bare session built from a State payload; the Subtitles payload below uses the same 99
        // as the state's first field.
        ClientSession session = new ClientSession(new Payloads.State(99, true, BlockPos.ZERO, Direction.SOUTH, 1, 1, "", 1, false, 0, 0));
        session.applySubtitles(new Payloads.Subtitles(99, List.of("FI"), 0, List.of(new Payloads.Cue(0, 10, "long"),
                new Payloads.Cue(1, 2, "a"), new Payloads.Cue(3, 4, "b"), new Payloads.Cue(5, 6, "c"), new Payloads.Cue(12, 13, "d"))));
        // Worked cases. -1 comes before any cue. At 1.5 both "long" and "a" cover the time, and
        // the later-starting "a" wins. At 7 only "long" covers it, three cues back. End times are
        // exclusive (10, 13) and start times inclusive (12).
        assertNull(session.subtitleAt(-1));
        assertEquals("a", session.subtitleAt(1.5));
        assertEquals("long", session.subtitleAt(7)); // three cues back
        assertNull(session.subtitleAt(10));
        assertEquals("d", session.subtitleAt(12));
        assertNull(session.subtitleAt(13));
        // Closing releases the session's resources once the checks are done.
        session.close();
    }

    /**
     * Matches whole strings among the world texts of the last frame, not the GUI texts.
     */
    private static boolean drawn(String text) {
        return host.lastFrame().texts().stream().anyMatch(t -> t.text().equals(text));
    }

    private static ClientSession session() {
        return host.onClient(() -> ClientSessions.atAnchor(new BlockPos(0, 64, 2)));
    }
}
