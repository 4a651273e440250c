// Stand-in wire format of the protocol library's network layer (not served by any registry):
// the receiving object stream (see PacketStreams).
package org.geysermc.mcprotocollib.network.io.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads objects written by {@link PacketOutputStream}, restoring the replaced library values. */
public class PacketInputStream extends ObjectInputStream {
    public PacketInputStream(InputStream in) throws IOException {
        super(new BufferedInputStream(in));
        enableResolveObject(true);
    }

    /**
     * Reads the next object. A {@link java.io.WriteAbortedException} means the peer failed while
     * writing one object; the stream stays usable and the next call reads the following object.
     */
    public Object readPacket() throws IOException, ClassNotFoundException {
        return readObject();
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        return PacketStreams.resolve(obj);
    }
}
