// Stand-in wire message of the protocol library's status exchange (not served by any registry):
// the server's answer to a status Hello.
package com.github.steveice10.mc.common.wire;

import java.io.Serializable;

/** Carries the server info (for v1_13_2 a ServerStatusInfo); the client answers with {@link StatusPing}. */
public final class StatusResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Serializable info;

    public StatusResponse(Serializable info) {
        this.info = info;
    }

    public Serializable getInfo() {
        return info;
    }
}
