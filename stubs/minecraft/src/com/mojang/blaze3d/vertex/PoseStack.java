// Stand-in for Mojang's PoseStack (host stand-in): a stack of affine transforms, no JOML.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.world.phys.Vec3;

public class PoseStack {
    /**
     * Pose holds only a double 3x4 position matrix, unlike Mojang's, which keeps float JOML pose
     * and normal matrices.
     */
    public static final class Pose {
        /** Row-major 3x4: rotation/scale in columns 0..2, translation in column 3. */
        final double[] m;
        Pose(double[] m) { this.m = m; }
        public Pose copy() { return new Pose(m.clone()); }
        public Vec3 transform(double x, double y, double z) {
            return new Vec3(m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7], m[8] * x + m[9] * y + m[10] * z + m[11]);
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0})); }

    public Pose last() { return stack.peek(); }
    public void pushPose() { stack.push(last().copy()); }
    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("popPose without pushPose");
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        double[] m = last().m;
        for (int r = 0; r < 3; r++) m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
    }
    public void scale(float x, float y, float z) {
        double[] m = last().m;
        for (int r = 0; r < 3; r++) { m[r * 4] *= x; m[r * 4 + 1] *= y; m[r * 4 + 2] *= z; }
    }
    public void rotateDegrees(Axis axis, float degrees) {
        double[] m = last().m, q = axis.rotationMatrix(degrees);
        for (int r = 0; r < 3; r++) {
            double a = m[r * 4], b = m[r * 4 + 1], c = m[r * 4 + 2];
            for (int col = 0; col < 3; col++) m[r * 4 + col] = a * q[col] + b * q[3 + col] + c * q[6 + col];
        }
    }
}
