// Stand-in for the protocol library's client session builder (not served by any registry):
// factory().setAddress(host, port).setProtocol(protocol).create().
package org.geysermc.mcprotocollib.network.factory;

import java.util.Objects;

import com.github.steveice10.mc.common.MinecraftPacketProtocol;

import org.geysermc.mcprotocollib.network.session.ClientNetworkSession;

/** Builds a not yet connected {@link ClientNetworkSession}. */
public final class ClientNetworkSessionFactory {
    private String host;
    private int port;
    private MinecraftPacketProtocol protocol;

    private ClientNetworkSessionFactory() {
    }

    public static ClientNetworkSessionFactory factory() {
        return new ClientNetworkSessionFactory();
    }

    public ClientNetworkSessionFactory setAddress(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public ClientNetworkSessionFactory setProtocol(MinecraftPacketProtocol protocol) {
        this.protocol = protocol;
        return this;
    }

    public ClientNetworkSession create() {
        Objects.requireNonNull(host, "setAddress was not called");
        Objects.requireNonNull(protocol, "setProtocol was not called");
        return new ClientNetworkSession(host, port, protocol);
    }
}
