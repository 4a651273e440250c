// Stand-in for the protocol library's OutputStream-backed NetOutput (not served by any registry):
// real big-endian writing; chat signatures hash these exact bytes.
package org.geysermc.mcprotocollib.network.io.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.geysermc.mcprotocollib.network.io.NetOutput;

/** Writes straight to the stream (no buffering), so the bytes are there without a flush. */
public class StreamNetOutput implements NetOutput {
    private final OutputStream out;

    public StreamNetOutput(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("out");
        }
        this.out = out;
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    @Override
    public void writeByte(int value) throws IOException {
        out.write(value & 0xFF);
    }

    @Override
    public void writeInt(int value) throws IOException {
        out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    @Override
    public void writeLong(long value) throws IOException {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        out.write(bytes);
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    @Override
    public void writeVarInt(int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    @Override
    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public void writeUUID(UUID uuid) throws IOException {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
