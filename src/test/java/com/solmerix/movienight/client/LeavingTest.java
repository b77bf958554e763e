/*
 * Enables the camera bot with a record command that only sleeps, places and starts a camera, joins
 * a second player, plays a movie and focuses the viewer, then checks that ffmpeg and sleep run as
 * descendants of this JVM. Disconnecting the viewer must empty ClientSessions and reset the focus
 * and FOV to 70. Stopping the host must then leave no live descendant process and no logged
 * errors.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.ModContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 15: leaving clears the client; stopping the server ends the sessions and the recording. */
class LeavingTest {
    static Cinema cinema;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        // exec replaces the shell with sleep, so the recording process shows up under the name
        // sleep rather than bash.
        cinema = new Cinema("\"fps\": 12, \"cameraBot\": {\"enabled\": true, \"recordCommand\": \"exec sleep 1234\"}");
        host = cinema.host;
        cinema.movie("Alpha (2001)", 40, "160x90");
        cinema.wall(3, 2);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void disconnectingClearsTheClientAndStoppingEndsEveryProcess() {
        BlockPos camera = new BlockPos(1, 64, 9);
        host.place(cinema.viewer, ModContent.CAMERA.asItem(), camera);
        host.use(cinema.viewer, camera);
        // Named like the camera bot's default name, which StartTest expects to be "Kamera", and
        // placed well away from the wall.
        host.join("Kamera", new Vec3(0, 64, 30));
        cinema.play("Alpha");
        host.addEffect(MobEffects.NAUSEA);
        host.addEffect(MobEffects.HUNGER);
        host.addEffect(MobEffects.SLOWNESS);
        // Below 60 shows the focus took effect, from the baseline of 70 towards 49.
        assertTrue(Host.await(() -> host.client().options.fov().get() < 60, 30));
        assertTrue(Host.await(() -> host.messages(cinema.viewer).stream().anyMatch(m -> m.endsWith("is recording. Right-click it again to stop.")), 60));
        assertTrue(children().containsAll(List.of("ffmpeg", "sleep")), () -> children().toString());

        host.disconnect(cinema.viewer);
        // Both client checks run in one call on the client thread.
        assertTrue(host.onClient(() -> ClientSessions.all().isEmpty() && CinemaFocus.level() == 0));
        assertEquals(70, host.client().options.fov().get());

        host.stop();
        // Processes end asynchronously after the stop, hence the wait.
        assertTrue(Host.await(() -> children().isEmpty(), 30), () -> children().toString());
        assertEquals(List.of(), host.errors());
    }

    /** The names of the programs this JVM started that still run. */
    private static List<String> children() {
        // Covers grandchildren too; the command path is cut to its file name, "?" stands for an
        // unknown command, and duplicates are dropped.
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
                .map(p -> p.info().command().orElse("?").replaceAll(".*/", "")).distinct().toList();
    }
}
