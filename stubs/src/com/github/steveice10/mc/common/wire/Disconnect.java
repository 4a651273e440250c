// Stand-in wire message of the protocol library's network layer (not served by any registry):
// a kick from the server, carrying its reason to DisconnectedEvent.
package com.github.steveice10.mc.common.wire;

import java.io.Serializable;

import net.kyori.adventure.text.Component;

/**
 * The server closes the connection. The client disconnects with {@link #getReason()} as the
 * event's reason and {@link #getCause()} (usually null; set for failures such as a refused login)
 * as its cause.
 */
public final class Disconnect implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Component reason;
    private final Throwable cause;

    public Disconnect(Component reason) {
        this(reason, null);
    }

    public Disconnect(Component reason, Throwable cause) {
        this.reason = reason;
        this.cause = cause;
    }

    public Component getReason() {
        return reason;
    }

    public Throwable getCause() {
        return cause;
    }
}
