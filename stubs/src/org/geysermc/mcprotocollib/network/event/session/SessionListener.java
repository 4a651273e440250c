// Stand-in for the protocol library's session listener (not served by any registry):
// exactly the seven callbacks our StatusBot overrides.
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.packet.Packet;

/** Callbacks of a session. Exceptions thrown here are reported through {@link #packetError}. */
public interface SessionListener {
    void packetReceived(Session session, Packet packet);

    void packetSending(PacketSendingEvent event);

    void packetSent(Session session, Packet packet);

    void packetError(PacketErrorEvent event);

    void connected(ConnectedEvent event);

    void disconnecting(DisconnectingEvent event);

    void disconnected(DisconnectedEvent event);
}
