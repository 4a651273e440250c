// Stand-in for the protocol library's built-in session flags (not served by any registry).
package org.geysermc.mcprotocollib.network;

/** Flags the network layer itself reads. */
public final class BuiltinFlags {
    /** Seconds to wait for the TCP connection to open (default {@link #DEFAULT_CONNECT_TIMEOUT}). */
    public static final Flag<Integer> CLIENT_CONNECT_TIMEOUT = new Flag<>("client-connect-timeout", Integer.class);

    /** Used when {@link #CLIENT_CONNECT_TIMEOUT} is not set. */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30;

    private BuiltinFlags() {
    }
}
