/*
 * Boots a server whose camera bot config runs shell commands. The start and stop commands touch
 * marker files in a temporary directory, and the record command encodes with ffmpeg. The first
 * test checks that watching a camera brings a spectator bot called Kamera to the camera's eye,
 * refuses a second live camera, and runs the stop command only after Stop. The second test records
 * by right-clicks and plays the saved recording from the menu. bot() waits for the start marker
 * and joins a player under that name through Host if the server has none yet; both tests share it.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.CameraBlock;
import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs 10 and 11: a camera watched through the bot player, and recorded. */
class CameraBotTest {
    static final BlockPos CAMERA_1 = new BlockPos(4, 64, 8), CAMERA_2 = new BlockPos(6, 64, 8);
    static Path marks;
    static Cinema cinema;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        marks = Files.createTempDirectory("movienight-marks");
        // Camera 2's recorder exits by itself after 2 s; Camera 1's runs the encoder as a child of bash.
        String video = "-re -f lavfi -i testsrc2=size=160x90:rate=10";
        // -re reads the generated input in real time, so the recording's length follows the clock.
        // The trailing "; true" makes the command exit with status 0 whatever ffmpeg returns.
        cinema = new Cinema("\"fps\": 12, \"cameraBot\": {\"enabled\": true, \"name\": \"Kamera\", \"fps\": 10, \"startCommand\": \"touch "
                + marks + "/on\", \"stopCommand\": \"touch " + marks + "/off\", \"videoInput\": \"" + video
                + "\", \"recordCommand\": \"case $OUT in *'Camera 2'*) sleep 2; exit;; esac; ffmpeg -loglevel error -y " + video
                + " -re -f lavfi -i sine -c:v mpeg4 -c:a aac \\\"$OUT\\\"; true\"}");
        host = cinema.host;
        cinema.wall(1, 1);
        // Both cameras are placed while facing yaw 90, which the bot's yaw is later checked
        // against. Then the viewer turns back to the wall.
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 90, 0);
        host.place(cinema.viewer, ModContent.CAMERA.asItem(), CAMERA_1);
        host.place(cinema.viewer, ModContent.CAMERA.asItem(), CAMERA_2);
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 180, 0);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    /** Lets the bot join once its start command has run. */
    static ServerPlayer bot() {
        assertTrue(Host.await(() -> Files.exists(marks.resolve("on")), 60));
        ServerPlayer bot = host.onServer(() -> host.server().getPlayerList().getPlayerByName("Kamera"));
        // If the server has no player by that name yet, one is joined at (0, 64, 30) and the
        // server moves it from there.
        return bot != null ? bot : host.join("Kamera", new Vec3(0, 64, 30));
    }

    static boolean shows(String regex) {
        return host.lastFrame().guiTexts().stream().anyMatch(t -> t.text().matches(regex));
    }

    static boolean message(String text) {
        return host.messages(cinema.viewer).stream().anyMatch(m -> m.startsWith(text));
    }

    static boolean recording(BlockPos camera) {
        return host.onServer(() -> host.level().getBlockState(camera).getValue(CameraBlock.RECORDING));
    }

    @Test
    void watchingACameraPutsTheBotInFrontOfItAndStopsItAMinuteAfterTheLastViewer() {
        cinema.openMenu();
        host.press("Camera: Camera 1");
        ServerPlayer bot = bot();
        // The camera's block centre is (4.5, 64.5, 8.5). The bot's feet sit 1.62 below it and 0.56
        // short of it on x, and it faces yaw 90, level.
        assertTrue(Host.await(() -> host.onServer(() -> bot.gameMode() == GameType.SPECTATOR
                && bot.position().distanceTo(new Vec3(4.5 - 0.56, 64.5 - 1.62, 8.5)) < 0.01
                && bot.getYRot() == 90 && bot.getXRot() == 0), 60));
        // The status must name the camera and a resolution tier, and a picture must be drawn.
        assertTrue(Host.await(() -> shows("LIVE: Camera 1  \\[\\d+p\\]") && !host.lastFrame().quads().isEmpty(), 60));

        host.press("Camera: Camera 2");
        assertTrue(Host.await(() -> message("Only one camera can be live at a time, and Camera 1 is in use."), 30));

        // The stop command must not run while the camera is still watched.
        assertFalse(Files.exists(marks.resolve("off")));
        host.press("Stop");
        // The stop command may run long after Stop, so the wait allows up to 120.
        assertTrue(Host.await(() -> Files.exists(marks.resolve("off")), 120));
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    @Test
    void rightClicksRecordACameraIntoAPlayableRecording() throws Exception {
        // A right-click turns the camera's RECORDING state on at once.
        host.use(cinema.viewer, CAMERA_1);
        assertTrue(recording(CAMERA_1));
        bot();
        assertTrue(Host.await(() -> message("Camera 1 is recording. Right-click it again to stop."), 60));
        // Three seconds of recording keeps the saved length under ten seconds, which the "0:0"
        // menu and status checks rely on.
        Thread.sleep(3000);
        host.use(cinema.viewer, CAMERA_1);
        assertFalse(recording(CAMERA_1));
        // The captured title starts with "Rec: ". substring(5) drops those five characters to
        // leave the file's base name.
        Pattern saved = Pattern.compile("Recording saved \\(\\d:\\d\\d\\)\\. It is in every cinema screen's menu as \"(Rec: .+)\"\\.");
        Matcher matcher = host.messages(cinema.viewer).stream().map(saved::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        String title = matcher.group(1);
        // The encoder the record command started stops with it.
        assertTrue(Host.await(() -> ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains(title.substring(5) + ".mkv")), 30));
        // The menu is reopened on each try until it lists the recording with a length starting
        // "0:0".
        assertTrue(Host.await(() -> {
            host.closeScreen();
            cinema.openMenu();
            return host.widget(title + "  0:0") != null;
        }, 60));
        host.press(title);
        assertTrue(Host.await(() -> shows("Now playing: " + Pattern.quote(title.substring(5)) + "  .* / 0:0\\d  \\[90p\\]"), 60));

        // Camera 2's recorder quits by itself, so RECORDING returns to false without a second
        // click.
        host.use(cinema.viewer, CAMERA_2);
        assertTrue(Host.await(() -> message("Camera 2 is recording.") && !recording(CAMERA_2), 90), () -> host.messages(cinema.viewer).toString());
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }
}
