// STAND-IN, NOT A REBUILD: a small stand-in for a Minecraft server, for this machine only (127.0.0.1), so that
// every job of the client core can run where no real server is reachable. It speaks the stand-in network layer
// (Java-serialized packet objects, stubs/src/org/geysermc/mcprotocollib/network) for ONE game version: the
// status ping for any version the client knows; for 1.12.2 and 26.3 also offline or online login (with --forge
// on 1.12.2, Forge's handshake after it), the join, a stone floor, player list, health, inventory, map, chat
// echo, tab completion and a few commands (other versions refuse logins). It builds the versioned packet
// objects and records one line per thing it receives.
//
// Run:  java -cp <classes and dependencies> standin.server.StandInServer --port P --version NAME (e.g. 1.12.2, 26.3)
//           [--online] [--forge] [--session-check URL]     (port 0 = any free port; prints one line when listening)
// Use:  StandInServer s = StandInServer.start(0, "26.3", StandInServer.Options.OFFLINE);
//       ... s.port() ... s.awaitLine("\\[Steve\\] chat \"hi\"", 5000) ... s.close();
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import com.github.steveice10.mc.auth.data.GameProfile;
import com.github.steveice10.mc.auth.exception.request.InvalidCredentialsException;
import com.github.steveice10.mc.auth.util.UUIDSerializer;
import com.github.steveice10.mc.common.Mod;
import com.github.steveice10.mc.common.wire.Disconnect;
import com.github.steveice10.mc.common.wire.Hello;
import com.github.steveice10.mc.common.wire.StatusPing;
import com.github.steveice10.mc.common.wire.StatusPong;
import com.github.steveice10.mc.common.wire.StatusResponse;
import com.github.steveice10.mc.v1_13_2.protocol.data.status.ServerStatusInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import alneto.chatcraft.util.MinecraftVersions;
import alneto.chatcraft.util.ProtocolUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.geysermc.mcprotocollib.network.io.stream.PacketInputStream;
import org.geysermc.mcprotocollib.network.io.stream.PacketOutputStream;
import org.geysermc.mcprotocollib.network.io.stream.PacketStreams;
import org.geysermc.mcprotocollib.network.io.stream.StreamNetInput;
import org.geysermc.mcprotocollib.network.io.stream.StreamNetOutput;
import org.geysermc.mcprotocollib.network.packet.Packet;

public final class StandInServer implements AutoCloseable {
    /** The world: a stone layer at y = 64 under the 3x3 chunks around 0, 0, water at (10, 64, 8); spawn above (8, 64, 8). */
    static final int FLOOR_Y = 64, SPAWN_X = 8, SPAWN_Z = 8;
    static final double SPAWN_Y = FLOOR_Y + 1;
    /** The commands the server knows (the 26.3 command tree holds them). */
    static final List<String> COMMANDS = List.of("msg", "hurt", "kill", "kick", "open", "give", "pack", "tp", "spawn", "login");
    /** A second name in the player list, not connected. */
    static final GameProfile OTHER = offlineProfile("Alex");
    static final List<Mod> MODS = List.of(new Mod("forge", "14.23.5.2859"), new Mod("standin", "1.0"));
    static final String FML_REQUIRED = "This server has mods that require FML/Forge to be installed on the client. "
            + "Contact your server admin for more details.";
    private static final int LOGIN_TIMEOUT_MS = 10_000, PING_SECONDS = 5, FORGE_TIMEOUT_SECONDS = 5;
    /** Forge's channels, as the REGISTER plugin message names them (NUL-separated). */
    private static final byte[] FML_CHANNELS = "FML|HS\0FML\0FML|MP\0FML\0FORGE".getBytes(StandardCharsets.UTF_8);
    /** The client's handshake phases, by the number its acks carry. */
    private static final List<String> FML_CLIENT_PHASES = List.of("START", "HELLO", "WAITINGSERVERDATA",
            "WAITINGSERVERCOMPLETE", "PENDINGCOMPLETE", "COMPLETE");

    /** online: ask for encryption and require a profile and token; sessionCheck: the profile URL to check the token at. */
    public record Options(boolean online, boolean forge, String sessionCheck) {
        public static final Options OFFLINE = new Options(false, false, null);
    }

