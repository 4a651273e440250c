/*
 * Lets rule tests run a MinecraftClient without a network. TestClient builds a RecordingEnv,
 * RecordingSession and RecordingListener, constructs the client on an unconfined dispatcher,
 * registers the listener for both callback kinds and then writes the client's private fields by
 * reflection. A test then calls the client's packet methods directly and inspects listener.calls,
 * session.sent and disconnects, and env.chats and exceptions, polling with waitFor where work
 * finishes later. verifies and signedBody rebuild the signed chat body to check signatures the
 * client produced, with keys from TestKeys.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.ChatLogStore
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientEnvironment
import alneto.chatcraft.client.ClientPreferences
import alneto.chatcraft.client.ClientServer
import alneto.chatcraft.client.ClientText
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.MinecraftClientListener
import alneto.chatcraft.client.MinecraftDisconnectionListener
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.PlainMessageFormatter
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.Flag
import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.network.event.session.SessionListener
import org.geysermc.mcprotocollib.network.packet.Packet
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

// Shared by the rule tests: the raw tables from the class path, a recording environment, session and listeners,
// and a MinecraftClient with the state connect() would have set (session scope, handler, session, keys).

object ClasspathResources : RawResources {
    /**
     * Missing tables throw FileNotFoundException naming the file rather than handing null to the
     * reader.
     */
    override fun open(name: String): InputStream =
        javaClass.getResourceAsStream("/raw/$name") ?: throw FileNotFoundException(name)
}

