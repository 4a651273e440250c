// Stand-in for the protocol library's binary output interface (not served by any registry).
package org.geysermc.mcprotocollib.network.io;

import java.io.IOException;
import java.util.UUID;

/** Big-endian writing of Minecraft's basic data types (the counterpart of {@link NetInput}). */
public interface NetOutput {
    void writeBoolean(boolean value) throws IOException;

    /** Writes the low 8 bits. */
    void writeByte(int value) throws IOException;

    void writeInt(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeBytes(byte[] bytes) throws IOException;

    void writeVarInt(int value) throws IOException;

    void writeString(String value) throws IOException;

    void writeUUID(UUID uuid) throws IOException;

    void flush() throws IOException;
}
