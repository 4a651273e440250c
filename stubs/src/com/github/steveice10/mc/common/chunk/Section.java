// Stand-in for the protocol library's chunk section and its decoder (not served by any registry). The stand-in
// server writes a section as varints: the count of non-air blocks, the palette size and entries, then (unless
// the palette holds a single state) 4096 entries in y, z, x order: palette indices, or global block-state ids
// when the palette is empty. The versioned ChunkSection stand-ins extend this class.
package com.github.steveice10.mc.common.chunk;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

public class Section implements Serializable {
    private final int[] states = new int[4096];
    private int blockCount;

    public int getBlock(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    public void setBlock(int x, int y, int z, int state) {
        int i = index(x, y, z);
        if (states[i] == 0 && state != 0) blockCount++;
        if (states[i] != 0 && state == 0) blockCount--;
        states[i] = state;
    }

    /** Fills this section from the varints that next gives, as the server wrote them. */
    public void readFrom(IntSupplier next) {
        blockCount = next.getAsInt();
        int[] palette = new int[next.getAsInt()];
        for (int i = 0; i < palette.length; i++) palette[i] = next.getAsInt();
        for (int i = 0; i < states.length; i++) {
            states[i] = palette.length == 1 ? palette[0] : palette.length == 0 ? next.getAsInt() : palette[next.getAsInt()];
        }
    }

    public static Section read(ByteBuf buf) {
        Section s = new Section();
        s.readFrom(() -> readVarInt(buf));
        return s;
    }

    /** Writes this section with a palette of the states it holds. */
    public void write(ByteBuf buf) {
        List<Integer> palette = new ArrayList<>();
        for (int state : states) if (!palette.contains(state)) palette.add(state);
        writeVarInt(buf, blockCount);
        writeVarInt(buf, palette.size());
        for (int state : palette) writeVarInt(buf, state);
        if (palette.size() > 1) for (int state : states) writeVarInt(buf, palette.indexOf(state));
    }

    private static int index(int x, int y, int z) {
        return (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }
}
