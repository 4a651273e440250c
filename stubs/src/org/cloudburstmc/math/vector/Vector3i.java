// Stand-in for cloudburst math's Vector3i (not served by any registry), written from our callers: `Vector3i.from(0, 0, 0)`
// in action packets (v1_20 … v26_3) and block positions read with .x/.y/.z and getX()/getY()/getZ(); travels inside
// packets (hence Serializable).
package org.cloudburstmc.math.vector;

import java.io.Serializable;

/** An immutable vector of three ints (a block position). */
public final class Vector3i implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int x;
    private final int y;
    private final int z;

    private Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3i from(int x, int y, int z) {
        return new Vector3i(x, y, z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector3i v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
