// Stand-in for the protocol library's "packet received" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

/** A normal packet arrived from the other side. */
public class PacketReceivedEvent {
    private final Session session;
    private final Packet packet;

    public PacketReceivedEvent(Session session, Packet packet) {
        this.session = session;
        this.packet = packet;
    }

    public Session getSession() {
        return session;
    }

    public Packet getPacket() {
        return packet;
    }
}
