/*
 * Draws a screen block's video: extractRenderState copies per-frame data from the ClientSession at
 * the block's position into State, and submit turns that into a textured quad on the screen face,
 * letterboxed to the video aspect, with optional wrapped subtitle text in front. Nothing is drawn
 * when there is no session or updateTexture returns null. While the local player has a mob effect
 * looked up once by id, the quad corners wobble and cycle colour using a time phase stored in
 * State.
 */
package com.solmerix.movienight.client;

import com.solmerix.movienight.ScreenBlockEntity;
import com.solmerix.movienight.server.ScreenRect;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.phys.Vec3;

public class ScreenRenderer implements BlockEntityRenderer<ScreenBlockEntity, ScreenRenderer.State> {
    /**
     * Fields past texture are filled only when texture is non-null; trip is -1 when the effect is
     * off, otherwise a phase in seconds.
     */
    public static class State extends BlockEntityRenderState {
        Identifier texture;
        Direction facing;
        int width;
        int height;
        float aspect;
        String subtitle;
        float trip = -1;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ScreenBlockEntity be, State state, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderState.extractBase(be, state, overlay);
        ClientSession session = ClientSessions.atAnchor(be.getBlockPos());
        // updateTexture runs on every extraction; a null result makes submit skip this block.
        state.texture = session == null ? null : session.updateTexture();
        if (state.texture != null) {
            state.facing = session.rect.facing();
            state.width = session.rect.width();
            state.height = session.rect.height();
            state.aspect = session.aspect();
            // Subtitle text is looked up only while a track is selected (index 0 or more), at the
            // session's current display time.
            state.subtitle = session.subtitleSelected >= 0 ? session.subtitleAt(session.displayTime()) : null;
            // Taking nanoTime modulo 10^12 ns keeps the phase within 0..1000 seconds, small enough
            // for float precision.
            state.trip = isTripping() ? (float) (System.nanoTime() % 1_000_000_000_000L / 1e9) : -1;
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState cameraState) {
        if (state.texture == null) {
            return;
        }
        Direction facing = state.facing;
        Direction right = ScreenRect.right(facing);
        float pw = state.width;
        float ph = state.height;
        // Aspect-fit the video inside the screen, centred with bars on the spare sides.
        float vw;
        float vh;
        // Fits to height when the screen is wider than the video, else to width: a 4x2 screen with
        // a 1.778 video gives vh 2, vw 3.556 and side bars ox 0.222.
        if (pw / ph > state.aspect) {
            vh = ph;
            vw = ph * state.aspect;
        } else {
            vw = pw;
            vh = pw / state.aspect;
        }
        float ox = (pw - vw) / 2f;
        float oy = (ph - vh) / 2f;

        // Origin is the screen's bottom-left corner once the bars are removed;
        // +U sweeps `right`.
        float x = 0.5f + facing.getStepX() * 0.502f - right.getStepX() * (0.5f - ox);
        float y = oy;
        float z = 0.5f + facing.getStepZ() * 0.502f - right.getStepZ() * (0.5f - ox);
        float ux = right.getStepX() * vw;
        float uz = right.getStepZ() * vw;

        float t = state.trip;
        // Wobble amplitude is 6% of the video's smaller side, and zero when the effect is off.
        float wave = t < 0 ? 0 : Math.min(vw, vh) * 0.06f;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(state.texture), (pose, vertex) -> {
            // Corners go bottom-left, bottom-right, top-right, top-left, with v=1 at the bottom so
            // the texture is upright.
            vertex(vertex, pose, x, y + vy(t, 0) * wave, z, 0, 1, tint(t, 0));
            vertex(vertex, pose, x + ux, y + vy(t, 1) * wave, z + uz, 1, 1, tint(t, 1));
            vertex(vertex, pose, x + ux, y + vh + vy(t, 2) * wave, z + uz, 1, 0, tint(t, 2));
            vertex(vertex, pose, x, y + vh + vy(t, 3) * wave, z, 0, 0, tint(t, 3));
        });

        if (state.subtitle != null) {
            submitSubtitle(state, poseStack, collector, facing, right, vw, vh, ox, oy);
        }
    }

    private static void submitSubtitle(State state, PoseStack poseStack, SubmitNodeCollector collector,
            Direction facing, Direction right, float vw, float vh, float ox, float oy) {
        Font font = Minecraft.getInstance().font;
        // Scales so one text line is 1/18 of the video height; vh 2 gives lines about 0.11 blocks
        // tall.
        float scale = (vh / 18f) / font.lineHeight;
        // The wrap width in font units is 90% of the video width.
        int maxWidth = (int) (vw * 0.9f / scale);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Keeps explicit line breaks, then word-wraps each piece to the width.
        for (String part : state.subtitle.split("\n")) {
            lines.addAll(font.split(Component.literal(part), maxWidth));
        }
        float centerU = ox + vw / 2 - 0.5f;
        poseStack.pushPose();
        // 0.506 puts the text in front of the video quad at 0.502; the base sits 6% of the video
        // height above its bottom edge.
        poseStack.translate(
                0.5f + facing.getStepX() * 0.506f + right.getStepX() * centerU,
                oy + vh * 0.06f,
                0.5f + facing.getStepZ() * 0.506f + right.getStepZ() * centerU);
        poseStack.rotateDegrees(Axis.YP, -facing.toYRot());
        // Negative y scale turns the font's downward y axis upright in the world.
        poseStack.scale(scale, -scale, scale);
        // Starts one full block of lines above the base so the last line ends at it.
        float y = -lines.size() * (font.lineHeight + 1);
        for (FormattedCharSequence line : lines) {
            // Each line is centred horizontally, full-bright, white on a translucent black
            // background.
            collector.submitText(poseStack, -font.width(line) / 2f, y, line, false,
                    Font.DisplayMode.POLYGON_OFFSET, 15728880, 0xFFFFFFFF,
                    0xA0000000, 0);
            y += font.lineHeight + 1;
        }
        poseStack.popPose();
    }

    private static void vertex(VertexConsumer vertex, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, int tint) {
        // Full-bright light so the video ignores world lighting.
        vertex.addVertex(pose, x, y, z).setColor(tint).setUv(u, v).setLight(15728880);
    }

    private static float vy(float t, int i) {
        // Each corner uses a phase offset of 1.9 radians, so the corners move out of step.
        return t < 0 ? 0 : (float) Math.sin(t * 1.7 + i * 1.9);
    }

    private static int tint(float t, int i) {
        if (t < 0) {
            return 0xFFFFFFFF;
        }
        // Hue drifts with time, and each corner is a quarter of the hue wheel from the next.
        return 0xFF000000 | Color.HSBtoRGB((t * 0.15f + i * 0.25f) % 1f, 0.45f, 1f);
    }

    // Tripping check is looked up by id so Movie Night never requires a mod that isn't installed.
    private static Holder<MobEffect> tripping;
    /**
     * Set once the lookup has run, so a missing effect (null) is not looked up again; with no
     * player yet, the lookup is deferred.
     */
    private static boolean trippingLooked;

    private static boolean isTripping() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        if (!trippingLooked) {
            trippingLooked = true;
            tripping = BuiltInRegistries.MOB_EFFECT
                    .get(Identifier.fromNamespaceAndPath("weedmod", "tripping"))
                    .orElse(null);
        }
        return tripping != null && player.hasEffect(tripping);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The quad can span many blocks beyond the anchor, so it must render even when the anchor
        // block is out of view.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
