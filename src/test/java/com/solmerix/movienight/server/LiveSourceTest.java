/*
 * Boots one Cinema with two live sources given as JSON plus a 2-second movie, plays each source
 * from the menu, and checks what the client and the server do. Lab's commands touch marker files
 * in a temp folder, so the files show when its start and stop commands ran. Pipe takes its video
 * from a separate ffmpeg process. The static cinema and marks serve both tests, and session()
 * reads the server's private session map by reflection.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import standin.Host;

/** Job 8: configured live sources come first in the menu and play live, without seeking or pausing. */
class LiveSourceTest {
    /**
     * These are ffmpeg input arguments: -re reads at native rate, and lavfi's testsrc2 makes a
     * 160x90 picture at 10 frames per second.
     */
    static final String VIDEO = "-re -f lavfi -i testsrc2=size=160x90:rate=10";
    static Path marks;
    static Cinema cinema;

    @BeforeAll
    static void boot() throws Exception {
        marks = Files.createTempDirectory("movienight-marks");
        // Lab waits 0.5 s after its start command (startDelay) and takes audio from a 300 Hz sine.
        // Pipe's videoFeed writes MPEG-TS to stdout ("-"), and its videoInput reads MPEG-TS from
        // stdin (pipe:0) at 12 fps.
        cinema = new Cinema("\"liveSources\": [{\"name\": \"Lab\", \"startCommand\": \"touch " + marks + "/on\", \"stopCommand\": \"touch "
                + marks + "/off\", \"startDelay\": 0.5, \"fps\": 10, \"videoInput\": \"" + VIDEO
                + "\", \"audioInput\": \"-re -f lavfi -i sine=frequency=300:sample_rate=48000\"}, {\"name\": \"Pipe\", \"fps\": 12,"
                + " \"videoFeed\": \"ffmpeg -loglevel error -re -f lavfi -i color=c=blue:size=320x180:rate=12 -f mpegts -\","
                + " \"videoInput\": \"-f mpegts -i pipe:0\"}]");
        cinema.movie("Alpha (2001)", 2, "160x90");
        cinema.wall(1, 1);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    /**
     * Runs on the server thread and returns the first value of the private static SESSIONS map.
     * With no session, next() throws NoSuchElementException, so call this only while something
     * plays.
     */
    @SuppressWarnings("unchecked")
    static Session session() {
        return cinema.host.onServer(() -> {
            var field = SessionManager.class.getDeclaredField("SESSIONS");
            field.setAccessible(true);
            return ((Map<?, Session>) field.get(null)).values().iterator().next();
        });
    }

    @Test
    void liveSourcesComeFirstPlayLiveAndStopWithTheirCommands() throws InterruptedException {
        Host host = cinema.host;
        List<String> labels = cinema.openMenu().widgets().stream().map(w -> w.getMessage().getString()).toList();
        // The first widget is skipped. Both live labels must come before the movie, whose label is
        // its title, two spaces and its 0:02 length.
        assertEquals(List.of("Live: Lab", "Live: Pipe", "Alpha (2001)  0:02"), labels.subList(1, 4));

        cinema.play("Live: Lab");
        // This is checked without waiting, so the start command must have run by the time play
        // returns.
        assertTrue(Files.exists(marks.resolve("on")));
        assertTrue(Host.await(() -> cinema.shows("LIVE: Lab  [") && host.widget("Stop") != null, 30));
        List<Integer> playing = Collections.nCopies(6, AL10.AL_PLAYING);
        assertTrue(Host.await(() -> sourceStates().equals(playing), 30), () -> sourceStates().toString());
        host.onClient(() -> {
            Thread.sleep(500); // a hitch of the client thread: the sound runs dry
            return null;
        });
        // After the stall every source must be back at AL_PLAYING within the shorter wait, not
        // merely have been playing before it.
        assertTrue(Host.await(() -> sourceStates().equals(playing), 10), () -> sourceStates().toString());
        assertNull(host.widget("Pause"));
        assertNull(host.widget("+30s"));

        Session session = session();
        int epoch = session.epoch();
        // These Control packets go around the missing buttons, so the server itself has to refuse
        // a seek and a pause of a live session.
        for (Payloads.Action action : List.of(Payloads.Action.SEEK_BY, Payloads.Action.PAUSE)) {
            ClientPlayNetworking.send(new Payloads.Control(new BlockPos(0, 64, 2), action, "", 30));
        }
        // An empty server task placed after the sends. The checks below rely on the server having
        // handled both packets by then.
        host.onServer(() -> null);
        assertEquals(epoch, host.onServer(session::epoch));
        assertFalse(session.isPaused());

        // The stop marker must be absent until Stop is pressed, so the stop command runs only on
        // stop.
        assertFalse(Files.exists(marks.resolve("off")));
        host.press("Stop");
        assertTrue(Host.await(() -> Files.exists(marks.resolve("off")) && host.lastFrame().quads().isEmpty(), 30));

        cinema.play("Live: Pipe");
        assertTrue(Host.await(() -> cinema.shows("LIVE: Pipe  [") && !host.lastFrame().quads().isEmpty(), 30));
        DynamicTexture texture = host.client().getTextureManager().getTexture(host.lastFrame().quads().get(0).texture());
        int uploads = texture.uploadCount();
        Thread.sleep(2000);
        // Pipe runs at 12 fps, so about 24 frames arrive in 2 s. More than 12 new uploads asks for
        // better than half that rate.
        assertTrue(texture.uploadCount() - uploads > 12, () -> texture.uploadCount() - uploads + " new frames in 2 s");
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    /** The OpenAL states of every source there is: those of the one playing session. */
    static List<Integer> sourceStates() {
        return cinema.host.onClient(() -> {
            List<Integer> states = new ArrayList<>();
            // OpenAL gives no list of sources, so names 1 to 1023 are probed. A source named
            // outside that range would be missed.
            for (int source = 1; source < 1024; source++) {
                if (AL10.alIsSource(source)) states.add(AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
            }
            return states;
        });
    }

    @Test
    void splitArgsKeepsQuotedSpacesAndEmptyQuotes() {
        // Tab, space and newline separate arguments. A quoted part joins the text next to it ("a
        // b" then c gives "a  bc"). An empty pair of quotes gives an empty argument, and an
        // unclosed quote runs to the end, keeping its trailing space.
        assertEquals(List.of("-i", "a  bc", "", "-x", "y z "), Session.splitArgs(" \t-i  \"a  b\"c \"\"\n-x   \"y z "));
    }
}
