// Stand-in wire message of the protocol library's status exchange (not served by any registry):
// the server's pong.
package com.github.steveice10.mc.common.wire;

import java.io.Serializable;

/** The server's echo of {@link StatusPing}; the client computes the ping time from it. */
public final class StatusPong implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long time;

    public StatusPong(long time) {
        this.time = time;
    }

    /** The client's System.currentTimeMillis() when it sent the ping. */
    public long getTime() {
        return time;
    }
}
