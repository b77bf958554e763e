// Stand-in for Mojang's Axis (host stand-in): the positive axes, as rotation matrices.
package com.mojang.math;

public enum Axis {
    XP, YP, ZP;

    /** Row-major 3x3 right-handed rotation about this axis. */
    public double[] rotationMatrix(double degrees) {
        double r = Math.toRadians(degrees), c = Math.cos(r), s = Math.sin(r);
        return switch (this) {
            case XP -> new double[] {1, 0, 0, 0, c, -s, 0, s, c};
            case YP -> new double[] {c, 0, s, 0, 1, 0, -s, 0, c};
            case ZP -> new double[] {c, -s, 0, s, c, 0, 0, 0, 1};
        };
    }
}
