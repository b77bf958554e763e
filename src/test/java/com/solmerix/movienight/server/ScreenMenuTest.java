/*
 * Builds a 3 by 2 wall of screen blocks with one movie and checks that blocks of it resolve to one
 * ScreenRect. It then right-clicks the wall for the menu, first with Jellyfin up and then after
 * closing Jellyfin.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 2: screen blocks form one rectangle, and a right-click sends the menu for its anchor. */
class ScreenMenuTest {
    static Cinema cinema;

    @BeforeAll
    static void boot() throws Exception {
        cinema = new Cinema("");
        cinema.movie("Alpha (2001)", 2, "160x90");
        cinema.wall(3, 2);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void rightClickSendsTheMenuOfTheAnchorEvenWhenJellyfinFails() {
        Host host = cinema.host;
        ScreenRect rect = host.onServer(() -> ScreenRect.find(host.level(), new BlockPos(2, 65, 2)));
        // (2, 65, 2) lies two blocks along x and one up from the anchor (0, 64, 2), yet it yields
        // the same rectangle.
        assertEquals(new ScreenRect(new BlockPos(0, 64, 2), Direction.SOUTH, 3, 2), rect);
        assertEquals(rect, host.onServer(() -> ScreenRect.find(host.level(), rect.anchor())));

        host.use(cinema.viewer, new BlockPos(2, 65, 2));
        assertTrue(Host.await(() -> host.widget("Alpha (2001)") != null, 30), () -> "screen: " + host.screen());
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());

        // With Jellyfin unreachable the menu still comes, carrying the error.
        cinema.jellyfin.close();
        // Closing the open menu first lets the await below see the menu sent for the second click.
        host.closeScreen();
        host.use(cinema.viewer, new BlockPos(1, 64, 2));
        assertTrue(Host.await(() -> cinema.shows("Jellyfin: Could not reach"), 30));
    }
}
