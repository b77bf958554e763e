/*
 * The switch's on and off commands each append a line to a temporary file, so the file's lines
 * record every command run, in order. The test toggles the switch by right-clicks and by redstone
 * power from the block below. After each toggle, expect waits for the file and checks LIT on
 * server and client and a light emission of 7 or 0. Finally lightOnCommand is cleared on the
 * server, and the switch still lights but writes nothing and says so in chat.
 */
package com.solmerix.movienight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;
import com.solmerix.movienight.LightSwitchBlock;
import com.solmerix.movienight.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 13: the light switch toggles by hand and by redstone, running the light commands. */
class LightSwitchTest {
    static final BlockPos SWITCH = new BlockPos(4, 64, 4);
    static Cinema cinema;
    static Path light;

    @BeforeAll
    static void boot() throws Exception {
        light = Files.createTempDirectory("movienight-light").resolve("light");
        cinema = new Cinema("\"lightOnCommand\": \"echo on >> " + light + "\", \"lightOffCommand\": \"echo off >> " + light + "\"");
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    /** Waits for the light commands to have written {@code lines}, and checks the switch on both sides. */
    static void expect(boolean lit, String... lines) {
        Host host = cinema.host;
        // The whole list must match, so one extra or missing command run keeps the wait failing.
        // Read errors are rethrown as IllegalStateException instead of counting as not ready yet.
        assertTrue(Host.await(() -> {
            try {
                return Files.exists(light) && Files.readAllLines(light).equals(List.of(lines));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30), () -> "light commands ran: " + List.of(lines));
        // Syncing first lets the client's copy of the block state catch up before it is read.
        host.syncClient();
        assertEquals(lit, host.onServer(() -> host.level().getBlockState(SWITCH).getValue(LightSwitchBlock.LIT)));
        // A lit switch gives off light level 7; an unlit one gives 0.
        assertEquals(lit ? 7 : 0, host.onServer(() -> host.level().getBlockState(SWITCH).getLightEmission()));
        assertEquals(lit, host.onClient(() -> host.client().level.getBlockState(SWITCH).getValue(LightSwitchBlock.LIT)));
    }

    /**
     * The newest chat line, which each click of the switch adds.
     */
    static String lastMessage() {
        List<String> messages = cinema.host.messages(cinema.viewer);
        return messages.get(messages.size() - 1);
    }

    @Test
    void clicksAndRedstoneSwitchTheLightAndRunItsCommands() {
        Host host = cinema.host;
        host.place(cinema.viewer, ModContent.LIGHT_SWITCH_ITEM, SWITCH);
        host.use(cinema.viewer, SWITCH);
        assertEquals("Light on", lastMessage());
        expect(true, "on");
        host.use(cinema.viewer, SWITCH);
        assertEquals("Light off", lastMessage());
        expect(false, "on", "off");

        // Power 15 on the block below turns the switch on and power 0 turns it off. Each change
        // runs the matching command just as a click does.
        host.setPower(SWITCH.below(), 15);
        expect(true, "on", "off", "on");
        host.setPower(SWITCH.below(), 0);
        expect(false, "on", "off", "on", "off");

        // Clearing the command in the live server config takes effect on the next click. The block
        // still lights, but no line is added to the file.
        host.onServer(() -> SessionManager.config().lightOnCommand = "");
        host.use(cinema.viewer, SWITCH);
        assertEquals("No real light is set up on this server", lastMessage());
        expect(true, "on", "off", "on", "off");
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }
}
