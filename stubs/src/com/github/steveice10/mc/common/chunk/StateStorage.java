// Stand-in for the protocol library's per-section storage of block-state objects (1.9 to 1.13 chunk sections,
// not served by any registry): one state per block of a 16x16x16 section, read and written by x, y, z. Blocks
// never set hold the empty state given to the constructor (e.g. the version's air BlockState).
package com.github.steveice10.mc.common.chunk;

import java.io.Serializable;
import java.util.Arrays;

public class StateStorage<T extends Serializable> implements Serializable {
    private final Object[] states = new Object[4096];

    public StateStorage(T empty) {
        Arrays.fill(states, empty);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) states[index(x, y, z)];
    }

    public void set(int x, int y, int z, T state) {
        states[index(x, y, z)] = state;
    }

    private static int index(int x, int y, int z) {
        return (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
    }
}
