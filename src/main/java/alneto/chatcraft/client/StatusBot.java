/*
 * Queries a server's status over the status sub-protocol and gathers the reply into a
 * ServerStatus. fetchData opens a client session and registers two flag handlers, one for the
 * status info and one for the ping time, plus a listener for disconnects. It then connects and
 * blocks on a latch until both replies arrive, the session disconnects or the timeout passes. The
 * handlers fill the same response object that the caller gets back. fetchVersion wraps fetchData
 * to read only the protocol number, and tries a second time on failure.
 */
package alneto.chatcraft.client;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.github.steveice10.mc.common.MinecraftPacketProtocol;
import com.github.steveice10.mc.v1_13_2.protocol.MinecraftProtocol;
import com.github.steveice10.mc.v1_13_2.protocol.data.SubProtocol;
import com.github.steveice10.mc.v1_13_2.protocol.data.status.ServerStatusInfo;
import com.github.steveice10.mc.v1_13_2.protocol.data.status.handler.ServerInfoHandler;
import com.github.steveice10.mc.v1_13_2.protocol.data.status.handler.ServerPingTimeHandler;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import alneto.chatcraft.util.ProtocolUtils;

import org.geysermc.mcprotocollib.network.BuiltinFlags;
import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.event.session.ConnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectingEvent;
import org.geysermc.mcprotocollib.network.event.session.PacketErrorEvent;
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent;
import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.factory.ClientNetworkSessionFactory;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.network.session.ClientNetworkSession;

public class StatusBot {
    /**
     * Used both as the connect-timeout flag value and as the number of seconds fetchData waits for
     * replies.
     */
    private static final int TIMEOUT = 10;

    /**
     * Blocks the calling thread until replies arrive, and returns null when the latch has not
     * reached zero within TIMEOUT seconds.
     */
    @WorkerThread
    @Nullable
    public static ServerStatus fetchData(final String ip, final int port, int version, @Nullable final MessageFormatter colors) throws InterruptedException, IOException {
        final ServerStatus response = new ServerStatus();

        // One count for the status info and one for the ping time, so await returns only once both
        // handlers have run.
        final CountDownLatch responseWaiter = new CountDownLatch(2);

        MinecraftPacketProtocol protocol = new MinecraftProtocol(SubProtocol.STATUS);

        ClientNetworkSession session = ClientNetworkSessionFactory.factory()
                .setAddress(ip, port)
                .setProtocol(protocol)
                .create();

        session.setFlag(BuiltinFlags.CLIENT_CONNECT_TIMEOUT, TIMEOUT);
        session.setFlag("server-info-handler", new ServerInfoHandler() {
            @Override
            public void handle(Session session, ServerStatusInfo info) {
                response.setPlayers(info.getPlayerInfo().getPlayers());
                response.setMaxPlayers(info.getPlayerInfo().getMaxPlayers());
                response.setOnlinePlayers(info.getPlayerInfo().getOnlinePlayers());

                // Without a formatter the description is never set, as happens with both
                // fetchVersion calls.
                if (colors != null)
                    response.setDescription(colors.colorMessage(info.getDescription()));

                response.setIcon(info.getIcon());
                response.setProtocol(info.getVersionInfo().getProtocolVersion());
                response.setVersionName(info.getVersionInfo().getVersionName());
                response.setForge(info.isForge());
                response.setMods(info.getMods());

                responseWaiter.countDown();
            }
        });

        session.addListener(new SessionListener() {
            @Override
            public void packetReceived(Session session, Packet packet) {

            }

            @Override
            public void packetSending(PacketSendingEvent packetSendingEvent) {

            }

            @Override
            public void packetSent(Session session, Packet packet) {

            }

            @Override
            public void packetError(PacketErrorEvent packetErrorEvent) {

            }

            @Override
            public void connected(ConnectedEvent connectedEvent) {

            }

            @Override
            public void disconnecting(DisconnectingEvent disconnectingEvent) {

            }

            @Override
            public void disconnected(DisconnectedEvent disconnectedEvent) {
                // Release both pending counts so the waiting caller returns
                responseWaiter.countDown();
                // Because a disconnect releases the latch, fetchData still returns the response,
                // holding only the fields the handlers set before the disconnect.
                responseWaiter.countDown();
            }
        });

        session.setFlag("server-ping-time-handler", (ServerPingTimeHandler) (session1, pingTime) -> {
            response.setPingTime(pingTime);
            responseWaiter.countDown();
        });

        // The handlers and the listener are all attached before connecting, so a reply arriving
        // right after the connection is not missed.
        session.connect();

        if (!responseWaiter.await(TIMEOUT, TimeUnit.SECONDS))
            return null;

        return response;
    }

    public static int fetchVersion(String ip, int port) {
        try {
            // A timeout makes fetchData return null, so getProtocol throws and control lands in
            // the catch like any other failure.
            return fetchData(ip, port, ProtocolUtils.getLATEST_VERSION().getProtocol(), null).getProtocol();
        } catch (Exception e) {
            try {
                // Second attempt with a fixed protocol value; if it fails too, the method returns
                // 0.
                return fetchData(ip, port, -78, null).getProtocol();
            } catch (Exception ex) {
                return 0;
            }
        }
    }
}