class RecordingEnv : ClientEnvironment {
    /**
     * Copy-on-write lists, so a test can read them while callbacks append from another thread.
     */
    val exceptions = CopyOnWriteArrayList<Throwable>()
    val chats = CopyOnWriteArrayList<ChatMessage>()
    override val rawResources: RawResources = ClasspathResources
    /**
     * Returns the key and arguments instead of real wording: text(k, 1, "a") gives "k|1,a", so
     * assertions can name the key and values used.
     */
    override fun text(key: ClientText, vararg args: Any?) = "$key|${args.joinToString(",")}"
    override fun messageFormatter(version: MinecraftVersions): MessageFormatter = PlainMessageFormatter(rawResources, version)
    override fun log(tag: String, message: String) {}
    override val chatLog = object : ChatLogStore {
        // Every insert reports id 1; only addChat keeps anything.
        override suspend fun insertChatEntry(entry: ChatEntry) = 1L
        override suspend fun addChat(message: ChatMessage) { chats += message }
        override suspend fun deleteLogs(entry: ChatEntry) {}
    }
    /**
     * Built from the username alone.
     */
    override fun createProtocol(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol =
        version.createProtocol(account.username)
    override fun recordException(e: Throwable) { exceptions += e }
    override fun setCrashKey(key: String, value: String) {}
}

/** A connected session that keeps what is sent and the disconnect reason. */
class RecordingSession : Session {
    val sent = CopyOnWriteArrayList<Packet>()
    val disconnects = CopyOnWriteArrayList<String>()
    /**
     * Reified, so sentOf<SomePacket>() returns only the sent packets of that class, in send order.
     */
    inline fun <reified T : Packet> sentOf(): List<T> = sent.filterIsInstance<T>()
    override fun getHost() = "127.0.0.1"
    override fun getPort() = 25565
    /**
     * Reports connected at all times, so the client never sees the session as closed.
     */
    override fun isConnected() = true
    override fun send(packet: Packet) { sent += packet }
    override fun disconnect(reason: String) { disconnects += reason }
    override fun disconnect(reason: String, cause: Throwable?) { disconnects += reason }
    /**
     * A Component reason is kept as its toString(), and a null one as "null".
     */
    override fun disconnect(reason: Component?, cause: Throwable?) { disconnects += reason.toString() }
    /**
     * No flags are stored: every read gives null and every write is dropped.
     */
    override fun <T> getFlag(key: String): T? = null
    override fun <T> getFlag(flag: Flag<T>): T? = null
    override fun setFlag(key: String, value: Any?) {}
    override fun <T> setFlag(flag: Flag<T>, value: T) {}
    override fun addListener(listener: SessionListener) {}
    override fun getListeners(): List<SessionListener> = emptyList()
}

/** Records every callback as (name, value). */
class RecordingListener : MinecraftClientListener, MinecraftDisconnectionListener {
    val calls = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Values recorded under one name, in the order the callbacks came.
     */
    fun of(name: String): List<Any?> = calls.filter { it.first == name }.map { it.second }
    private fun rec(name: String, value: Any?) { calls += name to value }
    override fun onChatEntryUpdate(chatEntry: ChatEntry?) = rec("chatEntry", chatEntry)
    /**
     * Arrays are copied to lists so assertEquals compares elements rather than array identity.
     */
    override fun onPlayerListUpdated(playerList: Array<Player>) = rec("players", playerList.toList())
    override fun onOpenWindowChanged(window: WrappedServerOpenWindowPacket?) = rec("openWindow", window)
    override fun onCloseWindow(window: WrappedServerCloseWindowPacket) = rec("closeWindow", window)
    override fun onPlayerInventoryChanged(inventory: Array<InventoryItem>) = rec("playerInventory", inventory.toList())
    override fun onWindowInventoryChanged(inventory: Array<InventoryItem>) = rec("windowInventory", inventory.toList())
    override fun onSuccessfulJoin() = rec("join", null)
    override fun onTabResponse(tabResponse: WrappedServerTabCompletePacket) = rec("tab", tabResponse)
    override fun onHeldItemChanged(heldItem: WrappedServerPlayerChangeHeldItemPacket) = rec("held", heldItem)
    override fun onRespawnPacket(packet: WrappedServerRespawnPacket) = rec("respawn", packet)
    /**
     * Only a copy of the key set, the packed chunk coordinates, so later changes to the client's
     * map leave the record as it was.
     */
    override fun onChunkDataChanged(loadedChunks: Map<Long, ChunkWrapper>) = rec("chunks", loadedChunks.keys.toSet())
    override fun onPositionChanged(coord: Position) = rec("position", coord)
    override fun onMapDataChanged(value: MapItemData?) = rec("map", value)
    override fun onHealthChanged(value: WrappedServerPlayerHealthPacket) = rec("health", value)
    override fun onBlockChanged(x: Int, y: Int, z: Int) = rec("block", Triple(x, y, z))
    override fun onMessageReceived(message: Component) = rec("message", message)
    override fun onOnlineModeChange(value: Boolean) = rec("onlineMode", value)
    override fun onSaveAccountInfo(account: ClientAccount) = rec("saveAccount", account)
    override fun onSaveServerInfo(server: ClientServer) = rec("saveServer", server)
    /**
     * The two onDisconnection overloads record under different names, "disconnection" for the
     * event and "disconnected" for the client.
     */
    override fun onDisconnection(disconnect: DisconnectEvent) = rec("disconnection", disconnect)
    override fun onConnectionDialog(state: ConnectionDialogState) = rec("dialog", state)
    override fun onDisconnection(client: MinecraftClient) = rec("disconnected", client)
    override fun onHealthDecreased(client: MinecraftClient, health: Float) = rec("healthDecreased", health)
    override fun onSafetyDisconnect(client: MinecraftClient, health: Float) = rec("safetyDisconnect", health)
    override fun onKeywordMatch(client: MinecraftClient, keywordMatched: String, message: String) =
        rec("keyword", keywordMatched to message)
}

/**
 * Only these four settings vary between tests; every other argument of ClientPreferences is fixed
 * here.
 */
fun prefs(
    autoReconnect: Boolean = false,
    keywords: Array<String> = arrayOf(),
    autoRespawn: Boolean = false,
    disconnectBelowHearts: Int = 0,
) = ClientPreferences(
    autoReconnect, false, arrayOf(), 0, 0, false, false, listOf(), true, 1, keywords, true, false, 8,
    autoRespawn = autoRespawn, disconnectBelowHearts = disconnectBelowHearts,
)

/** A client of that protocol with everything wired as after connect(); listener `listener`, session `session`. */
class TestClient(
    code: Int,
    preferences: ClientPreferences = prefs(),
    account: ClientAccount = ClientAccount("Steve"),
    handlerOf: ((MinecraftClient) -> BasePacketHandler)? = null,
) {
    val env = RecordingEnv()
    val session = RecordingSession()
    val listener = RecordingListener()
    // Dispatchers.Unconfined runs launched coroutines on the calling thread up to their first
    // suspension, so many effects are visible as soon as the client's method returns.
    val client = MinecraftClient(
        env, CoroutineScope(Dispatchers.Unconfined), account, null,
        ClientServer("demo", "127.0.0.1", 25565, code, false, arrayOf(), false), preferences,
    )
    // Built after the client because the factory needs it; null when no factory is given.
    val handler: BasePacketHandler? = handlerOf?.invoke(client)

    init {
        client.addListener(listener)
        client.addDisconnectionListener(listener)
        // The field names must match the client's declared fields exactly; a renamed field makes
        // getDeclaredField throw NoSuchFieldException here, failing construction.
        setPrivate(client, "mcSessionScope", CoroutineScope(Dispatchers.Unconfined + Job()))
        setPrivate(client, "itemContext", Dispatchers.Unconfined)
        setPrivate(client, "tcpClient", session)
        // May be null, leaving the client with no handler.
        setPrivate(client, "packetHandler", handler)
    }
}

fun setPrivate(target: Any, field: String, value: Any?) {
    // getDeclaredField searches only the target's own class, not its superclasses; isAccessible
    // lets the private field be written.
    target.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(target, value)
}

/** Polls until the condition holds or the (generous) timeout passes. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    // Deadline in nanoTime, which unlike wall-clock time does not jump; 10 000 ms becomes 10^10
    // ns.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        if (condition()) return true
        Thread.sleep(10)
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return condition()
}

/** The signed body as the server checks it (v1.19.3+ layout), written independently of the handler. */
fun verifies(key: PublicKey, sig: ByteArray?, player: UUID, session: UUID, index: Int, salt: Long,
                   timeMs: Long, text: String, lastSeen: List<ByteArray>): Boolean {
    val body = signedBody(player, session, index, salt, timeMs, text, lastSeen)
    // Verifies sig as SHA256withRSA over the rebuilt body, so any difference in field order or
    // encoding makes verification fail.
    return Signature.getInstance("SHA256withRSA").run { initVerify(key); update(body); verify(sig) }
}

/**
 * DataOutputStream writes big-endian: a leading int, two UUIDs as most- then least-significant
 * longs, index, salt, the time in whole seconds, the text as byte length plus UTF-8, then the
 * last-seen count and each entry's bytes.
 */
fun signedBody(player: UUID, session: UUID, index: Int, salt: Long, timeMs: Long, text: String,
               lastSeen: List<ByteArray>): ByteArray =
    ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).run {
            writeInt(1)
            writeLong(player.mostSignificantBits); writeLong(player.leastSignificantBits)
            writeLong(session.mostSignificantBits); writeLong(session.leastSignificantBits)
            // Whole seconds by truncation: 1999 ms becomes 1.
            writeInt(index); writeLong(salt); writeLong(timeMs / 1000)
            // Length is in UTF-8 bytes, not characters: "é" counts as 2.
            val utf8 = text.toByteArray(Charsets.UTF_8)
            writeInt(utf8.size); write(utf8)
            // Entries are written back to back with no length of their own.
            writeInt(lastSeen.size); lastSeen.forEach { write(it) }
        }
    }.toByteArray()

object TestKeys {
    // Generated once, on first use, and shared by every test in the same JVM; 1024-bit keys.
    val pair: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair() }

    // MIME Base64 breaks the DER bytes into lines of 64 characters joined by "\n", between BEGIN
    // and END lines naming the kind.
    fun pem(kind: String, der: ByteArray) =
        "-----BEGIN $kind-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $kind-----\n"

    // A getter, so the PEM text is rebuilt on each read, always from the same pair.
    val publicPem get() = pem("RSA PUBLIC KEY", pair.public.encoded)
    val privatePem get() = pem("RSA PRIVATE KEY", pair.private.encoded)
}
