/*
 * Boots one fixture for the class with two extra config members and saves the config file as boot
 * left it, then checks registration and the written-back file. The first test compares that file's
 * keys with those Gson writes for a fresh Config, so a field the writer leaves out fails it. The
 * second test overwrites the file and calls Config.load directly to check defaults for an empty
 * file and explicit nulls.
 */
package com.solmerix.movienight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmerix.movienight.server.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the mod registers its content and reads and writes back config/movienight.json. */
class StartTest {
    static Cinema cinema;
    static Path configFile;
    static String writtenAtStart;

    @BeforeAll
    static void boot() throws Exception {
        // Only fps and ffmpeg are set; every other member must come back with its default.
        cinema = new Cinema("\"fps\": 12, \"ffmpeg\": \"/opt/x/ffmpeg\"");
        configFile = cinema.game.resolve("config/movienight.json");
        writtenAtStart = Files.readString(configFile);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void bootRegistersTheContentAndWritesTheWholeConfigBack() {
        // Each name must be a block and an item under the same id, the item being the block's own.
        for (String name : List.of("screen", "speaker", "light_switch", "camera")) {
            var block = BuiltInRegistries.BLOCK.getValue(MovieNight.id(name));
            assertNotNull(block, name);
            assertEquals(block.asItem(), BuiltInRegistries.ITEM.getValue(MovieNight.id(name)), name);
        }
        assertEquals(ModContent.SCREEN_BE, BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(MovieNight.id("screen")));
        assertEquals(ModContent.SPEAKER_BE, BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(MovieNight.id("speaker")));
        // List equality, so the order of the entries in the creative tab counts too.
        assertEquals(List.of(ModContent.SCREEN_ITEM, ModContent.SPEAKER_ITEM, ModContent.LIGHT_SWITCH_ITEM, ModContent.CAMERA.asItem()),
                cinema.host.tabItems(Identifier.withDefaultNamespace("functional_blocks")));

        JsonObject written = JsonParser.parseString(writtenAtStart).getAsJsonObject();
        JsonObject defaults = new Gson().toJsonTree(new Config()).getAsJsonObject();
        assertEquals(defaults.keySet(), written.keySet());
        assertEquals(12, written.get("fps").getAsInt());
        assertEquals(cinema.jellyfin.url(), written.get("jellyfinUrl").getAsString());
        assertEquals("/opt/x/ffmpeg", written.get("ffmpeg").getAsString());
        // Expected to sit beside the configured ffmpeg: "/opt/x/ffmpeg" gives "/opt/x/ffprobe".
        assertEquals("/opt/x/ffprobe", written.get("ffprobe").getAsString());
        for (String key : List.of("maxWidth", "range", "maxPlayingScreens", "cameraBot", "liveSources", "lightOnCommand")) {
            assertEquals(defaults.get(key), written.get(key), key);
        }
        assertTrue(cinema.host.errors().isEmpty(), () -> cinema.host.errors().toString());
    }

    @Test
    void emptyFileAndExplicitNullsKeepDefaultsAndOtherFfmpegGivesPlainFfprobe() throws Exception {
        // An empty file must give defaults (24 fps, plain "ffprobe") and be rewritten with the
        // full default config.
        Files.writeString(configFile, "");
        Config empty = Config.load();
        assertEquals(24, empty.fps);
        assertEquals("ffprobe", empty.ffprobe);
        assertTrue(Files.readString(configFile).contains("\"maxPlayingScreens\": 2"));

        // Explicit nulls must not stay null, and an ffmpeg path whose file is not named ffmpeg
        // leaves ffprobe plain.
        Files.writeString(configFile, "{\"cameraBot\": null, \"liveSources\": null, \"ffmpeg\": \"/usr/bin/avconv\"}");
        Config nulls = Config.load();
        assertEquals("Kamera", nulls.cameraBot.name);
        assertTrue(nulls.liveSources.isEmpty());
        assertEquals("ffprobe", nulls.ffprobe);
    }
}
