package com.solmerix.movienight.client;

import com.solmerix.movienight.MovieNight;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * The focus lens: while a high player looks at a nearby cinema screen, the FOV zooms in and a
 * soft vignette darkens the edges of the view. "High" means the optional weed mod's stoned effect,
 * or nausea, hunger and slowness together.
 */
final class CinemaFocus {
    /** Half-angle, in degrees, of the look cone within which you count as watching a screen. */
    private static final double VIEW_ANGLE = 32.0;
    /** Only screens closer than this count. */
    private static final double RANGE = 48.0;
    /**
     * Focus blend from 0 (off) to 1 (full zoom and vignette).
     */
    private static float focus;
    /** Focus value of the previous tick. */
    private static float lastFocus;
    /** Fraction FOV is taken, at full focus (0.3 = zoom down to 70%). */
    private static final float ZOOM = 0.3F;
    /**
     * -1 means no FOV is saved. While zoomed this holds the player's own FOV, so each tick scales
     * from it and not from the already reduced value.
     */
    private static int savedFov = -1;

    // The stoned effect comes from an optional mod, so it is looked up by id in the registry once
    // and stays null when that mod is absent.
    private static Holder<MobEffect> stoned;
    /**
     * Set after the first lookup so an absent mod is not searched for every tick.
     */
    private static boolean stonedLooked;

    static void register() {
        HudElementRegistry.addFirst(MovieNight.id("cinema_focus"),
                (graphics, deltaTracker) -> drawVignette(graphics));
    }

    /** Current focus blend for other overlays — read only, no ticking. */
    static float level() {
        return focus;
    }

    /** Ease focus toward its target and apply the zoom (once per client tick). */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float target = player != null && isHigh(player) && watchingScreen(player) ? 1F : 0F;
        lastFocus = focus;
        // Ease in slowly, ease out faster.
        focus += (target - focus) * (target > focus ? 0.05F : 0.12F);
        // Snap to exactly 0, because zoom() restores the saved FOV only at focus 0.
        if (focus < 0.01F && target == 0F) focus = 0F;
        zoom(mc);
    }

    /** Drops focus at once and restores the player's FOV. */
    static void reset() {
        // Both values are cleared so level() and the next tick start from 0.
        lastFocus = 0F;
        focus = 0F;
        zoom(Minecraft.getInstance());
    }

    private static boolean isHigh(LocalPlayer player) {
        if (!stonedLooked) {
            stonedLooked = true;
            stoned = BuiltInRegistries.MOB_EFFECT.get(Identifier.fromNamespaceAndPath("weedmod_plus", "stoned"))
                    .orElse(null);
        }
        return (stoned != null && player.hasEffect(stoned))
                || (player.hasEffect(MobEffects.NAUSEA) && player.hasEffect(MobEffects.HUNGER)
                        && player.hasEffect(MobEffects.SLOWNESS));
    }

    private static boolean watchingScreen(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        // cos 32° ≈ 0.848. A screen centre counts only if its direction is within that cone around
        // the look vector.
        double minDot = Math.cos(Math.toRadians(VIEW_ANGLE));
        for (ClientSession session : ClientSessions.all()) {
            Vec3 toCenter = session.rect.center().subtract(eye);
            double distance = toCenter.length();
            // The 0.1 lower bound keeps the normalisation away from near-zero lengths.
            if (distance < RANGE && distance > 0.1 && toCenter.scale(1 / distance).dot(look) > minDot) {
                return true;
            }
        }
        return false;
    }

    private static void zoom(Minecraft mc) {
        OptionInstance<Integer> fov = mc.options.fov();
        if (focus > 0F) {
            if (savedFov < 0) savedFov = fov.get();
            // For example, a saved FOV of 70 at full focus gives round(70 × 0.7) = 49, never below
            // 30.
            fov.set(Math.max(30, Math.round(savedFov * (1F - ZOOM * focus))));
        } else if (savedFov >= 0) {
            fov.set(savedFov); // restore exactly what the player set
            savedFov = -1;
        }
    }

    private static void drawVignette(GuiGraphicsExtractor graphics) {
        float focus = CinemaFocus.focus;
        if (focus <= 0F) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int layers = 14;
        // Each layer is a band 1/42 of the screen thick; a width of 420 gives 10 px bands.
        int dx = Math.max(1, width / (layers * 3));
        int dy = Math.max(1, height / (layers * 3));
        for (int i = 0; i < layers; i++) {
            float t = 1F - (float) i / layers;
            // The outermost band (t = 1) reaches alpha ≈ 140 at full focus and fades quadratically
            // toward the centre.
            int alpha = (int) (focus * 0.55F * t * t * 255F);
            if (alpha <= 0) continue;
            // Black with the alpha in the top byte of an ARGB colour.
            int color = alpha << 24;
            int x = i * dx;
            int y = i * dy;
            // Top and bottom strips span the full width, and the side strips fill only between
            // them, so a band's corners are not drawn twice.
            graphics.fill(x, y, width - x, y + dy, color);
            graphics.fill(x, height - y - dy, width - x, height - y, color);
            graphics.fill(x, y + dy, x + dx, height - y - dy, color);
            graphics.fill(width - x - dx, y + dy, width - x, height - y - dy, color);
        }
    }

    private CinemaFocus() {}
}
