// Stand-in for the protocol library's "disconnecting" session event (not served by any registry).
package org.geysermc.mcprotocollib.network.event.session;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.Session;

/** The session is about to close (fired once, before the socket is closed). */
public class DisconnectingEvent {
    private final Session session;
    private final Component reason;
    private final Throwable cause;

    public DisconnectingEvent(Session session, Component reason, Throwable cause) {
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
