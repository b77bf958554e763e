package com.solmerix.movienight;

import com.solmerix.movienight.client.MovieScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import standin.Host;
import standin.jellyfin.JellyfinServer;

/**
 * Test fixture: the Jellyfin stand-in on a folder of movies made with ffmpeg's test sources, and
 * the host booted with the mod on a game directory whose config points at it. One per test class
 * (the host is one per JVM). The viewer stands at (1.5, 64, 6.5) looking north at the wall z = 2.
 */
public final class Cinema implements AutoCloseable {
    public static final String KEY = "test-key";
    public final Path dir;
    public final Path movies;
    public final Path game;
    public final JellyfinServer jellyfin;
    public final Host host;
    public final ServerPlayer viewer;

    /** {@code config}: extra members of movienight.json, e.g. {@code "fps": 12}. */
    public Cinema(String config) throws IOException {
        dir = Files.createTempDirectory("movienight-test");
        movies = Files.createDirectories(dir.resolve("movies"));
        game = Files.createDirectories(dir.resolve("game/config")).getParent();
        jellyfin = JellyfinServer.start(movies, 0, KEY);
        Files.writeString(game.resolve("config/movienight.json"), "{\"jellyfinUrl\": \"" + jellyfin.url()
                + "\", \"apiKey\": \"" + KEY + "\"" + (config.isEmpty() ? "" : ", " + config) + "}");
        host = Host.boot(game);
        viewer = host.join("Viewer", new Vec3(1.5, 64, 6.5));
        host.move(viewer, new Vec3(1.5, 64, 6.5), 180, 0);
    }

    /** Makes {@code movies/name.mkv}: a test pattern of {@code size} with a 440 Hz tone. */
    public Path movie(String name, int seconds, String size) {
        Path file = movies.resolve(name + ".mkv");
        sh("ffmpeg -loglevel error -y -f lavfi -i testsrc2=size=" + size + ":rate=24 -f lavfi -i sine=frequency=440:sample_rate=48000"
                + " -t " + seconds + " -c:v mpeg4 -q:v 5 -c:a aac '" + file + "'");
        return file;
    }

    /** A wall of screens {@code width} x {@code height}, its bottom-left block at (0, 64, 2). */
    public void wall(int width, int height) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                host.place(viewer, ModContent.SCREEN_ITEM, new BlockPos(x, 64 + y, 2));
            }
        }
    }

    /** Right-clicks the wall and waits for the Movie Night screen. */
    public MovieScreen openMenu() {
        host.use(viewer, new BlockPos(0, 64, 2));
        if (!Host.await(() -> host.screen() instanceof MovieScreen && host.widget("Movie volume") != null, 30)) {
            throw new AssertionError("no menu: " + host.screen());
        }
        return (MovieScreen) host.screen();
    }

    /** Picks the menu entry whose label starts with {@code title} and waits for its picture on the wall. */
    public void play(String title) {
        openMenu();
        host.press(title);
        if (!Host.await(() -> !host.lastFrame().quads().isEmpty(), 90)) {
            throw new AssertionError("no picture; messages " + host.messages(viewer));
        }
    }

    /** Whether the last frame's GUI (HUD and open screen) has a text starting with {@code prefix}. */
    public boolean shows(String prefix) {
        return host.lastFrame().guiTexts().stream().anyMatch(t -> t.text().startsWith(prefix));
    }

    /** Runs a bash command and waits for it. */
    public static void sh(String command) {
        try {
            if (new ProcessBuilder("bash", "-c", command).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("failed: " + command);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        host.stop();
        jellyfin.close();
    }
}
