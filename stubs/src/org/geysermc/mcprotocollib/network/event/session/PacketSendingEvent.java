// Stand-in for the protocol library's "packet sending" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

/** A packet is about to be written. */
public class PacketSendingEvent {
    private final Session session;
    private final Packet packet;

    public PacketSendingEvent(Session session, Packet packet) {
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
