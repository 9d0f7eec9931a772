package com.selnotia.math;

/**
 * Plane geometry of the drawing code, with angles in degrees.
 */
public final class Geometry {
    /**
     * The direction in degrees of the point (x1, y1) seen from (x2, y2): 0 along +x, 90 along +y
     * (downwards on a device), in the range -180 to 180.
     */
    public static double angle(int x1, int y1, int x2, int y2) {
        return Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }
}
