/*
 * Drives the movie menu from start to finish against one Cinema that is booted once for the class:
 * eleven one-second reels and a four-second film are served to a small screen wall. The single
 * test pages through the list, filters it by typed text, moves the volume slider, toggles quality
 * and finally picks a movie. Each step is checked through widgets looked up by label, through the
 * preferences file the client writes to disk, and through the status text the screen shows. The
 * steps share one client and must run in the order written.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmerix.movienight.Cinema;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 3: search, pages, volume and quality in the menu, and its status line. */
class MenuScreenTest {
    static Cinema cinema;

    @BeforeAll
    static void boot() throws Exception {
        // The argument is a fragment of JSON config fields; only the frame rate is set here.
        cinema = new Cinema("\"fps\": 12");
        // The zero-padded numbers give labels from "Reel 01 (2001)" to "Reel 11 (2001)". The
        // assertions below expect Reel 03 to be the last entry on page one and Reel 04 the first
        // on page two.
        for (int i = 1; i <= 11; i++) {
            cinema.movie(String.format("Reel %02d (2001)", i), 1, "64x36");
        }
        cinema.movie("Zebra (2002)", 4, "64x36");
        cinema.wall(2, 1);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    static boolean shows(String text) {
        return Host.await(() -> cinema.shows(text), 30);
    }

    static JsonObject savedPrefs() throws Exception {
        // Reads and parses the file again on each call, so the assertions see what reached disk
        // and not the in-memory prefs.
        return JsonParser.parseString(Files.readString(cinema.game.resolve("config/movienight-client.json"))).getAsJsonObject();
    }

    @Test
    void searchPagesVolumeQualityAndStatus() throws Exception {
        Host host = cinema.host;
        cinema.openMenu();
        assertTrue(shows("Nothing playing. Pick a movie."));
        assertNotNull(host.widget("Reel 03 (2001)"));
        assertNull(host.widget("Reel 04"));
        // On the first page there is nothing before, so Prev is shown but inactive.
        assertFalse(host.widget("< Prev").active);
        host.press("Next >");
        assertNotNull(host.widget("Reel 04"));
        assertNull(host.widget("Reel 03"));
        host.press("< Prev");
        assertNotNull(host.widget("Reel 01"));

        // Lower-case "zeb" finds "Zebra". With a single match the list fits on one page, so no
        // Next button is drawn.
        host.type("zeb");
        assertNotNull(host.widget("Zebra (2002)  0:04"));
        assertNull(host.widget("Reel 01"));
        assertNull(host.widget("Next >"));

        // A slider moved to 0.25 gives a volume of 0.5, shown as "50%". The test pins that mapping
        // without depending on how it is computed.
        host.slide(0.25);
        assertEquals(0.5, host.onClient(() -> ClientPrefs.get().volume));
        assertNotNull(host.widget("Movie volume: 50%"));
        // The volume is checked on disk only after the screen closes.
        host.closeScreen();
        assertEquals(0.5, savedPrefs().get("volume").getAsDouble());

        cinema.openMenu();
        // The label shows the current setting. Pressing it moves from Auto (4K) to 1080p, and
        // allow4k is already false in the file while the menu stays open.
        host.press("Quality: Auto (4K)");
        assertNotNull(host.widget("Quality: 1080p"));
        assertFalse(savedPrefs().get("allow4k").getAsBoolean());

        host.type("zeb");
        host.press("Zebra");
        // The message supplier prints the viewer's chat only when the assertion fails.
        assertTrue(shows("Now playing: Zebra"), () -> "messages " + host.messages(cinema.viewer));
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }
}
