/*
 * Checks the camera registry Cameras against config/movienight-cameras.json. Placing a camera
 * block stores the placer's yaw, and its pitch only when sneaking. Breaking the block removes the
 * camera from memory and file. Direct add and remove calls show that ids keep counting after an
 * unreadable file and that a position holds one camera.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 9: placing a camera block registers a camera in config/movienight-cameras.json; breaking it forgets it. */
class CamerasTest {
    static Cinema cinema;
    static Path file;

    @BeforeAll
    static void boot() throws Exception {
        cinema = new Cinema("");
        file = cinema.game.resolve("config/movienight-cameras.json");
        // The file is cut off mid-array, so it cannot be parsed. The second test expects ids below
        // 50, meaning its "next" value is not used.
        Files.writeString(file, "{\"next\": 50, \"cameras\": [");
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    static List<JsonElement> saved() throws Exception {
        // Parses the file again on each call, so checks see what was written to disk.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("cameras").asList();
    }

    /**
     * Places the block as the viewer, then returns the camera the server registered at that
     * position, or null.
     */
    static Cameras.Camera place(BlockPos pos) {
        cinema.host.place(cinema.viewer, ModContent.CAMERA.asItem(), pos);
        return cinema.host.onServer(() -> Cameras.at(cinema.host.level(), pos));
    }

    @Test
    void placingRegistersTheCameraAndBreakingForgetsIt() throws Exception {
        Host host = cinema.host;
        // Yaw 33 and pitch 20; the flat camera keeps only the yaw.
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 33, 20);
        Cameras.Camera flat = place(new BlockPos(1, 64, 4));
        assertEquals(List.of(33f, 0f), List.of(flat.yaw, flat.pitch));
        assertTrue(host.messages(cinema.viewer).contains(
                flat.name + " placed. Pick it in a cinema screen's menu, or right-click it to record."));
        host.sneak(cinema.viewer, true);
        // Placing while sneaking keeps the placer's pitch of 20.
        Cameras.Camera tilted = place(new BlockPos(2, 64, 4));
        host.sneak(cinema.viewer, false);
        assertEquals(20f, tilted.pitch);
        assertTrue(saved().stream().anyMatch(c -> c.getAsJsonObject().get("name").getAsString().equals(tilted.name)
                && c.getAsJsonObject().get("pitch").getAsFloat() == 20f && c.getAsJsonObject().get("yaw").getAsFloat() == 33f));

        host.breakBlock(new BlockPos(1, 64, 4));
        assertNull(host.onServer(() -> Cameras.at(host.level(), new BlockPos(1, 64, 4))));
        // Matching the name with its quotes keeps it from matching inside a longer name, such as
        // "Camera 1" inside "Camera 10".
        assertFalse(saved().toString().contains("\"" + flat.name + "\""));
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    @Test
    void idsAreNeverReusedAndAPositionHoldsOneCameraAfterAnUnreadableFile() throws Exception {
        Host host = cinema.host;
        BlockPos pos = new BlockPos(20, 64, 20);
        Cameras.Camera first = host.onServer(() -> Cameras.add(host.level(), pos, 10, 0));
        // A second add at the same position replaces the first. at returns the replacement, all no
        // longer holds the first, and the file keeps one entry with x 20.
        Cameras.Camera replacement = host.onServer(() -> Cameras.add(host.level(), pos, 90, 0));
        assertTrue(Integer.parseInt(first.id) < 50, "read the unreadable file: " + first.id);
        assertEquals(replacement, host.onServer(() -> Cameras.at(host.level(), pos)));
        assertFalse(host.onServer(Cameras::all).contains(first));
        assertEquals(1, saved().stream().filter(c -> c.getAsJsonObject().get("x").getAsInt() == 20).count());

        assertEquals(replacement, host.onServer(() -> Cameras.remove(host.level(), pos)));
        Cameras.Camera next = host.onServer(() -> Cameras.add(host.level(), pos, 0, 0));
        // Removing does not give ids back: the next add gets the replacement's id plus one and is
        // named "Camera " followed by that id.
        assertEquals(Integer.parseInt(replacement.id) + 1, Integer.parseInt(next.id));
        assertEquals("Camera " + next.id, next.name);
    }
}
