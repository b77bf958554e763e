/*
 * Registers two extra mob effects, plays a movie on a 3x2 wall, then toggles effects and view
 * direction and watches three client outputs: the FOV option, dark GUI fills, and the OpenAL gain
 * of the session's first audio source. Focus is expected only while looking at the screen with
 * nausea, hunger and slowness together, or with the stoned effect alone. Turning away or clearing
 * effects must bring back FOV 70, no fills and gain 1. The tripping effect additionally tints the
 * picture quad and tilts it.
 */
package com.solmerix.movienight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.movienight.Cinema;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import standin.Host;
import standin.RenderRecord;

/** Job 14: a high player looking at a playing screen zooms in, darkens the edges and hears it louder. */
class CinemaFocusTest {
    static Cinema cinema;
    static Host host;
    static Holder<MobEffect> stoned;
    static Holder<MobEffect> tripping;

    @BeforeAll
    static void boot() throws Exception {
        // The optional mods' effects exist before the player joins (the Cinema joins it).
        stoned = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.fromNamespaceAndPath("weedmod_plus", "stoned"), new MobEffect());
        // The returned holders are what addEffect later takes.
        tripping = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.fromNamespaceAndPath("weedmod", "tripping"), new MobEffect());
        cinema = new Cinema("\"fps\": 12");
        host = cinema.host;
        // Forty seconds, long enough to keep playing through every check.
        cinema.movie("Alpha (2001)", 40, "160x90");
        cinema.wall(3, 2);
    }

    @AfterAll
    static void stop() {
        cinema.close();
    }

    @Test
    void highPlayerLookingAtTheScreenGetsZoomVignetteAndLouderSound() throws Exception {
        cinema.play("Alpha");
        host.closeScreen();
        // Gain 1 is awaited as the unfocused baseline before any effect is added.
        assertTrue(Host.await(() -> gain() == 1f, 30));
        host.addEffect(MobEffects.NAUSEA);
        host.addEffect(MobEffects.HUNGER);
        host.addEffect(MobEffects.SLOWNESS);
        assertFocused();
        // Focus by the three vanilla effects alone leaves the quad untinted: every corner color
        // stays opaque white.
        assertTrue(Arrays.stream(quad().colors()).allMatch(c -> c == 0xFFFFFFFF));

        // Yaw 0 faces south, away from the wall at z = 2 that the viewer at z 6.5 faces with yaw
        // 180.
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 0, 0); // looks away
        assertUnfocused();
        host.clearEffects();
        host.move(cinema.viewer, new Vec3(1.5, 64, 6.5), 180, 0);
        host.addEffect(stoned);
        assertFocused();

        host.addEffect(tripping);
        // The tint shows as a corner color other than white, the tilt as corners 0 and 1 at
        // different heights.
        assertTrue(Host.await(() -> Arrays.stream(quad().colors()).anyMatch(c -> c != 0xFFFFFFFF)
                && quad().corners().get(0).y != quad().corners().get(1).y, 30));
        host.clearEffects();
        assertUnfocused();
        assertEquals(List.of(), host.errors());
    }

    private static void assertFocused() {
        // Waits until the zoom settles, then allows a tolerance of 1 around 70 × 0.7 = 49.
        assertTrue(Host.await(() -> fov() <= 50, 30), () -> "fov " + fov());
        assertEquals(49, fov(), 1); // 70 % of 70, no further
        // The test reads the fill's fifth value as ARGB: alpha above 100 with zero RGB is a fairly
        // opaque black fill.
        assertTrue(host.lastFrame().guiFills().stream().anyMatch(f -> f[4] >>> 24 > 100 && (f[4] & 0xFFFFFF) == 0));
        // Clearly above the baseline of 1.
        assertTrue(gain() > 1.4f, () -> "gain " + gain());
    }

    private static void assertUnfocused() {
        // Waits for the focus level to reach 0 before requiring FOV exactly 70.
        assertTrue(Host.await(() -> host.onClient(CinemaFocus::level) == 0, 30));
        assertEquals(70, fov());
        assertTrue(Host.await(() -> host.lastFrame().guiFills().isEmpty() && gain() == 1f, 30));
    }

    private static int fov() {
        return host.client().options.fov().get();
    }

    private static RenderRecord.Quad quad() {
        return host.lastFrame().quads().get(0);
    }

    private static float gain() {
        // Runs on the client thread; returns 0 until the session has an audio object, else the
        // AL_GAIN of its first OpenAL source.
        return host.onClient(() -> {
            Object audio = field(ClientSessions.atAnchor(new BlockPos(0, 64, 2)), "audio");
            return audio == null ? 0 : AL10.alGetSourcef(((int[]) field(audio, "sources"))[0], AL10.AL_GAIN);
        });
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
