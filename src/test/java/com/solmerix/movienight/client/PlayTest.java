/*
 * Plays encoded movies on a 3x2 wall with at most one playing screen, and checks several things:
 * the picture and its placement, the audio clock, quality tiers, transport buttons, controls the
 * server refuses, and failure on an unreadable file. Boot makes all movies once: two 320x180 films
 * through cinema.movie, a six-minute film through ffmpeg directly, and a text file with a movie
 * name. Client state is read on the client thread through ClientSessions.atAnchor(ANCHOR). Most
 * waits follow the last State payload held by that session. Each test ends with no session at
 * ANCHOR, by a break, a natural end or Stop, so the next test can start one.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.ModContent;
import com.solmerix.movienight.Payloads;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.RenderRecord;

/** Jobs 4 and 5: playing a movie on a 3x2 wall, its transport, and what the server refuses. */
class PlayTest {
    /**
     * ANCHOR is the wall block that keys its session. SECOND is a lone screen block 13 blocks to
     * the west, and SEAT is where the viewer watches from.
     */
    static final BlockPos ANCHOR = new BlockPos(0, 64, 2);
    static final BlockPos SECOND = new BlockPos(-13, 64, 2);
    static final Vec3 SEAT = new Vec3(1.5, 64, 6.5);
    static Cinema cinema;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        // The normal tier is capped at 160x90 and the 4K tier at 320x180. Allowing one playing
        // screen is what makes the second screen refuse in the transport test.
        cinema = new Cinema("\"fps\": 12, \"maxWidth\": 160, \"maxHeight\": 90, \"uhdWidth\": 320, \"uhdHeight\": 180, \"maxPlayingScreens\": 1");
        host = cinema.host;
        cinema.movie("Alpha (2001)", 20, "320x180");
        cinema.movie("Wrap (2002)", 8, "320x180"); // on the menu's second page
        // At 2 frames per second for 360 seconds this gives a six-minute film. The seeks +5m and
        // +30s from a paused start near zero stay inside it: for example 2 becomes 302, then 332.
        Cinema.sh("ffmpeg -loglevel error -f lavfi -i testsrc2=size=160x90:rate=2 -t 360 -c:v mpeg4 '" + cinema.movies.resolve("Long (2003).mkv") + "'");
        // A text file named like a movie, for the test where ffmpeg fails to read it.
        Files.writeString(cinema.movies.resolve("Junk (2005).mkv"), "not a movie");
        cinema.wall(3, 2);
        // The second screen stands alone, far enough away to be opened separately from the wall.
        host.place(cinema.viewer, ModContent.SCREEN_ITEM, SECOND);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void aPickedMovieIsSeenAndHeardIn4kUntilAScreenBlockBreaks() throws Exception {
        cinema.play("Alpha");
        RenderRecord.Quad quad = host.lastFrame().quads().get(0);
        assertEquals(320 * 180, host.pixels(quad.texture()).length); // the 4K tier: the movie's own size
        // More than ten distinct colours shows a decoded picture rather than a flat fill.
        assertTrue(Arrays.stream(host.pixels(quad.texture())).distinct().count() > 10);
        double[][] corners = {{0, 64.15625}, {3, 64.15625}, {3, 65.84375}, {0, 65.84375}}; // 16:9 fitted in 3x2
        // 3 blocks wide at 16:9 gives 1.6875 high; the 0.3125 left over in 2 blocks is split into
        // 0.15625 above and below, giving 64.15625 and 65.84375. Corners go clockwise from bottom
        // left at z 3.002, just in front of the block face at z 3.
        for (int i = 0; i < 4; i++) {
            Vec3 corner = quad.corners().get(i);
            assertArrayEquals(new double[] {corners[i][0], corners[i][1], 3.002}, new double[] {corner.x, corner.y, corner.z}, 1e-3);
        }
        // The audio clock reads NaN until sound has started, so a number means the movie is heard.
        assertTrue(Host.await(() -> host.onClient(() -> !Double.isNaN(audio().clock())), 30));
        // Acks keep frames coming: without them the server stops 2.5 s past the last ack.
        assertFalse(Arrays.equals(pictureAt(quad, 3.5), pictureAt(quad, 4.5)));

        // From Auto (4K) the button goes to 1080p, which the 160x90 cap turns into the "[90p]"
        // tier.
        host.press("Quality: Auto (4K)");
        assertTrue(Host.await(() -> status().endsWith("[90p]"), 30), PlayTest::status);

        assertTrue(session() != null);
        host.breakBlock(new BlockPos(2, 65, 2));
        assertTrue(Host.await(() -> session() == null && host.lastFrame().quads().isEmpty(), 30));
        host.place(cinema.viewer, ModContent.SCREEN_ITEM, new BlockPos(2, 65, 2));
        assertEquals(List.of(), host.errors());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNewSessionStartsAtItsStartAndA4kMovieEndsWithoutBlamingTheConnection() throws Exception {
        // Reflection reaches the private RECEIVERS map of Fabric's ClientPlayNetworking. The State
        // handler is wrapped so every State payload is recorded and still passed on. The finally
        // block restores the original handler for the other tests.
        Field field = ClientPlayNetworking.class.getDeclaredField("RECEIVERS");
        field.setAccessible(true);
        var receivers = (Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>>) field.get(null);
        var original = (ClientPlayNetworking.PlayPayloadHandler<Payloads.State>) receivers.get(Payloads.State.TYPE.id());
        List<Payloads.State> states = new CopyOnWriteArrayList<>();
        receivers.put(Payloads.State.TYPE.id(), (ClientPlayNetworking.PlayPayloadHandler<Payloads.State>) (state, context) -> {
            states.add(state);
            original.receive(state, context);
        });
        try {
            cinema.openMenu();
            // A test that ran earlier may have left the quality at 1080p; pressing that label
            // returns it to Auto (4K) so Wrap plays in 4K.
            if (host.widget("Quality: 1080p") != null) host.press("Quality: 1080p");
            host.press("Next >");
            host.press("Wrap");
            // Wrap lasts 8 seconds, so a Wrap state followed by no session means it played to its
            // end.
            assertTrue(Host.await(() -> states.stream().anyMatch(s -> s.title().equals("Wrap")) && session() == null, 60), states::toString);
        } finally {
            receivers.put(Payloads.State.TYPE.id(), original);
        }
        // The first state of the new session must report a position inside Wrap's 8 seconds.
        float first = states.stream().filter(s -> s.title().equals("Wrap")).findFirst().orElseThrow().position();
        assertTrue(first >= 0 && first <= 8, states::toString);
        assertTrue(host.messages(cinema.viewer).stream().noneMatch(m -> m.contains("connection too slow")), () -> host.messages(cinema.viewer).toString());
    }

    @Test
    void transportButtonsWorkAndStrayControlsAreIgnored() {
        cinema.play("Long");
        // Pausing first keeps the position still, so each seek lands on an exact value.
        host.press("Pause");
        assertTrue(Host.await(() -> state().paused(), 30));
        float start = state().position();
        // Seeks are relative to where playback stands: from a start of 2 they give 302, 332, 302
        // and back to 2.
        seek("+5m", start + 300);
        seek("+30s", start + 330);
        seek("-30s", start + 300);
        seek("-5m", start);

        // (1, 64, 2) is part of the wall but not its anchor. Play resuming afterwards with the
        // session still present shows this STOP was ignored.
        send(new BlockPos(1, 64, 2), Payloads.Action.STOP); // not the anchor
        host.press("Play");
        assertTrue(Host.await(() -> session() != null && !state().paused(), 30));

        host.move(cinema.viewer, new Vec3(-13.5, 64, 6.5), 180, 0); // 15.6 from the wall's center
        // STOP sent from 15.6 blocks away is ignored too: the session keeps playing, so the second
        // screen is refused with "Already 1 screens playing".
        send(ANCHOR, Payloads.Action.STOP);
        // The current screen object is kept so the wait can tell when the second screen's menu
        // replaces it.
        Object menu = host.screen();
        host.use(cinema.viewer, SECOND);
        assertTrue(Host.await(() -> host.screen() != menu, 30));
        host.press("Long");
        assertTrue(Host.await(() -> host.messages(cinema.viewer).stream()
                .anyMatch(m -> m.startsWith("Already 1 screens playing")), 60), () -> host.messages(cinema.viewer).toString());

        // Back at the seat, the wall's own menu Stop ends the session normally.
        host.move(cinema.viewer, SEAT, 180, 0);
        host.closeScreen();
        cinema.openMenu();
        host.press("Stop");
        assertTrue(Host.await(() -> session() == null && host.lastFrame().quads().isEmpty(), 30));
        assertEquals(List.of(), host.errors());
    }

    @Test
    void aMovieFfmpegCannotReadSaysCouldNotPlay() {
        cinema.openMenu();
        host.press("Junk");
        assertTrue(Host.await(() -> host.messages(cinema.viewer).stream()
                .anyMatch(m -> m.startsWith("Could not play \"Junk\"")), 60), () -> host.messages(cinema.viewer).toString());
        assertTrue(Host.await(() -> session() == null, 30));
    }

    /**
     * A seek counts as applied once the server sends a state with a new epoch. The movie must
     * still be paused, at the expected position within 0.01 seconds.
     */
    private static void seek(String button, double expected) {
        int epoch = state().epoch();
        host.press(button);
        assertTrue(Host.await(() -> state().epoch() != epoch, 30));
        assertTrue(state().paused());
        assertEquals(expected, state().position(), 0.01);
    }

    /**
     * Builds a Control payload directly, bypassing the buttons, so the server can be sent controls
     * that no button would send. The text and number fields are left empty and 0.
     */
    private static void send(BlockPos anchor, Payloads.Action action) {
        host.onClient(() -> {
            ClientPlayNetworking.send(new Payloads.Control(anchor, action, "", 0));
            return null;
        });
    }

    /**
     * Waits until the session's display time reaches the given second, then copies the pixels of
     * the quad's texture.
     */
    private static int[] pictureAt(RenderRecord.Quad quad, double seconds) {
        assertTrue(Host.await(() -> host.onClient(() -> session().displayTime()) >= seconds, 30));
        return host.pixels(quad.texture());
    }

    /**
     * Returns "" when no status line is drawn, so callers' endsWith checks just fail instead of
     * throwing.
     */
    private static String status() {
        return host.lastFrame().guiTexts().stream().map(t -> t.text()).filter(t -> t.startsWith("Now playing")).findFirst().orElse("");
    }

    /**
     * Returns null when no session exists at ANCHOR.
     */
    private static ClientSession session() {
        return host.onClient(() -> ClientSessions.atAnchor(ANCHOR));
    }

    /**
     * Dereferences session(), so this must only be called while a session exists.
     */
    private static Payloads.State state() {
        return session().state;
    }

    private static AudioStream audio() throws ReflectiveOperationException {
        Field audio = ClientSession.class.getDeclaredField("audio");
        audio.setAccessible(true);
        return (AudioStream) audio.get(ClientSessions.atAnchor(ANCHOR));
    }
}
