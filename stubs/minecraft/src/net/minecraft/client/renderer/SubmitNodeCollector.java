// Stand-in for Minecraft's SubmitNodeCollector (host stand-in): records quads and texts for the frame record.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import standin.RenderRecord;

public class SubmitNodeCollector {
    public interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }

    private final List<RenderRecord.Quad> quads = new ArrayList<>();
    private final List<RenderRecord.Text> texts = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        VertexConsumer consumer = new VertexConsumer();
        // Runs the renderer at once and records its vertices; Minecraft queues the submission to
        // draw later.
        renderer.render(poseStack.last().copy(), consumer);
        List<VertexConsumer.Vertex> vs = consumer.vertices();
        if (vs.size() % 4 != 0) throw new IllegalStateException("Quads need 4 vertices each, got " + vs.size());
        for (int i = 0; i < vs.size(); i += 4) {
            List<Vec3> corners = new ArrayList<>();
            List<float[]> uvs = new ArrayList<>();
            int[] colors = new int[4];
            for (int k = 0; k < 4; k++) {
                VertexConsumer.Vertex v = vs.get(i + k);
                corners.add(v.pos);
                uvs.add(new float[] {v.u, v.v});
                colors[k] = v.color;
            }
            quads.add(new RenderRecord.Quad(type.texture(), List.copyOf(corners), List.copyOf(uvs), colors));
        }
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        // Keeps text, position and color; Minecraft also draws with the other arguments, ignored
        // here.
        texts.add(new RenderRecord.Text(text.text(), x, y, color));
    }

    public List<RenderRecord.Quad> quads() { return quads; }
    public List<RenderRecord.Text> texts() { return texts; }
}
