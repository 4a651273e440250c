// Stand-in for cloudburst math's Vector3d (not served by any registry), written from our callers: entity positions and
// movements in packets (v1_21_2+ `position`, `deltaMovement`, read as .x/.y/.z) and WrappedSyncEntityPosition's
// fields; travels inside packets (hence Serializable).
package org.cloudburstmc.math.vector;

import java.io.Serializable;

/** An immutable vector of three doubles. */
public final class Vector3d implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double x;
    private final double y;
    private final double z;

    private Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3d from(double x, double y, double z) {
        return new Vector3d(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Compares coordinates as Double.equals does (so NaN equals NaN, 0.0 differs from -0.0). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3d v && Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0
                && Double.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
