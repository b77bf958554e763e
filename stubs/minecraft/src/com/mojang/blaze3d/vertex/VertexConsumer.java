// Stand-in for Mojang's VertexConsumer (host stand-in): records vertices in world space.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps each vertex in a list, unlike Mojang's interface, which writes to buffers. Normals and
 * overlay are absent.
 */
public class VertexConsumer {
    public static final class Vertex {
        public Vec3 pos;
        public float u, v;
        public int color = 0xFFFFFFFF, light;
    }

    private final List<Vertex> vertices = new ArrayList<>();

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vertex v = new Vertex();
        v.pos = pose.transform(x, y, z);
        vertices.add(v);
        return this;
    }
    private Vertex current() {
        if (vertices.isEmpty()) throw new IllegalStateException("No vertex started");
        return vertices.get(vertices.size() - 1);
    }
    public VertexConsumer setColor(int argb) { current().color = argb; return this; }
    public VertexConsumer setUv(float u, float v) { current().u = u; current().v = v; return this; }
    public VertexConsumer setLight(int light) { current().light = light; return this; }
    public List<Vertex> vertices() { return vertices; }
}