    /** The packets of 1.12.2 or 26.3; null for the other versions, which answer status pings only. */
    private final GameVersion version;
    private final String versionName;
    private final int protocol;
    private final Options options;
    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final ScheduledExecutorService timer;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final AtomicInteger nextEntityId = new AtomicInteger(100), nextPing = new AtomicInteger();
    private final byte[] mapColours = mapColours();
    private volatile boolean closed;
    /** When set, sees every packet a joined player sends before the server handles it (tests read signatures). */
    public volatile java.util.function.Consumer<Packet> onPacket;

    private StandInServer(int port, String versionName, Options options) throws IOException {
        MinecraftVersions known = ProtocolUtils.INSTANCE.versionNameToVersion(versionName);
        if (known == null) throw new IllegalArgumentException("unknown version " + versionName);
        this.version = versionOf(versionName);
        this.versionName = versionName;
        this.protocol = known.getProtocol();
        this.options = options;
        serverSocket = new ServerSocket();
        // Binds only to the loopback address, whereas a vanilla server binds to its configured
        // address or to every interface when none is set.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "StandInServer timer"));
        // Keep-alives go out every 5 seconds, where a vanilla server sends one about every 15.
        // Nothing in this stub disconnects a player whose keep-alive goes unanswered, although a
        // vanilla server does.
        timer.scheduleAtFixedRate(this::pingAll, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
        acceptor = daemon(this::acceptLoop, "StandInServer accept " + port());
        acceptor.start();
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port) for the given version (a name the client knows). */
    public static StandInServer start(int port, String version, Options options) throws IOException {
        return new StandInServer(port, version, options);
    }

    static GameVersion versionOf(String name) {
        return switch (name) {
            case "1.12.2" -> new Version1_12_2();
            case "26.3" -> new Version26_3();
            default -> null;
        };
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The protocol number of the version the server runs. */
    public int protocol() {
        return protocol;
    }

    /** A copy of every line recorded so far. */
    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    /** Waits for a recorded line in which regex is found; returns it, or null after timeoutMillis. */
    public String awaitLine(String regex, long timeoutMillis) throws InterruptedException {
        return awaitLine(0, regex, timeoutMillis);
    }

    /** The same, looking only at the lines from index from on (e.g. log().size() taken before an action). */
    public String awaitLine(int from, String regex, long timeoutMillis) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (log) {
            for (int seen = from; ; ) {
                for (; seen < log.size(); seen++) {
                    if (pattern.matcher(log.get(seen)).find()) return log.get(seen);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** Sends a system chat line to one player, or to everyone when player is null. */
    public void systemChat(String player, Component text) {
        for (Connection c : player == null ? joined() : listOf(find(player))) c.send(version.systemChat(text));
    }

    /** Sends any packet of the version to the player. */
    public void send(String player, Packet packet) {
        Connection c = find(player);
        if (c != null) c.send(packet);
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        timer.shutdownNow();
        for (Connection c : connections) c.closeSocket();
        join(acceptor);
        for (Connection c : connections) join(c.thread);
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        String versionName = null, sessionCheck = null;
        boolean online = false, forge = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--version" -> versionName = args[++i];
                case "--online" -> online = true;
                case "--forge" -> forge = true;
                case "--session-check" -> sessionCheck = args[++i];
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (port < 0 || versionName == null) {
            System.err.println("usage: StandInServer --port P --version NAME [--online] [--forge] [--session-check URL]");
            System.exit(2);
        }
        StandInServer server = start(port, versionName, new Options(online, forge, sessionCheck));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("StandInServer listening on 127.0.0.1:" + server.port() + " (Minecraft " + server.versionName
                + ", protocol " + server.protocol() + (online ? ", online" : ", offline") + (forge ? ", forge" : "") + ")");
        server.acceptor.join();
    }

    // ---- server side ----

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                Connection c = new Connection(socket);
                connections.add(c);
                c.thread.start();
            } catch (IOException e) {
                if (!closed) record("server accept failed, no more connections: " + e);
                return;
            }
        }
    }

    private void pingAll() {
        for (Connection c : joined()) c.send(version.ping(nextPing.incrementAndGet()));
    }

    private void record(String line) {
        System.out.println(line);
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
    }

    private List<Connection> joined() {
        return connections.stream().filter(c -> c.joined).toList();
    }

    private Connection find(String name) {
        return joined().stream().filter(c -> c.profile.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void broadcast(Packet packet) {
        for (Connection c : joined()) c.send(packet);
    }

    private static <T> List<T> listOf(T value) {
        return value == null ? List.of() : List.of(value);
    }

    static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void join(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A 128x128 map: 16-pixel squares of grass (colour 1) and water (colour 12), brightest shade. */
    private static byte[] mapColours() {
        byte[] colours = new byte[128 * 128];
        for (int i = 0; i < colours.length; i++) {
            int x = i % 128, z = i / 128;
            colours[i] = (byte) ((((x / 16 + z / 16) % 2 == 0) ? 1 : 12) * 4 + 2);
        }
        return colours;
    }

    /** The status answer (always the 1.13.2 classes, which the client's StatusBot reads). */
    private ServerStatusInfo status() {
        // Lists every joined player plus OTHER, who is not connected, with a fixed maximum of 20.
        // A vanilla server instead samples at most 12 of its connected players, in shuffled order.
        List<GameProfile> players = new ArrayList<>();
        for (Connection c : joined()) players.add(c.profile);
        if (find(OTHER.getName()) == null) players.add(OTHER);
        Component description = Component.text("Stand-in server", NamedTextColor.GREEN)
                .append(Component.text(" " + versionName, NamedTextColor.GRAY));
        return new ServerStatusInfo(new ServerStatusInfo.VersionInfo(versionName, protocol),
                new ServerStatusInfo.PlayerInfo(20, players.size(), players.toArray(new GameProfile[0])),
                description, null, options.forge(), options.forge() ? MODS : List.of());
    }

    /**
     * Checks the login's access token at the session URL (GET, Bearer token; the sign-in stand-in's
     * /minecraft/profile answers {"id", "name"}). Returns null when the profile matches, else the failure.
     */
    private String checkSession(Hello hello) {
        try {
            // The token check is a GET with a Bearer header to a profile URL. A real online-mode
            // server instead asks the session service whether the player has joined, using a hash
            // of the server id and keys.
            HttpURLConnection http = (HttpURLConnection) URI.create(options.sessionCheck()).toURL().openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setRequestProperty("Authorization", "Bearer " + hello.getAccessToken());
            int code = http.getResponseCode();
            if (code >= 500) return "Authentication service unavailable.";
            if (code != 200) return "Invalid session";
            try (InputStream in = http.getInputStream()) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                UUID id = UUIDSerializer.fromString(o.get("id").getAsString());
                String name = o.get("name").getAsString();
                boolean same = id.equals(hello.getProfile().getId()) && name.equals(hello.getProfile().getName());
                return same ? null : "Invalid session";
            }
        } catch (IOException e) {
            return "Authentication service unavailable.";
        } catch (RuntimeException e) {
            return "Invalid session";
        }
    }

    // ---- one client ----

    private final class Connection implements GameVersion.Receiver {
        final Thread thread;
        private final Socket socket;
        private final Object writeLock = new Object();
        private PacketOutputStream out;
        volatile boolean joined;
        private volatile boolean kicked, forgeDone;
        GameProfile profile;
        private String tag = "[?]";
        private float health = 20;
        private int food = 20, teleportId, stateId, windowId, signatureIndex;
        private long lastBlock = Long.MIN_VALUE;
        private GameVersion.Stack[] inventory;

        Connection(Socket socket) {
            this.socket = socket;
            thread = daemon(this::run, "StandInServer connection " + socket.getPort());
        }

        private void run() {
            try {
                // The 10-second read timeout is the only limit on finishing a login. A vanilla
                // server allows a login about 30 seconds (600 ticks) before it drops the client.
                socket.setSoTimeout(LOGIN_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                synchronized (writeLock) {
                    out = PacketStreams.newOutput(socket.getOutputStream());
                }
                PacketInputStream in = PacketStreams.newInput(socket.getInputStream());
                Object first = in.readPacket();
                if (!(first instanceof Hello hello)) {
                    record("server: unexpected first object " + first);
                    return;
                }
                if (hello.isStatus()) {
                    record("server: status ping (client protocol " + hello.getProtocolVersion() + ")");
                    // The status answer goes out as soon as the status Hello arrives. A real
                    // server waits for the client's status request and only then answers it.
                    send(new StatusResponse(status()));
                    if (in.readPacket() instanceof StatusPing ping) send(new StatusPong(ping.getTime()));
                    drain(in);
                    return;
                }
                if (!login(hello)) {
                    drain(in);
                    return;
                }
                socket.setSoTimeout(0);
                Packet register = options.forge() ? version.pluginMessage("REGISTER", FML_CHANNELS) : null;
                if (register != null) startForgeHandshake(register);
                else joinGame();
                while (!closed) {
                    Object received = in.readPacket();
                    if (!kicked && received instanceof Packet packet) {
                        java.util.function.Consumer<Packet> hook = onPacket;
                        if (hook != null) hook.accept(packet);
                        version.receive(packet, this);
                    }
                }
            } catch (EOFException | SocketException e) {
                // the client closed the connection, or close() did
            } catch (Exception e) {
                if (!closed) record(tag + " connection error: " + e);
            } finally {
                closeSocket();
                connections.remove(this);
                leave();
            }
        }

        /** Takes the player out of the game (once): the others' player lists and a left message. */
        private void leave() {
            synchronized (StandInServer.this) {
                if (!joined) return;
                joined = false;
            }
            record(tag + " left");
            broadcast(version.playerListRemove(profile));
            broadcast(version.systemChat(Component.translatable("multiplayer.player.left",
                    Component.text(profile.getName())).color(NamedTextColor.YELLOW)));
        }

        /** Checks the hello; false when the login was refused (the client got a Disconnect). */
        private boolean login(Hello hello) {
            String name = hello.getUsername();
            tag = "[" + name + "]";
            record(tag + " login " + (hello.getAccessToken() != null ? "with access token" : "offline") + ", protocol "
                    + hello.getProtocolVersion() + (hello.getPublicKey() != null ? ", profile key" : "")
                    + (hello.isForge() ? ", forge" : ""));
            if (version == null || hello.getProtocolVersion() != protocol) {
                refuse(Component.text(version != null && hello.getProtocolVersion() < protocol
                        ? "Outdated client! Please use " + versionName
                        : "Outdated server! I'm still on " + versionName), null);
                return false;
            }
            if (options.forge() && !hello.isForge()) {
                refuse(Component.text(FML_REQUIRED), null);
                return false;
            }
            if (options.online()) {
                // The encryption request is sent, but this stub never waits for the client's
                // encryption response and never turns on encryption. A real server does both
                // before it finishes the login.
                send(version.encryptionRequest());
                String failure = hello.getAccessToken() == null || hello.getProfile() == null ? "Invalid session"
                        : options.sessionCheck() != null ? checkSession(hello) : null;
                if (failure != null) {
                    refuse(Component.text("Login failed: " + failure), new InvalidCredentialsException(failure));
                    return false;
                }
                profile = hello.getProfile();
            } else {
                profile = offlineProfile(name);
            }
            Connection old = find(name);
            if (old != null) old.kick(Component.translatable("multiplayer.disconnect.duplicate_login"));
            return true;
        }

        private void refuse(Component reason, Throwable cause) {
            record(tag + " refused: " + PlainTextComponentSerializer.plainText().serialize(reason));
            send(new Disconnect(reason, cause));
            shutdownOutput();
        }

        /**
         * The server's side of Forge's FML|HS handshake (FML protocol 2): REGISTER and ServerHello; the rest
         * answers the client's messages (pluginMessage). The join follows the client's COMPLETE ack; a client
         * that has not got there within FORGE_TIMEOUT_SECONDS is kicked.
         */
        private void startForgeHandshake(Packet register) {
            send(register);
            sendForge(0, out -> {
                out.writeByte(2);
                out.writeInt(0);
            });
            record(tag + " forge server hello sent");
            timer.schedule(() -> {
                if (!forgeDone && connections.contains(this)) kick(Component.text(FML_REQUIRED));
            }, FORGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }

        private void forgeMessage(StreamNetInput in) throws IOException {
            int discriminator = in.readUnsignedByte();
            switch (discriminator) {
                case 1 -> record(tag + " forge client hello, FML protocol " + in.readUnsignedByte());
                case 2 -> {
                    List<String> mods = new ArrayList<>();
                    for (int n = in.readVarInt(); n > 0; n--) mods.add(in.readString() + " " + in.readString());
                    record(tag + " forge client mods: " + String.join(", ", mods));
                    sendForge(2, out -> {
                        out.writeVarInt(MODS.size());
                        for (Mod mod : MODS) {
                            out.writeString(mod.getName());
                            out.writeString(mod.getVersion());
                        }
                    });
                }
                case 0xFF -> {
                    int phase = in.readUnsignedByte();
                    record(tag + " forge client ack " + (phase < FML_CLIENT_PHASES.size() ? FML_CLIENT_PHASES.get(phase) : phase));
                    switch (phase) {
                        case 2 -> {
                            Map<String, Integer> items = new LinkedHashMap<>();
                            for (GameVersion.Item item : GameVersion.Item.values()) {
                                items.put("minecraft:" + item.name().toLowerCase(Locale.ROOT), item.legacyId);
                            }
                            // Only block and item registries are sent, with a handful of entries
                            // each. A real Forge server sends every one of its registries during
                            // this phase.
                            registryData(true, "minecraft:blocks", Map.of("minecraft:air", 0, "minecraft:stone", 1, "minecraft:water", 9));
                            registryData(false, "minecraft:items", items);
                        }
                        case 3 -> serverAck(2, "WAITINGCACK");
                        case 4 -> serverAck(3, "COMPLETE");
                        case 5 -> {
                            forgeDone = true;
                            record(tag + " forge handshake complete");
                            joinGame();
                        }
                    }
                }
                default -> record(tag + " forge message " + discriminator);
            }
        }

        /** One registry's ids (none substituted or dummied); hasMore: another one follows. */
        private void registryData(boolean hasMore, String name, Map<String, Integer> ids) {
            sendForge(3, out -> {
                out.writeBoolean(hasMore);
                out.writeString(name);
                out.writeVarInt(ids.size());
                for (Map.Entry<String, Integer> id : ids.entrySet()) {
                    out.writeString(id.getKey());
                    out.writeVarInt(id.getValue());
                }
                out.writeVarInt(0);
                out.writeVarInt(0);
            });
        }

        private void serverAck(int phase, String name) {
            record(tag + " forge server phase " + name);
            sendForge(0xFF, out -> out.writeByte(phase));
        }

        /** An FML|HS message: its discriminator, then what body writes. */
        private void sendForge(int discriminator, ForgeBody body) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamNetOutput out = new StreamNetOutput(bytes);
            try {
                out.writeByte(discriminator);
                body.write(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            send(version.pluginMessage("FML|HS", bytes.toByteArray()));
        }

        private void joinGame() {
            int entityId = nextEntityId.incrementAndGet();
            inventory = new GameVersion.Stack[version.inventorySize()];
            inventory[36] = new GameVersion.Stack(GameVersion.Item.STONE, 64);
            inventory[37] = new GameVersion.Stack(GameVersion.Item.DIAMOND_SWORD, 1);
            inventory[38] = new GameVersion.Stack(GameVersion.Item.BREAD, 5);
            for (Packet p : version.join(profile, entityId)) send(p);
            send(version.commands());
            send(version.spawnPosition(SPAWN_X, FLOOR_Y + 1, SPAWN_Z));
            teleport(SPAWN_X + 0.5, SPAWN_Y, SPAWN_Z + 0.5);
            for (Packet p : version.floor()) send(p);
            synchronized (StandInServer.this) {
                List<GameProfile> list = new ArrayList<>();
                for (Connection c : joined()) list.add(c.profile);
                list.add(profile);
                if (!profile.getName().equalsIgnoreCase(OTHER.getName())) list.add(OTHER);
                send(version.playerListAdd(list));
                broadcast(version.playerListAdd(List.of(profile)));
                joined = true;
            }
            send(version.health(health, food));
            send(version.windowItems(0, ++stateId, inventory));
            send(version.heldSlot(0));
            send(version.map(0, mapColours));
            send(version.systemChat(Component.text("Welcome to the stand-in server, " + profile.getName() + "!",
                    NamedTextColor.GREEN)));
            record(tag + " joined (entity " + entityId + ", " + version.name() + ")");
            broadcast(version.systemChat(Component.translatable("multiplayer.player.joined",
                    Component.text(profile.getName())).color(NamedTextColor.YELLOW)));
        }

        private void teleport(double x, double y, double z) {
            send(version.position(x, y, z, ++teleportId));
        }

        void send(Object packet) {
            if (packet == null) return;
            synchronized (writeLock) {
                if (out == null) return;
                try {
                    out.writePacket(packet);
                } catch (IOException e) {
                    closeSocket();
                }
            }
        }

        /** Sends the reason and closes: at once when the client hangs up, at the latest after 5 s. */
        void kick(Component reason) {
            if (kicked) return;
            kicked = true;
            record(tag + " kicked: " + PlainTextComponentSerializer.plainText().serialize(reason));
            send(new Disconnect(reason));
            shutdownOutput();
            leave();
            if (!closed) timer.schedule(this::closeSocket, 5, TimeUnit.SECONDS);
        }

        private void shutdownOutput() {
            synchronized (writeLock) {
                out = null;
                try {
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        /** Reads on until the client hangs up (or the read times out), so that it gets what was sent. */
        private void drain(PacketInputStream in) throws IOException, ClassNotFoundException {
            for (int i = 0; i < 10_000; i++) in.readPacket();
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        // ---- what the client sends ----

        @Override
        public void log(String line) {
            record(tag + " " + line);
        }

        @Override
        public void chat(String message, byte[] signature, long timeStamp, long salt) {
            record(tag + " chat" + (signature != null ? " signed" : "") + " \"" + message + "\"");
            int index = signature != null ? signatureIndex++ : 0;
            // The signature is passed on to every player unchecked, with a per-sender index. A
            // real server that enforces secure profiles verifies the signature and the message
            // chain first.
            broadcast(version.playerChat(profile, message, signature, index, timeStamp, salt));
        }

        @Override
        public void command(String command, Map<String, byte[]> signatures, long timeStamp, long salt) {
            record(tag + " command \"" + command + "\"" + (signatures.isEmpty() ? "" : " signed " + signatures.keySet()));
            int index = signatureIndex;
            signatureIndex += signatures.size();
            String[] words = command.trim().split("\\s+", 3);
            String rest = command.trim().contains(" ") ? command.trim().substring(command.trim().indexOf(' ') + 1) : "";
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "hurt" -> {
                    health = Math.max(0, health - 4);
                    send(version.health(health, food));
                }
                case "kill" -> {
                    health = 0;
                    send(version.health(health, food));
                    broadcast(version.systemChat(Component.translatable("death.attack.generic", Component.text(profile.getName()))));
                }
                case "kick" -> kick(rest.isEmpty() ? Component.translatable("multiplayer.disconnect.kicked") : Component.text(rest));
                case "open" -> {
                    windowId = windowId % 100 + 1;
                    GameVersion.Stack[] items = new GameVersion.Stack[27 + 36];
                    items[0] = new GameVersion.Stack(GameVersion.Item.STONE, 16);
                    items[1] = new GameVersion.Stack(GameVersion.Item.BREAD, 3);
                    items[4] = new GameVersion.Stack(GameVersion.Item.DIAMOND_SWORD, 1);
                    send(version.openChest(windowId, Component.text("Chest")));
                    send(version.windowItems(windowId, ++stateId, items));
                }
                case "give" -> give(words.length > 1 ? words[1] : "stone", words.length > 2 ? words[2] : "1");
                // The pack URL and hash are fixed values that belong to no file. A real server
                // sends its configured pack's URL together with that pack's SHA-1.
                case "pack" -> send(version.resourcePack("http://127.0.0.1/standin-pack.zip",
                        "0123456789abcdef0123456789abcdef01234567"));
                case "tp" -> {
                    String[] xyz = rest.split("\\s+");
                    try {
                        teleport(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                    } catch (RuntimeException e) {
                        send(version.systemChat(Component.text("Usage: /tp <x> <y> <z>", NamedTextColor.RED)));
                    }
                }
                case "spawn" -> teleport(SPAWN_X + 0.5, SPAWN_Y, SPAWN_Z + 0.5);
                case "login" -> send(version.systemChat(Component.text("Logged in.", NamedTextColor.GREEN)));
                case "msg" -> {
                    Connection target = words.length > 2 ? find(words[1]) : null;
                    if (target == null) {
                        send(version.systemChat(Component.text(words.length > 2 ? "No player was found"
                                : "Usage: /msg <player> <message>", NamedTextColor.RED)));
                    } else {
                        byte[] signature = signatures.get("message");
                        target.send(version.whisper(profile, target.profile, words[2], signature, index, timeStamp, salt, true));
                        send(version.whisper(profile, target.profile, words[2], signature, index, timeStamp, salt, false));
                    }
                }
                default -> send(version.systemChat(Component.text("Unknown command: /" + words[0], NamedTextColor.RED)));
            }
        }

        /** Puts a stack into the first empty hotbar slot (else the first one). */
        private void give(String itemName, String countText) {
            GameVersion.Item item = switch (itemName.toLowerCase(Locale.ROOT).replace("minecraft:", "")) {
                case "diamond_sword", "sword" -> GameVersion.Item.DIAMOND_SWORD;
                case "bread" -> GameVersion.Item.BREAD;
                default -> GameVersion.Item.STONE;
            };
            int count;
            try {
                count = Math.max(1, Math.min(64, Integer.parseInt(countText)));
            } catch (NumberFormatException e) {
                count = 1;
            }
            int slot = 36;
            for (int s = 36; s <= 44; s++) {
                if (inventory[s] == null) {
                    slot = s;
                    break;
                }
            }
            inventory[slot] = new GameVersion.Stack(item, count);
            send(version.setSlot(0, ++stateId, slot, inventory[slot]));
        }

        @Override
        public void tabComplete(String text) {
            record(tag + " tab complete \"" + text + "\"");
            int start = text.lastIndexOf(' ') + 1;
            String word = text.substring(start).toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            // Only command names and player names are completed. A 1.13+ vanilla server completes
            // arguments as well, by walking its command tree.
            if (start == 0 && text.startsWith("/")) {
                start = 1;
                for (String c : COMMANDS) if (c.startsWith(word.substring(1))) matches.add(c);
            } else {
                List<GameProfile> names = new ArrayList<>();
                for (Connection c : joined()) names.add(c.profile);
                names.add(OTHER);
                for (GameProfile p : names) {
                    if (p.getName().toLowerCase(Locale.ROOT).startsWith(word) && !matches.contains(p.getName())) matches.add(p.getName());
                }
            }
            send(version.tabComplete(text, start, text.length() - start, matches));
        }

        @Override
        public void respawn() {
            record(tag + " respawn");
            health = 20;
            food = 20;
            send(version.respawn());
            send(version.health(health, food));
            teleport(SPAWN_X + 0.5, SPAWN_Y, SPAWN_Z + 0.5);
        }

        @Override
        public void teleportConfirmed(int id) {
            // Only logged. A vanilla server ignores the player's movement until the matching
            // teleport id is confirmed.
            record(tag + " teleport confirm " + id);
        }

        @Override
        public void moved(double x, double y, double z) {
            // Movement is only logged, once per block entered, and never checked. A vanilla server
            // rejects moves that are too fast or wrong and sends the player back.
            long block = ((long) Math.floor(x) & 0x3FFFFFF) << 38 | ((long) Math.floor(z) & 0x3FFFFFF) << 12
                    | ((long) Math.floor(y) & 0xFFF);
            if (block == lastBlock) return;
            lastBlock = block;
            record(tag + String.format(Locale.ROOT, " move %.2f %.2f %.2f", x, y, z));
        }

        @Override
        public void chatSession(UUID sessionId, PublicKey key) {
            record(tag + " chat session " + sessionId + (key != null ? " key " + key.getAlgorithm() : ""));
        }

        @Override
        public void pluginMessage(String channel, byte[] data) {
            if (!channel.equals("FML|HS")) {
                record(tag + " plugin message " + channel + " (" + data.length + " bytes)");
                return;
            }
            try {
                forgeMessage(new StreamNetInput(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                record(tag + " forge: unreadable message " + e);
            }
        }
    }

    private interface ForgeBody {
        void write(StreamNetOutput out) throws IOException;
    }
}
