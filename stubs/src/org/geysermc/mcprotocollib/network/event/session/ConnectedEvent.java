// Stand-in for the protocol library's "connected" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;

/** The TCP connection is open and the hello has been sent. */
public class ConnectedEvent {
    private final Session session;

    public ConnectedEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
