// Stand-in wire format of the protocol library's network layer (not served by any registry):
// the sending object stream (see PacketStreams).
package org.geysermc.mcprotocollib.network.io.stream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes one Java-serialized object per packet, with the {@link PacketStreams} replacements. */
public class PacketOutputStream extends ObjectOutputStream {
    public PacketOutputStream(OutputStream out) throws IOException {
        super(new BufferedOutputStream(out));
        enableReplaceObject(true);
        // The peer's ObjectInputStream blocks until it has read this stream's header.
        flush();
    }

    /**
     * Writes the object, forgets it (so later changes to it are sent in full and nothing
     * accumulates in the stream's handle table) and flushes. Not thread-safe: callers lock.
     */
    public void writePacket(Object packet) throws IOException {
        try {
            writeObject(packet);
        } catch (IOException | RuntimeException e) {
            // ObjectOutputStream has marked the object as aborted; the peer's readObject throws
            // WriteAbortedException for it and then reads on. Keep the stream in step if possible.
            try {
                reset();
                flush();
            } catch (IOException again) {
                e.addSuppressed(again);
            }
            throw e;
        }
        reset();
        flush();
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return PacketStreams.replace(obj);
    }
}
