// Stand-in for the protocol library's network session interface (not served by any registry).
package org.geysermc.mcprotocollib.network;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.packet.Packet;

/** One connection: flags, listeners, sending and disconnecting. */
public interface Session {
    String getHost();

    int getPort();

    boolean isConnected();

    /** Sends a packet; dropped when the session is not connected. */
    void send(Packet packet);

    /** Closes the connection (once) with a plain-text reason. */
    void disconnect(String reason);

    /** Closes the connection (once) with a plain-text reason and the error that caused it. */
    void disconnect(String reason, Throwable cause);

    /** Closes the connection (once); reason may be null, cause may be null. */
    void disconnect(Component reason, Throwable cause);

    /** The value stored under key, or null. */
    <T> T getFlag(String key);

    /** The value stored for the flag, or null. */
    <T> T getFlag(Flag<T> flag);

    /** Stores a value; a null value removes the flag. */
    void setFlag(String key, Object value);

    /** Stores a value; a null value removes the flag. */
    <T> void setFlag(Flag<T> flag, T value);

    void addListener(SessionListener listener);

    List<SessionListener> getListeners();
}
