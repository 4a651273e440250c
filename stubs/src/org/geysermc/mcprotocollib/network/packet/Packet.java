// Stand-in for the protocol library's packet type (not served by any registry): every versioned
// packet implements it; the stand-in network sends packets as Java-serialized objects.
package org.geysermc.mcprotocollib.network.packet;

import java.io.Serializable;

/**
 * A game packet. Packets travel as one Java-serialized object each (see
 * {@link org.geysermc.mcprotocollib.network.io.stream.PacketStreams}).
 */
public interface Packet extends Serializable {
}
