// Stand-in for the protocol library's per-section block storage (not served by any registry): one int per
// block of a 16x16x16 chunk section, read and written by x, y, z. The versioned Chunk stand-ins hold it.
package com.github.steveice10.mc.common.chunk;

import java.io.Serializable;

public class BlockStorage implements Serializable {
    private final int[] values = new int[4096];

    public int get(int x, int y, int z) {
        return values[index(x, y, z)];
    }

    public void set(int x, int y, int z, int value) {
        values[index(x, y, z)] = value;
    }

    private static int index(int x, int y, int z) {
        return (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
    }
}
