// Stand-in for the protocol library's client network session (not served by any registry): a
// plain TCP connection carrying one Java-serialized object per packet (see PacketStreams), with
// the stand-in opening exchange (Hello, status ping) and the session events our client listens to.
package org.geysermc.mcprotocollib.network.session;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.WriteAbortedException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.github.steveice10.mc.common.MinecraftPacketProtocol;
import com.github.steveice10.mc.common.wire.Disconnect;
import com.github.steveice10.mc.common.wire.StatusPing;
import com.github.steveice10.mc.common.wire.StatusPong;
import com.github.steveice10.mc.common.wire.StatusResponse;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.BuiltinFlags;
import org.geysermc.mcprotocollib.network.Flag;
import org.geysermc.mcprotocollib.network.Session;
import org.geysermc.mcprotocollib.network.event.session.ConnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent;
import org.geysermc.mcprotocollib.network.event.session.DisconnectingEvent;
import org.geysermc.mcprotocollib.network.event.session.PacketErrorEvent;
import org.geysermc.mcprotocollib.network.event.session.PacketSendingEvent;
import org.geysermc.mcprotocollib.network.event.session.SessionListener;
import org.geysermc.mcprotocollib.network.io.stream.PacketInputStream;
import org.geysermc.mcprotocollib.network.io.stream.PacketOutputStream;
import org.geysermc.mcprotocollib.network.io.stream.PacketStreams;
import org.geysermc.mcprotocollib.network.packet.Packet;

/**
 * The client side of one connection. Single use: {@link #connect()} once, then
 * {@link #disconnect(String)} or a server kick / dropped connection ends it for good.
 *
 * <p>{@code connect()} opens the socket (waiting at most {@link BuiltinFlags#CLIENT_CONNECT_TIMEOUT}
 * seconds), sends the protocol's {@link MinecraftPacketProtocol#createHello() hello}, fires
 * {@code connected} and starts a daemon reader thread; a failure instead ends in {@code disconnected}
 * with the failure as cause (connect() itself does not throw). The reader hands every received
 * {@link Packet} to {@code packetReceived}, answers a {@link StatusResponse} with a
 * {@link StatusPing}, and on the {@link StatusPong} calls the protocol's status hook and disconnects.
 *
 * <p>An exception thrown by a listener, or a failure to write or decode one packet, is reported
 * through {@code packetError}; unless a listener suppresses it, the session then disconnects with
 * it as cause. {@code disconnecting} and {@code disconnected} fire exactly once.
 */
public class ClientNetworkSession implements Session {
    private final String host;
    private final int port;
    private final MinecraftPacketProtocol protocol;

    private final Map<String, Object> flags = new ConcurrentHashMap<>();
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean connectCalled = new AtomicBoolean();
    private final AtomicBoolean disconnected = new AtomicBoolean();
    private final Object writeLock = new Object();

    private volatile Socket socket;
    private volatile PacketOutputStream out;
    private volatile boolean connected;
    /** The server info of a status exchange, kept until the pong arrives. */
    private volatile Serializable statusInfo;

    public ClientNetworkSession(String host, int port, MinecraftPacketProtocol protocol) {
        this.host = Objects.requireNonNull(host, "host");
        this.port = port;
        this.protocol = Objects.requireNonNull(protocol, "protocol");
    }

