// Stand-in for the protocol library's "packet error" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import org.geysermc.mcprotocollib.network.Session;

/**
 * Reading, writing or handling a packet failed. Unless a listener calls {@code setSuppress(true)},
 * the session disconnects with the cause afterwards.
 */
public class PacketErrorEvent {
    private final Session session;
    private final Throwable cause;
    private boolean suppress;

    public PacketErrorEvent(Session session, Throwable cause) {
        this.session = session;
        this.cause = cause;
    }

    public Session getSession() {
        return session;
    }

    public Throwable getCause() {
        return cause;
    }

    public boolean shouldSuppress() {
        return suppress;
    }

    public void setSuppress(boolean suppress) {
        this.suppress = suppress;
    }
}
