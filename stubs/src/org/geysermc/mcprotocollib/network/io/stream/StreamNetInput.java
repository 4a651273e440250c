// Stand-in for the protocol library's InputStream-backed NetInput (not served by any registry):
// real big-endian reading, used for the bundled block/shape/item tables and v1_18 chunk data.
package org.geysermc.mcprotocollib.network.io.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.geysermc.mcprotocollib.network.io.NetInput;

/** Reads from the stream directly (no buffering), so {@link #available()} stays exact. */
public class StreamNetInput implements NetInput {
    /** Longest string accepted by {@link #readString()}, in bytes. */
    private static final int MAX_STRING_BYTES = 32767 * 4;

    private final InputStream in;

    public StreamNetInput(InputStream in) {
        if (in == null) {
            throw new NullPointerException("in");
        }
        this.in = in;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    @Override
    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    @Override
    public int readUnsignedShort() throws IOException {
        int hi = readUnsignedByte();
        int lo = readUnsignedByte();
        return (hi << 8) | lo;
    }

    @Override
    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    @Override
    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public byte[] readBytes(int length) throws IOException {
        if (length < 0) {
            throw new IllegalArgumentException("Negative length: " + length);
        }
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("Expected " + length + " bytes, got " + read);
            }
            read += n;
        }
        return bytes;
    }

    @Override
    public int readVarInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    @Override
    public String readString() throws IOException {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new IOException("Bad string length: " + length);
        }
        return new String(readBytes(length), StandardCharsets.UTF_8);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }
}
