// Stand-in for the protocol library's binary input interface (not served by any registry).
package org.geysermc.mcprotocollib.network.io;

import java.io.IOException;

/** Big-endian reading of Minecraft's basic data types. Reading past the end throws EOFException. */
public interface NetInput {
    boolean readBoolean() throws IOException;

    byte readByte() throws IOException;

    int readUnsignedByte() throws IOException;

    int readUnsignedShort() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    float readFloat() throws IOException;

    double readDouble() throws IOException;

    /** Reads exactly {@code length} bytes. */
    byte[] readBytes(int length) throws IOException;

    /** LEB128-style variable-length int (at most 5 bytes). */
    int readVarInt() throws IOException;

    /** VarInt byte length followed by UTF-8 bytes. */
    String readString() throws IOException;

    /** Bytes that can be read without blocking (forwarded to the underlying stream). */
    int available() throws IOException;
}
