// Stand-in for the protocol library's chunk sections of 1.13-1.17.1 (not served by any registry): a 16x16x16
// section read and written by x, y, z as block-state objects of the version (BlockState(id) up to 1.15, plain
// Integer ids from 1.16 on). The states are kept as global block-state ids in a common Section; the versioned
// Chunk / BlockStorage stand-ins extend this class and only say how a state and its id convert.
package com.github.steveice10.mc.common.chunk;

import java.io.Serializable;

/** A chunk section whose blocks are states of type S, stored as global block-state ids. */
public abstract class StateSection<S> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Section section = new Section();

    /** The state of the given global id. */
    protected abstract S state(int id);

    /** The global id of the given state. */
    protected abstract int id(S state);

    /** The state at x, y, z (each 0-15; air is id 0). */
    public S get(int x, int y, int z) {
        return state(section.getBlock(x, y, z));
    }

    public void set(int x, int y, int z, S state) {
        section.setBlock(x, y, z, id(state));
    }
}
