// Stand-in for the protocol library's "disconnected" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.Session;

/** The session has closed (fired once). Reason and cause may be null. */
public class DisconnectedEvent {
    private final Session session;
    private final Component reason;
    private final Throwable cause;

    public DisconnectedEvent(Session session, Component reason, Throwable cause) {
        this.session = session;
        this.reason = reason;
        this.cause = cause;
    }

    public Session getSession() {
        return session;
    }

    /** The reason shown to the user (a server kick's message, or a text made from the cause); may be null. */
    public Component getReason() {
        return reason;
    }

    /** The error that ended the session, or null for a normal close. */
    public Throwable getCause() {
        return cause;
    }
}