    public MinecraftPacketProtocol getProtocol() {
        return protocol;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isConnected() {
        return connected && !disconnected.get();
    }

    /**
     * Connects, sends the hello and starts reading. Blocks until the socket is open (or failed).
     *
     * @throws IllegalStateException when called a second time
     */
    public void connect() {
        if (!connectCalled.compareAndSet(false, true)) {
            throw new IllegalStateException("A session connects only once; create a new one");
        }
        Socket s = new Socket();
        socket = s; // lets disconnect() abort a pending connect
        try {
            if (disconnected.get()) {
                s.close();
                return;
            }
            Integer timeout = getFlag(BuiltinFlags.CLIENT_CONNECT_TIMEOUT);
            int seconds = timeout != null ? timeout : BuiltinFlags.DEFAULT_CONNECT_TIMEOUT;
            s.connect(new InetSocketAddress(host, port), Math.max(0, seconds) * 1000);
            s.setTcpNoDelay(true);
            out = PacketStreams.newOutput(s.getOutputStream());
            write(protocol.createHello());
            connected = true;
        } catch (Throwable t) {
            closeQuietly(s);
            disconnect(reasonFor(t), t);
            return;
        }

        ConnectedEvent event = new ConnectedEvent(this);
        callListeners(listener -> listener.connected(event));
        if (disconnected.get()) {
            return;
        }
        Thread reader = new Thread(this::readLoop, "ClientNetworkSession reader " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void send(Packet packet) {
        if (!isConnected()) {
            return;
        }
        PacketSendingEvent sending = new PacketSendingEvent(this, packet);
        callListeners(listener -> listener.packetSending(sending));
        try {
            write(packet);
        } catch (Throwable t) {
            if (!disconnected.get()) {
                reportError(t);
            }
            return;
        }
        callListeners(listener -> listener.packetSent(this, packet));
    }

    @Override
    public void disconnect(String reason) {
        disconnect(reason, null);
    }

    @Override
    public void disconnect(String reason, Throwable cause) {
        disconnect(reason != null ? Component.text(reason) : null, cause);
    }

    @Override
    public void disconnect(Component reason, Throwable cause) {
        if (!disconnected.compareAndSet(false, true)) {
            return;
        }
        DisconnectingEvent disconnecting = new DisconnectingEvent(this, reason, cause);
        callListeners(listener -> listener.disconnecting(disconnecting));
        connected = false;
        Socket s = socket;
        if (s != null) {
            closeQuietly(s);
        }
        DisconnectedEvent event = new DisconnectedEvent(this, reason, cause);
        callListeners(listener -> listener.disconnected(event));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFlag(String key) {
        return (T) flags.get(key);
    }

    @Override
    public <T> T getFlag(Flag<T> flag) {
        return flag.cast(flags.get(flag.getKey()));
    }

    @Override
    public void setFlag(String key, Object value) {
        if (value == null) {
            flags.remove(key);
        } else {
            flags.put(key, value);
        }
    }

    @Override
    public <T> void setFlag(Flag<T> flag, T value) {
        setFlag(flag.getKey(), value);
    }

    @Override
    public void addListener(SessionListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public List<SessionListener> getListeners() {
        return List.copyOf(listeners);
    }

    private void write(Object object) throws IOException {
        synchronized (writeLock) {
            PacketOutputStream stream = out;
            if (stream == null) {
                throw new IOException("Not connected");
            }
            stream.writePacket(object);
        }
    }

    private void readLoop() {
        PacketInputStream in;
        try {
            in = PacketStreams.newInput(socket.getInputStream());
        } catch (Throwable t) {
            connectionLost(t);
            return;
        }
        while (!disconnected.get()) {
            Object received;
            try {
                received = in.readPacket();
            } catch (ClassNotFoundException | WriteAbortedException e) {
                // One object could not be decoded; the stream itself is still in step.
                if (disconnected.get() || reportError(e)) {
                    return;
                }
                continue;
            } catch (ObjectStreamException e) {
                // Corrupt or incompatible data: the stream cannot be trusted any more.
                if (!disconnected.get()) {
                    firePacketError(e);
                }
                connectionLost(e);
                return;
            } catch (IOException e) {
                connectionLost(e);
                return;
            } catch (Throwable t) {
                if (!disconnected.get()) {
                    firePacketError(t);
                }
                connectionLost(t);
                return;
            }
            handle(received);
        }
    }

    private void handle(Object received) {
        if (received instanceof Packet) {
            Packet packet = (Packet) received;
            callListeners(listener -> listener.packetReceived(this, packet));
        } else if (received instanceof Disconnect) {
            Disconnect kick = (Disconnect) received;
            disconnect(kick.getReason(), kick.getCause());
        } else if (received instanceof StatusResponse) {
            statusInfo = ((StatusResponse) received).getInfo();
            try {
                write(new StatusPing(System.currentTimeMillis()));
            } catch (Throwable t) {
                if (!disconnected.get()) {
                    reportError(t);
                }
            }
        } else if (received instanceof StatusPong) {
            long pingTime = Math.max(0, System.currentTimeMillis() - ((StatusPong) received).getTime());
            try {
                protocol.fireStatusReceived(this, statusInfo, pingTime);
            } catch (Throwable t) {
                reportError(t);
            }
            disconnect("Finished");
        } else {
            String type = received == null ? "null" : received.getClass().getName();
            reportError(new IllegalStateException("Unexpected object from the server: " + type));
        }
    }

    /** Runs a callback for every listener; an exception from one is reported and the rest still run. */
    private void callListeners(Consumer<SessionListener> call) {
        for (SessionListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (Throwable t) {
                reportError(t);
            }
        }
    }

    /**
     * Fires packetError and, unless a listener suppressed it, disconnects with the cause.
     *
     * @return true if the session disconnected
     */
    private boolean reportError(Throwable cause) {
        if (firePacketError(cause)) {
            return false;
        }
        disconnect(reasonFor(cause), cause);
        return true;
    }

    /**
     * Fires packetError. An exception thrown by a packetError listener is attached to the cause
     * as suppressed and cancels any suppression (no recursion).
     *
     * @return true if the error was suppressed
     */
    private boolean firePacketError(Throwable cause) {
        PacketErrorEvent event = new PacketErrorEvent(this, cause);
        boolean listenerFailed = false;
        for (SessionListener listener : listeners) {
            try {
                listener.packetError(event);
            } catch (Throwable inner) {
                if (inner != cause) {
                    cause.addSuppressed(inner);
                }
                listenerFailed = true;
            }
        }
        return event.shouldSuppress() && !listenerFailed;
    }

    /** The reader or the connect failed: end the session with the failure as cause. */
    private void connectionLost(Throwable cause) {
        if (!disconnected.get()) {
            disconnect(reasonFor(cause), cause);
        }
    }

    private static Component reasonFor(Throwable cause) {
        if (cause instanceof EOFException) {
            return Component.text("Connection closed by the server");
        }
        String message = cause.getMessage();
        return Component.text(message != null ? message : cause.getClass().getName());
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    @Override
    public String toString() {
        return "ClientNetworkSession[" + host + ":" + port + (isConnected() ? ", connected" : "") + "]";
    }
}
