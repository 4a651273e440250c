// Stand-in wire message of the protocol library's status exchange (not served by any registry):
// the client's ping.
package com.github.steveice10.mc.common.wire;

import java.io.Serializable;

/** Sent by the client after {@link StatusResponse}; the server echoes the time in {@link StatusPong}. */
public final class StatusPing implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long time;

    public StatusPing(long time) {
        this.time = time;
    }

    /** The client's System.currentTimeMillis() when it sent the ping. */
    public long getTime() {
        return time;
    }
}
