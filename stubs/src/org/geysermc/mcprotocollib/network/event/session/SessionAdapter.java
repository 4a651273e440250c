// Stand-in for the protocol library's no-op session listener base (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

/**
 * A listener that does nothing. Subclasses that want received packets in event form override
 * {@link #packetReceived(PacketReceivedEvent)}; {@link #packetReceived(Session, Packet)} wraps the
 * packet and calls it.
 */
public class SessionAdapter implements SessionListener {
    @Override
    public void packetReceived(Session session, Packet packet) {
        packetReceived(new PacketReceivedEvent(session, packet));
    }

    /** Event form of {@link #packetReceived(Session, Packet)}; does nothing by default. */
    public void packetReceived(PacketReceivedEvent event) {
    }

    @Override
    public void packetSending(PacketSendingEvent event) {
    }

    @Override
    public void packetSent(Session session, Packet packet) {
    }

    @Override
    public void packetError(PacketErrorEvent event) {
    }

    @Override
    public void connected(ConnectedEvent event) {
    }

    @Override
    public void disconnecting(DisconnectingEvent event) {
    }

    @Override
    public void disconnected(DisconnectedEvent event) {
    }
}
