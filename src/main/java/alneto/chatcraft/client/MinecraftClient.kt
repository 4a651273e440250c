/*
 * Runs one game session against a server. It connects through the protocol library, sends received
 * packets to a handler built for the server's version, and keeps what that handler reports
 * (chunks, inventories, player list, health, windows, position), passing each change on to the
 * registered listeners. Outbound actions from the GameControls side go through the same handler,
 * and block queries over loadedChunks answer collision and water questions. connect must run
 * first, because it creates the session scope and the single-thread item dispatcher that clear,
 * inventory updates and the background loops use; clear cancels that scope, and every background
 * job with it. When the connection is lost, the session either reconnects after a staggered delay
 * or reports to listeners through onDisconnection, and forceDisconnect decides which.
 */
package alneto.chatcraft.client

import com.github.steveice10.mc.auth.exception.request.InvalidCredentialsException
import com.github.steveice10.mc.auth.util.UUIDSerializer
import com.github.steveice10.mc.common.Mod
import java.io.IOException
import java.security.PrivateKey
import java.security.PublicKey
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.BlockAndPos
import alneto.chatcraft.client.data.BlockPosition
import alneto.chatcraft.client.data.BoundingBox
import alneto.chatcraft.client.data.ChunkColors
import alneto.chatcraft.client.data.MaterialColor
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.data.Vec3I
import alneto.chatcraft.client.data.physics.BlockPos
import alneto.chatcraft.client.data.physics.LocalPlayer
import alneto.chatcraft.client.data.physics.PhysicsManager
import alneto.chatcraft.client.data.physics.PhysicsWorldQueries
import alneto.chatcraft.client.data.physics.MinecraftClientWorldAdapter
import alneto.chatcraft.client.data.physics.createPhysicsManager
import alneto.chatcraft.client.exceptions.UnsupportedMinecraftVersion
import alneto.chatcraft.client.packetWrappers.WrappedBlockChangeRecord
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedMapDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerListEntryPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerSetSlotPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.client.packetWrappers.WrappedSyncEntityPosition
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.data.ChatCraftItem
import alneto.chatcraft.data.blockStates.AIR
import alneto.chatcraft.data.blockStates.BUBBLE_COLUMN
import alneto.chatcraft.data.blockStates.FLOWING_LAVA
import alneto.chatcraft.data.blockStates.FLOWING_WATER
import alneto.chatcraft.data.blockStates.KELP
import alneto.chatcraft.data.blockStates.KELP_PLANT
import alneto.chatcraft.data.blockStates.LAVA
import alneto.chatcraft.data.blockStates.SEAGRASS
import alneto.chatcraft.data.blockStates.TALL_SEAGRASS
import alneto.chatcraft.data.blockStates.WATER
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.data.event.RequestDisconnect
import alneto.chatcraft.exception.ChunkException
import alneto.chatcraft.exception.MicrosoftTokenExpired
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import alneto.chatcraft.models.Inventory
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import alneto.chatcraft.models.PlayerList
import alneto.chatcraft.util.KeyUtils
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import alneto.chatcraft.util.getInt
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.Session
import org.geysermc.mcprotocollib.network.event.session.DisconnectedEvent
import org.geysermc.mcprotocollib.network.event.session.PacketErrorEvent
import org.geysermc.mcprotocollib.network.event.session.PacketReceivedEvent
import org.geysermc.mcprotocollib.network.event.session.SessionAdapter
import org.geysermc.mcprotocollib.network.factory.ClientNetworkSessionFactory
import org.geysermc.mcprotocollib.network.session.ClientNetworkSession


const val PLAYER_HALF_WIDTH: Double = 0.3
const val PLAYER_HEIGHT: Double = 1.8

/**
 * As a SessionAdapter it receives packetReceived, disconnected and packetError once
 * threadedConnect registers it on the session; controls returns this same object.
 */
class MinecraftClient(
    val env: ClientEnvironment,
    var viewModelScope: CoroutineScope,
    val userInfo: ClientAccount,
    private val crackedPassword: String?,
    val serverInfo: ClientServer,
    val preferences: ClientPreferences
) : SessionAdapter(), ClientSession, GameControls {
    // Held movement-key state, read by applyHeldInputs.
    @Volatile
    private var heldForward = false
    @Volatile
    private var heldBack = false
    @Volatile
    private var heldLeft = false
    @Volatile
    private var heldRight = false
    @Volatile
    private var heldJump = false
    @Volatile
    private var heldSneak = false
    // Auto-move axis: +1 = +x (right), -1 = -x (left), 0 = idle.
    @Volatile
    private var autoMoveDx = 0

    private val LOG_TAG = "MinecraftClient"
    /**
     * Copy-on-write lists let listeners be added or removed while a forEach is running, since each
     * iteration walks a snapshot of the list.
     */
    private val disconnectionListeners: CopyOnWriteArrayList<MinecraftDisconnectionListener> = CopyOnWriteArrayList()
    /**
     * Internal so that reconnectDelayAction can reset the dialog on every listener.
     */
    internal val listeners: CopyOnWriteArrayList<MinecraftClientListener> = CopyOnWriteArrayList()
    //Connection Info
    private val ip = serverInfo.ip
    private val port = serverInfo.port
    val versionCode = serverInfo.version
    /**
     * The !! makes construction throw when the server's version code has no mapping.
     */
    override val version = ProtocolUtils.versionCodeToVersion(versionCode)!!
    /**
     * threadedConnect may replace this with what the server status reports.
     */
    private var isForge = serverInfo.isForge
    private var isPremium = userInfo.isPremium
    override val activeKeyWordsNotifications: List<Int> = ArrayList()

    override var foreground: Boolean = true

    /**
     * This setter and the ones below assign first and then notify listeners on every assignment,
     * even when the value is unchanged. threadedConnect reuses the chat entry across reconnects,
     * so one session keeps one chat log.
     */
    var chatEntry: ChatEntry? = null
        set(value) {
            field = value
            listeners.forEach { it.onChatEntryUpdate(value) }
        }

    /**
     * Its windowId decides whether window item packets, slot packets and drops touch
     * windowInventory.
     */
    var openWindow: WrappedServerOpenWindowPacket? = null
        set(value) {
            field = value
            listeners.forEach { it.onOpenWindowChanged(value) }
        }

    /**
     * Window id 0 always maps to playerInventory; any other id maps to windowInventory only while
     * it equals openWindow's id.
     */
    private val playerInventory = Inventory()
    private val windowInventory = Inventory()

    var heldItem: WrappedServerPlayerChangeHeldItemPacket = WrappedServerPlayerChangeHeldItemPacket(0)
        set(value) {
            field = value
            listeners.forEach { it.onHeldItemChanged(value) }
        }

    var mapData: MapItemData? = null
        set(value) {
            field = value
            listeners.forEach { it.onMapDataChanged(value) }
        }

    /**
     * Starts at health 0, so the first real packet counts as a decrease only if its health is
     * negative.
     */
    var healthPacket: WrappedServerPlayerHealthPacket = WrappedServerPlayerHealthPacket(0f, 0, 0f)
        set(value) {
            // Notify disconnection listeners when health goes down.
            if (value.health < field.health) {
                disconnectionListeners.forEach { it.onHealthDecreased(this, value.health) }
            }
            field = value
            listeners.forEach { it.onHealthChanged(value) }
        }

    var onlineMode: Boolean = false
        set(value) {
            field = value
            listeners.forEach { it.onOnlineModeChange(value) }
        }


    private val itemNames = ItemNames.database
    /**
     * Null until threadedConnect builds the session, and null again after clear; isConnected
     * treats null as not connected.
     */
    var tcpClient: Session? = null
        private set
    var publicKey: PublicKey? = null
        private set
    var privateKey: PrivateKey? = null
        private set
    var uuid: UUID? = null
    /**
     * Built for each connection from the version; every outbound send goes through it, so sends do
     * nothing while it is null.
     */
    private var packetHandler: BasePacketHandler? = null
    private var mods = serverInfo.mods.map { Mod(it.name, it.version) }.toTypedArray()
    /**
     * Set by disconnect and by the reconnect dialog's cancel button. While it is true, a lost
     * session or a failed connect reports a disconnection instead of reconnecting, and a pending
     * reconnect is skipped.
     */
    internal var forceDisconnect = false
    override var manualDisconnect: Boolean = false
        private set
    /**
     * Chat log id that onMessagePacket writes under; threadedConnect sets it from the chat entry.
     */
    private var mChatId = 0

    // Delay each slot's recurrent click was started with, keyed by slot.
    // A changed or removed entry stops the running loop for that slot.
    private val recurrentItemClicks: HashMap<Int, Long> = HashMap()

    //Player's server info
    var physicsManager: PhysicsManager? = null
    /**
     * Set false by a health packet at or below 0 and set true only by onRespawnPacket; it gates
     * auto-respawn.
     */
    private var isAlive = true

    val players: PlayerList = PlayerList()

    /**
     * A single-thread view of the IO pool, rebuilt by connect. Inventory updates and every access
     * to recurrentItemClicks run on it, so they never run at the same time.
     */
    private lateinit var itemContext: CoroutineDispatcher

    /**
     * Keyed by ProtocolUtils.chunkCoordToLong(chunkX, chunkZ). Being a ConcurrentHashMap, it can
     * be iterated by onMapTiles while chunks are added or removed.
     */
    override val loadedChunks: ConcurrentHashMap<Long, ChunkWrapper> = ConcurrentHashMap()

    // While the map is shown, listeners get the tiles of the loaded chunks around playerChunk
    // (0, 0 before the first position).
    @Volatile
    private var mapVisible = false
    @Volatile
    private var playerChunk = Pair(0, 0)

    /**
     * Set on join; onWrappedSyncEntityPosition applies position syncs only to this entity.
     */
    var playerEntityId: Int? = null
        private set

    /**
     * Null until the first join; onRespawnPacket compares the new dimension with it to decide
     * whether to drop chunks.
     */
    private var currentDimension: Int? = null

    // True when the current dimension is an "ultra warm" one (the Nether).
    @Volatile
    var ultraWarmDimension: Boolean = false
        private set

    /**
     * Both are assigned only in connect, so clear, mCoroutineContext and every launch on
     * mcSessionScope need connect to have run first.
     */
    private lateinit var mParentJob: Job
    private lateinit var mcSessionScope: CoroutineScope // uses Dispatchers.IO for background work

    override val chatColors: MessageFormatter = env.messageFormatter(version ?: ProtocolUtils.LATEST_VERSION)

    /**
     * Counted as water by the water checks, always at depth 0, which is full height.
     */
    private val waterLike = arrayOf(
        SEAGRASS,
        TALL_SEAGRASS,
        KELP,
        KELP_PLANT,
        BUBBLE_COLUMN
    )

    /**
     * Set by markJoinAnnounced once the join message has been sent.
     */
    @Volatile
    private var joinedMessageSent: Boolean = false

    // True once this session's physics manager has been created; a later
    // onSuccessfulJoin only re-seeds it.
    var alreadyJoined: Boolean = false

    // Cleared on onSuccessfulJoin.
    @Volatile
    var inConfigurationPhase: Boolean = false

    // The low-health safety disconnect fires at most once per session.
    @Volatile
    private var safetyDisconnecting: Boolean = false

    /**
     * Advertises every SessionCapability value.
     */
    override val capabilities: Set<SessionCapability> = SessionCapability.values().toSet()

    override val controls: GameControls get() = this

    val playerInventoryArray: Array<InventoryItem>
        get() = playerInventory.toSortedInventoryArray()

    val windowInventoryArray: Array<InventoryItem>
        get() = windowInventory.toArray()

    /**
     * Jobs here are children of mParentJob on the IO dispatcher, so cancelling the scope in clear
     * cancels everything launched on mcSessionScope.
     */
    private val mCoroutineContext: CoroutineContext
        get() = mParentJob + Dispatchers.IO

    companion object {
        const val JOINED_WITH_CHATCRAFT_MESSAGE =
            "I joined using ChatCraft from my Android device! Download it for free!"

        // Spacing between staggered reconnect attempts.
        private const val RECONNECT_STAGGER_DELAY_MS = 30_000L
        /**
         * Companion state, shared by every client in the process and guarded by
         * reconnectScheduleLock, so several sessions that drop together reconnect 30 s apart.
         */
        private var lastScheduledReconnectTime: Long = 0L
        private val reconnectScheduleLock = Any()

        /**
         * Returns the delay (in milliseconds) before this session should attempt to reconnect.
         * If another reconnect is already scheduled at or after this one's earliest time,
         * this one is pushed [RECONNECT_STAGGER_DELAY_MS] after it.
         */
        fun getStaggeredReconnectDelay(baseDelay: Int): Long {
            synchronized(reconnectScheduleLock) {
                val now = System.currentTimeMillis()
                val baseDelayMs = baseDelay * 1000L
                val earliestReconnectTime = now + baseDelayMs
                // Example: with baseDelay 10, the earliest time is now+10 000. If another session
                // is already set for now+15 000, this one gets now+45 000 and the call returns 45
                // 000 ms; if nothing is pending that late, it returns 10 000 ms.
                val scheduledReconnectTime =
                    if (lastScheduledReconnectTime >= earliestReconnectTime) {
                        lastScheduledReconnectTime + RECONNECT_STAGGER_DELAY_MS
                    } else {
                        earliestReconnectTime
                    }
                lastScheduledReconnectTime = scheduledReconnectTime
                return scheduledReconnectTime - now
            }
        }
    }

    // Held movement keys, exposed through GameControls.
    override var back: Boolean
        get() = heldBack
        set(v) { heldBack = v }
    override var forward: Boolean
        get() = heldForward
        set(v) { heldForward = v }
    override var right: Boolean
        get() = heldRight
        set(v) { heldRight = v }
    override var left: Boolean
        get() = heldLeft
        set(v) { heldLeft = v }
    override var jump: Boolean
        get() = heldJump
        set(v) { heldJump = v }
    override var sneak: Boolean
        get() = heldSneak
        set(v) { heldSneak = v }

    /**
     * Applies the held keys to the player's walk direction, jump and sneak.
     * The auto-move axis is used only when no movement key is held.
     */
    fun applyHeldInputs(p: LocalPlayer) {
        // Opposite keys cancel out: holding right and left together gives dx 0.
        var dx = (if (heldRight) 1 else 0) - (if (heldLeft) 1 else 0)
        val dz = (if (heldForward) 1 else 0) - (if (heldBack) 1 else 0)
        // The auto-move axis applies only when both axes are 0. Example: no keys and autoMoveDx -1
        // walks toward -x; holding forward gives dz 1, and the auto-move axis is ignored.
        if (dx == 0 && dz == 0) {
            dx = autoMoveDx
        }
        PhysicsManager.applyWalkDirection(p, dx, dz)
        p.inputs.jump = heldJump
        p.inputs.sneak = heldSneak
    }

    // Some servers use serverbound packets the protocol can't encode, which
    // throws "Unregistered serverbound packet class"; suppress those errors.
    override fun packetError(event: PacketErrorEvent?) {
        // The base handler runs first; afterwards only the suppression flag is added, and all
        // other errors pass through unchanged.
        super.packetError(event)
        if (event == null) return
        val cause = event.cause
        if (cause is IllegalArgumentException) {
            val msg = cause.message
            if (msg != null && msg.startsWith("Unregistered serverbound packet class")) {
                event.setSuppress(true)
            }
        }
    }

    internal fun itemName(id: Int, meta: Int): String? {
        // An unknown id or meta gives null instead of throwing, and callers treat null as an item
        // without a name.
        val array = itemNames[id, null]
        return array?.get(meta, null)
    }

    private fun isUltraWarm(dimension: Int, reported: Boolean?): Boolean {
        // Prefer the flag the server reported; otherwise, before 1.16
        // (protocol 735), dimension -1 is the Nether.
        return reported ?: (versionCode < 735 && dimension == -1)
    }

    override fun isConnected(): Boolean {
        return tcpClient?.isConnected() ?: false
    }

    /**
     * Launched on viewModelScope, so it returns before any listener is told. The reason is built
     * lazily inside the DisconnectEvent and is logged only when a listener asks for it.
     */
    internal fun onDisconnection(
        reasonF: () -> Component?,
        error: PremiumError = PremiumError.PREMIUM_ERROR_NONE,
        showForge: Boolean = false,
        outOfMemoryError: Boolean = false
    ): Job = viewModelScope.launch {
        // Without saveLogs, this chat's log is deleted before anything else happens.
        if (!preferences.saveLogs) {
            chatEntry?.let { env.chatLog.deleteLogs(it) }
        }

        // clear runs before listeners are notified, so they see emptied inventories and chunks;
        // the empty player list is sent to them explicitly.
        clear()

        listeners.forEach {
            it.onPlayerListUpdated(arrayOf())
            it.onDisconnection(
                DisconnectEvent(
                    error,
                    showForge,
                    outOfMemoryError,
                    {
                        val reason = reasonF()
                        env.log(LOG_TAG, "onDisconnection called ${reason ?: "Disconnected"}")
                        // A null reason, for example from an expired token, falls back to the
                        // DISCONNECTED text.
                        reason ?: Component.text(env.text(ClientText.DISCONNECTED))
                    })
            )
        }
        // Disconnection listeners are called only after every client listener has been told.
        disconnectionListeners.forEach { it.onDisconnection(this@MinecraftClient) }
    }

    // Replaces the local player's speed with the given velocity.
    fun updateVelocity(vel: Vec3D) {
        // Copies the vector, so later changes to vel do not move the player; nothing happens
        // before a physics manager exists.
        physicsManager?.player?.withLock { speed = vel.copy() }
    }

    /**
     * Resets the session without touching the listeners, so the same client can connect again.
     */
    fun clear() {
        // Let a subsequent onSuccessfulJoin spawn a fresh physics manager.
        alreadyJoined = false
        // Cancelling the session scope stops the recurrent move, queued and recurrent commands,
        // recurrent clicks, auto-respawn and pending inventory updates.
        mcSessionScope.cancel()
        physicsManager?.stopPhysics()
        physicsManager = null
        players.clear()
        loadedChunks.clear()
        playerInventory.clear()
        windowInventory.clear()
        // With packetHandler null, every send is a no-op until threadedConnect builds a new one.
        packetHandler = null
        tcpClient = null
    }

    /**
     * @param showConnectingDialog whether listeners are shown the "Connecting" dialog
     */
    suspend fun connect(showConnectingDialog: Boolean = true, onConnection: (chatId: Int) -> Unit = {}) {
        // The Connecting dialog's cancel button calls disconnect().
        if (showConnectingDialog) {
            listeners.forEach { it.onConnectionDialog(ConnectionDialogState.Connecting { disconnect() }) }
        }

        // A fresh parent job and scope for each connection, because clear cancelled the previous
        // scope and a cancelled scope cannot run new launches.
        mParentJob = Job()
        mcSessionScope = CoroutineScope(mCoroutineContext)
        // Rebuilt for each connection; used for inventory updates and recurrent clicks.
        itemContext = Dispatchers.IO.limitedParallelism(1)

        env.log(LOG_TAG, "Connecting!")
        threadedConnect(onConnection)
    }

    /**
     * Returns at once; the wait and the new connect happen in the launched coroutine.
     */
    fun reconnect(reasonF: () -> Component): Job = viewModelScope.launch {
        env.log(LOG_TAG, "Reconnecting!")

        clear()

        // Run by the dialog's cancel button: it blocks any pending reconnect, then reports the
        // disconnection with the original reason.
        val disconnect = {
            forceDisconnect = true
            onDisconnection(reasonF)
        }

        chatEntry?.let { env.chatLog.addChat(ChatMessage(0, it.id, "----------- Disconnected -----------")) }

        // reconnectDelay is in seconds and is staggered against other sessions; a result of 45 000
        // ms is shown as 45 in the dialog and in the chat.
        val actualDelay = getStaggeredReconnectDelay(preferences.reconnectDelay)
        val actualDelaySeconds = (actualDelay / 1000.0).roundToInt()
        // When a listener exists and the client is in the foreground, the wait runs in
        // reconnectDelayAction so the dialog buttons can affect it. Otherwise this coroutine waits
        // and reconnects on its own, writing to the chat log instead.
        if (listeners.isNotEmpty() && foreground) {
            // Cleared by either dialog button, so the delayed reconnect does not connect a second
            // time.
            var shouldConnect = true
            listeners.forEach {
                it.onConnectionDialog(
                    ConnectionDialogState.Reconnecting(
                        { env.text(ClientText.RECONNECTION_DIALOG, chatColors.colorMessage(reasonF()), actualDelaySeconds) },
                        {
                            shouldConnect = false
                            // Connect now: connect() runs with its Connecting dialog, skipping the
                            // remaining wait.
                            viewModelScope.launch { reconnectConnectAction(this@MinecraftClient) }
                        },
                        {
                            shouldConnect = false
                            disconnect()
                        }
                    )
                )
            }

            viewModelScope.launch {
                reconnectDelayAction(actualDelay, { shouldConnect }, this@MinecraftClient)
            }
        } else {
            chatEntry?.let { env.chatLog.addChat(ChatMessage(0, it.id, "Disconnected from server\nWaiting $actualDelaySeconds seconds before reconnecting.")) }
            delay(actualDelay)
            // A disconnect requested during the wait cancels this reconnect.
            if (forceDisconnect) return@launch

            // No Connecting dialog when reconnecting without a visible listener.
            connect(showConnectingDialog = false)
            chatEntry?.let { env.chatLog.addChat(ChatMessage(0, it.id, "Reconnecting")) }
        }
    }

    /**
     * The stored entry carries the database id, so later reconnects reuse it instead of creating
     * another.
     */
    private suspend fun createNewChatEntry(serverName: String, version: MinecraftVersions): Int {
        val entry = ChatEntry(0, serverName, version.name, Date())
        val id = env.chatLog.insertChatEntry(entry).toInt()

        chatEntry = entry.copy(id = id)

        return id
    }

    private suspend fun threadedConnect(onConnection: (chatId: Int) -> Unit) {
        // The status query, key parsing and socket connect all block, so they run on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // Only a server marked as modded with no known mods is queried. A thrown error
                // leaves isForge and mods as they were.
                if (isForge.and(mods.isEmpty())) {
                    try {
                        val status = StatusBot.fetchData(ip, port, versionCode, chatColors)
                        isForge = status?.isForge ?: false
                        // A null status gives isForge false and an empty mod list; the result is
                        // written back to serverInfo, and listeners are asked to save it.
                        mods = if (isForge) status?.mods?.toTypedArray() ?: arrayOf() else arrayOf()
                        serverInfo.mods = mods
                        listeners.forEach { it.onSaveServerInfo(serverInfo) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val version = version ?: throw UnsupportedMinecraftVersion("$versionCode version is not yet supported.")
                val protocol = env.createProtocol(version, this@MinecraftClient.userInfo)
                protocol.setIsForge(isForge)
                // Profile key data is set only when the account has certificates, with both
                // signatures Base64-decoded first.
                userInfo.certificates?.let {
                    protocol.setProfilePublicKeyData(
                        it.certificatesExpiresAt.toEpochMilli(),
                        KeyUtils.getPublicKey(it.publicKey),
                        KeyUtils.getPrivateKey(it.privateKey),
                        Base64.decode(it.publicKeySignature, Base64.DEFAULT),
                        Base64.decode(it.publicKeySignatureV2, Base64.DEFAULT)
                    )
                }
                // Both keys stay null when the account has no certificates.
                publicKey = userInfo.certificates?.publicKey?.let(KeyUtils::getPublicKey)
                privateKey = userInfo.certificates?.privateKey?.let(KeyUtils::getPrivateKey)
                uuid = userInfo.uuid?.let { UUIDSerializer.fromString(it) }

                if (isPremium) {
                    listeners.forEach { it.onSaveAccountInfo(userInfo) }
                }

                // Only the first connect creates a chat entry; reconnects reuse its id.
                val chatId = chatEntry?.id ?: createNewChatEntry(serverInfo.name, version)
                mChatId = chatId

                // The handler has to exist before connect(), because packetReceived forwards to it
                // as soon as packets arrive.
                packetHandler = ProtocolUtils.createPacketHandler(version, this@MinecraftClient, mods, env.rawResources)

                // The client adds itself as a session listener before connecting, so no early
                // event is missed.
                tcpClient =
                    ClientNetworkSessionFactory.factory().setAddress(ip, port).setProtocol(protocol).create().also {
                        it.addListener(this@MinecraftClient)
                    }

                (tcpClient as ClientNetworkSession?)?.connect()

                // Reached only when every step above succeeded.
                onConnection(chatId)

                env.log(LOG_TAG, "Connecting to server")
            } catch (e: MicrosoftTokenExpired) {
                e.printStackTrace()
                // The null reason makes onDisconnection use the generic DISCONNECTED text.
                onDisconnection({ null }, PremiumError.PREMIUM_ERROR_MICROSOFT)
            } catch (e: InvalidCredentialsException) {
                e.printStackTrace()
                onDisconnection({ Component.text(env.text(ClientText.CREDENTIALS_ERROR)) }, PremiumError.PREMIUM_ERROR_MOJANG)
            } catch (e: Exception) {
                e.printStackTrace()
                env.recordException(e)

                val message = { Component.text(env.text(ClientText.DISCONNECTED_REASON, e.message)) }

                // Any other failure, including a failed connect, reconnects only when
                // autoReconnect is on and no disconnect was requested.
                if (!forceDisconnect && preferences.autoReconnect) {
                    reconnect(message)
                    env.log(LOG_TAG, "Trying to reconnect!")
                } else {
                    onDisconnection(message)
                }
            }
        }
    }

    override fun inventoryItemInteraction(item: InventoryItem, action: ItemAction) {
        // Slots 36..44 are used through the hand: slot minus 36 (0..8) is selected first, then
        // dropped from or used. Other slots can only be dropped, through window 0; any other
        // action on them does nothing.
        if (item.slot in 36..44) {
            setItemInHand(item.slot - 36)
            if (action == ItemAction.DROP || action == ItemAction.DROP_STACK) {
               dropItemInHand(action == ItemAction.DROP)
            } else {
                useItem(item.item)
            }
        } else if (action == ItemAction.DROP || action == ItemAction.DROP_STACK) {
            windowDropItem(0, item.slot, action == ItemAction.DROP)
        }
    }

    fun setItemInHand(slot: Int) {
        packetHandler?.setItemInHand(slot)
    }

    fun useItem(item: ChatCraftItem) {
        packetHandler?.useItem(item.item)
    }

    override fun windowClick(windowId: Int, slot: Int, item: ChatCraftItem, leftClick: Boolean) {
        packetHandler?.windowClick(windowId, slot, item.item, leftClick)
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // The server is told first; the local copy is then changed at once, without waiting for a
        // slot packet.
        packetHandler?.windowDropItem(windowId, slot, singleDrop)

        // A drop from a window that is neither 0 nor the open one only sends the packet.
        val inventory = if (windowId == 0) playerInventory else if (openWindow?.windowId == windowId) windowInventory else null

        inventory?.let { inv ->
            if (singleDrop) {
                // Example: a stack of 5 becomes 4; a stack of 1 reaches 0 and the slot is removed.
                inv.getSlot(slot)?.let { slotItem ->
                    val newAmount = slotItem.item.amount - 1
                    if (newAmount <= 0) {
                        inv.removeSlot(slot)
                    } else {
                        inv.update(slot, slotItem.item.copy(item = slotItem.item.item.copy(amount = newAmount)))
                    }
                }
            } else {
                inv.removeSlot(slot)
            }

            if (windowId == 0) {
                listeners.forEach { l -> l.onPlayerInventoryChanged(playerInventoryArray) }
            } else {
                listeners.forEach { l -> l.onWindowInventoryChanged(windowInventoryArray) }
            }
        }
    }

    fun dropItemInHand(singleDrop: Boolean) {
        // Needs a physics player. toInt truncates toward zero, so x = -0.7 is sent as 0.
        physicsManager?.player?.position?.let {
            packetHandler?.dropItemInHand(singleDrop, it.x.toInt(), it.y.toInt(), it.z.toInt())
        }
    }

    override fun closeWindow(windowId: Int) {
        packetHandler?.closeWindow(windowId)
    }

    override fun tabPacket(command: String) {
        // Players are matched locally on the last space-separated word before the server is asked.
        // Example: for "/msg al" the word is "al", "Alice" matches, and the replacement range is
        // 5..7 (length 7 minus word length 2). A trailing space gives an empty word and skips
        // local matching.
        val lastSplit = command.split(' ').last().lowercase(Locale.getDefault())

        if (lastSplit.isNotEmpty()) {
            val playersMatching = players.getList().mapNotNull { it.name }
                .filter { it.lowercase(Locale.getDefault()).startsWith(lastSplit) }
                .toTypedArray()

            if (playersMatching.isNotEmpty()) {
                onTabResponse(WrappedServerTabCompletePacket(playersMatching, command.length - lastSplit.length, command.length))
            }
        }

        // The server request is always sent, even after a local match.
        packetHandler?.sendTabCompletePacket(command)
    }

    override fun respawn() {
        packetHandler?.respawn()
    }

    fun disconnect(packet: RequestDisconnect) {
        disconnect()
    }

    override fun disconnect(reason: String?) {
        env.log(LOG_TAG, "Requested disconnect")

        // Both flags are set before the session closes, so disconnected() reports instead of
        // reconnecting and any pending reconnect is skipped.
        manualDisconnect = true
        // Set forceDisconnect before auto-reconnect task
        forceDisconnect = true

        // Close the session off the caller's thread, giving up after 15 s.
        viewModelScope.launch(Dispatchers.IO) {
            withTimeout(15_000L) {
                disconnectAction(this@MinecraftClient, reason)
            }
        }
    }

    override fun sendMessage(s: String) {
        packetHandler?.sendMessage(s)
    }

    // Collision boxes of the non-air blocks around queryBB, starting one
    // block below it, scanned y, then z, then x.
    fun getSurroundingBlocks(queryBB: BoundingBox): List<BoundingBox> {
        // Blocks in unloaded chunks count as empty. Each collision box is copied before being
        // moved to its block's coordinates, so the handler's shared boxes stay unchanged.
        val bbs = ArrayList<BoundingBox>()
        // Example: minY 64.0 and maxY 65.8 scan y 63..65.
        for (y in floor(queryBB.minY).toInt() - 1..floor(queryBB.maxY).toInt()) {
            for (z in floor(queryBB.minZ).toInt()..floor(queryBB.maxZ).toInt()) {
                for (x in floor(queryBB.minX).toInt()..floor(queryBB.maxX).toInt()) {
                    val block = getAbsoluteBlock(x, y, z)
                    if (block == null || block.blockId == AIR) {
                        continue
                    }

                    // Only valid while a packet handler exists.
                    val collisions = packetHandler!!.getCollisionBox(block.collisionBoxId)
                    collisions.forEach { bb -> bbs.add(bb.copy().offset(x, y, z)) }
                }
            }
        }
        return bbs
    }

    /**
     * Fluid flow comes from the shared physics queries, which read this client's chunks through
     * the adapter.
     */
    fun getFlow(blockAndPos: BlockAndPos): Vec3D {
        val p = blockAndPos.position
        return PhysicsWorldQueries.fluidFlow(
            MinecraftClientWorldAdapter(this),
            BlockPos(p.x, p.y, p.z)
        )
    }

    fun getWaterInBB(queryBB: BoundingBox): List<BlockAndPos> {
        val waterBlocks = ArrayList<BlockAndPos>()
        // Unlike getSurroundingBlocks, no extra layer below the box is scanned.
        for (y in floor(queryBB.minY).toInt()..floor(queryBB.maxY).toInt()) {
            for (z in floor(queryBB.minZ).toInt()..floor(queryBB.maxZ).toInt()) {
                for (x in floor(queryBB.minX).toInt()..floor(queryBB.maxX).toInt()) {
                    val block = getAbsoluteBlock(x, y, z)
                    // Counts water, flowing water and waterLike blocks; lava does not count here.
                    if (block == null || (block.blockId != WATER && block.blockId != FLOWING_WATER && !waterLike.contains(block.blockId))) {
                        continue
                    }

                    // Example: at y 64 with meta 0 the level is 64 + 1 - 1/9 ≈ 64.889, and a box
                    // with maxY 64.2 has ceil 65, so the block is included.
                    val waterLevel = y + 1 - getLiquidHeightPcent(block)
                    if (kotlin.math.ceil(queryBB.maxY) >= waterLevel) {
                        waterBlocks.add(BlockAndPos(block, BlockPosition(x, y, z)))
                    }
                }
            }
        }

        return waterBlocks
    }

    /**
     * Returns on the first match; blocks in unloaded chunks are skipped.
     */
    fun isMaterialInBB(queryBB: BoundingBox, blockId: Int): Boolean {
        for (y in floor(queryBB.minY).toInt()..floor(queryBB.maxY).toInt()) {
            for (z in floor(queryBB.minZ).toInt()..floor(queryBB.maxZ).toInt()) {
                for (x in floor(queryBB.minX).toInt()..floor(queryBB.maxX).toInt()) {
                    val block = getAbsoluteBlock(x, y, z) ?: continue
                    if (block.blockId == blockId) return true
                }
            }
        }
        return false
    }

    fun getLiquidHeightPcent(block: Block): Double {
        // Example: meta 3 gives (3+1)/9 ≈ 0.444; waterLike blocks and meta 8 or more give 1/9; a
        // non-liquid gives 0.
        return (getRenderedDepth(block) + 1) / 9.0
    }

    /**
     * Gives -1 for anything other than water, lava and waterLike blocks.
     */
    fun getRenderedDepth(block: Block): Int {
        if (waterLike.contains(block.blockId)) {
            return 0
        }

        if (block.blockId != WATER && block.blockId != FLOWING_WATER && block.blockId != LAVA && block.blockId != FLOWING_LAVA) {
            return -1
        }

        val meta = block.metadata
        // Meta 8 or more counts as depth 0, the same as meta 0.
        return if (meta >= 8) 0 else meta
    }

    /**
     * This function returns if the player is in the water. But it also update the player
     * with the water current.
     */
    fun isInWaterApplyCurrent(bb: BoundingBox): Boolean {
        val waterBlocks = getWaterInBB(bb)
        val isInWater = waterBlocks.isNotEmpty()

        if (isInWater) {
            val acceleration = Vec3D(0.0, 0.0, 0.0)
            // The flows of all water blocks are summed, and only the direction of the sum is used.
            for (block in waterBlocks) {
                val flow = getFlow(block)
                acceleration.add(flow)
            }

            // Example: two flows of (1,0,0) sum to (2,0,0) with length 2, which adds 0.014 to
            // speed.x; opposite flows cancel to length 0 and leave speed unchanged.
            val len = acceleration.norm()
            if (len > 0.0) {
                physicsManager?.player?.withLock {
                    speed.x += acceleration.x / len * 0.014
                    speed.y += acceleration.y / len * 0.014
                    speed.z += acceleration.z / len * 0.014
                }
            }
        }

        return isInWater
    }

    fun doesNotCollide(bb: BoundingBox): Boolean {
        // Free only when no solid box intersects bb and no water is inside it.
        return getSurroundingBlocks(bb).none { x -> bb.intersects(x) } && getWaterInBB(bb).isEmpty()
    }

    // Keeps the client looking active: every [delay] ms, walks +x for a
    // second, then -x for a second. Runs on the session scope, so it stops
    // when the session is cleared.
    fun startRecurrentDelayedMove(delay: Long = 117000): Job {
        return mcSessionScope.launch {
            // The connection is checked only at the top of each cycle. With the default 117 000
            // ms, one cycle takes about 119 s, and autoMoveDx takes effect only through
            // applyHeldInputs while no movement key is held.
            while (isConnected()) {
                delay(delay)

                // +x for ~1 s
                autoMoveDx = 1
                delay(1000)

                // -x for ~1 s, back to where it started
                autoMoveDx = -1
                delay(1000)

                // stop
                autoMoveDx = 0
            }
        }
    }

    internal fun shouldAnnounceJoin(): Boolean {
        // Both must hold: the preference is on, and this client has not sent the message yet.
        return preferences.isSendJoinedWithChatCraftMessage && !joinedMessageSent
    }

    internal fun markJoinAnnounced() {
        joinedMessageSent = true
        preferences.onJoinedMessageSent()
    }

    fun startDelayedSendCommands(): Job {
        return mcSessionScope.launch {
            val commands = mutableListOf<String>()

            // On offline-mode servers, log in with the account's password
            // before any other command.
            val handler = packetHandler
            // Only when the handler reports offline mode and a password was supplied.
            if (handler != null && !handler.isOnlineMode() && crackedPassword != null) {
                commands.add("/login $crackedPassword")
            }

            // Join message and /spawn, each only if enabled.
            var joinIndex = -1
            if (shouldAnnounceJoin()) {
                commands.add(MinecraftClient.JOINED_WITH_CHATCRAFT_MESSAGE)
                joinIndex = commands.lastIndex
            }
            if (preferences.isAutoTpInSafePlaceActivated) {
                commands.add("/spawn")
            }
            // The commands go out in this order: login, join message, /spawn, then the configured
            // login commands.
            commands.addAll(preferences.loginCommands)

            for ((index, cmd) in commands.withIndex()) {
                // Each command waits commandsDelay seconds first. Example: with 2 s and three
                // commands, they are sent at about 2, 4 and 6 s.
                delay(preferences.commandsDelay * 1000L)
                sendMessage(cmd)
                if (index == joinIndex) {
                    // Record that the join message was sent so it is not
                    // sent again — see shouldAnnounceJoin().
                    markJoinAnnounced()
                }
            }

            // Delays are converted from seconds, and the recurrent loop then runs in this same
            // coroutine.
            startRecurrentCommands(preferences.recurrentCommands, preferences.commandsDelay * 1000L, preferences.recurrentCommandsDelay * 1000L)
        }
    }

    private suspend fun startRecurrentCommands(commands: Array<String>, delayBetweenCommands: Long, delayBetweenRecurrent: Long) {
        // The connection is checked once per round; an empty array only waits
        // delayBetweenRecurrent between checks.
        while (isConnected()) {
            for (cmd in commands) {
                delay(delayBetweenCommands)
                sendMessage(cmd)
            }

            delay(delayBetweenRecurrent)
        }
    }

    // Interacts with the item every [delay] ms while connected, until
    // cancelRecurrentClick or a start with another delay for the same slot.
    // Does nothing if the slot already runs with this delay.
    override fun startRecurrentClick(item: InventoryItem, action: ItemAction, delay: Long): Job {
        // Runs on itemContext, so reads and writes of recurrentItemClicks never overlap.
        return mcSessionScope.launch(itemContext) {
            val slot = item.slot
            // Writing the new delay makes an older loop for the same slot see a mismatch and stop.
            // Example: slot 36 runs at 500 ms; a start at 1000 ms replaces it, and the 500 ms loop
            // breaks at its next check.
            if (recurrentItemClicks[slot] == delay) return@launch
            recurrentItemClicks[slot] = delay
            while (isConnected()) {
                if (recurrentItemClicks[slot] != delay) break
                delay(delay)
                // Checked again after the wait, so a cancel or replacement during the wait
                // prevents one more click.
                if (recurrentItemClicks[slot] != delay) break
                inventoryItemInteraction(item, action)
            }
        }
    }

    /**
     * The running loop sees the removal at its next check and stops before clicking again.
     */
    override fun cancelRecurrentClick(slot: Int): Job {
        return mcSessionScope.launch(itemContext) {
            recurrentItemClicks.remove(slot)
        }
    }

    fun getAbsoluteBlock(vec3: Vec3I) = getAbsoluteBlock(vec3.x, vec3.y, vec3.z)

    fun getAbsoluteBlock(x: Int, y: Int, z: Int): Block? {
        // Example: x = -1 gives chunkX floor(-0.0625) = -1 and deltaX -1 + 16 = 15; x = 17 gives
        // chunkX 1 and deltaX 1.
        val chunkX: Int = floor(x / 16f).toInt()
        val chunkZ: Int = floor(z / 16f).toInt()

        val deltaX = x - (chunkX * 16)
        val deltaZ = z - (chunkZ * 16)

        // An unloaded chunk gives null; a failing lookup is recorded with its coordinates and also
        // gives null.
        return try {
            loadedChunks[ProtocolUtils.chunkCoordToLong(chunkX, chunkZ)]?.getBlock(deltaX, y, deltaZ)
        } catch (ex: Exception) {
            val chunkException = ChunkException(chunkX, chunkZ, x, y, z, deltaX, deltaZ, ex)
            chunkException.printStackTrace()
            env.recordException(chunkException)
            null
        }
    }

    override fun packetReceived(event: PacketReceivedEvent) {
        // Packets that arrive before the handler exists, or after clear, are dropped.
        packetHandler?.handle(event)
    }

    override fun disconnected(event: DisconnectedEvent) {
        // Physics stops first, on every disconnect, whether or not a reconnect follows.
        physicsManager?.stopPhysics()

        env.log(LOG_TAG, "Disconnect by the game ${event.reason} ${event.cause != null} $forceDisconnect")

        // A cause is recorded together with the account's premium flag and uuid as crash keys.
        event.cause?.let {
            env.setCrashKey("isPremium", userInfo.isPremium.toString())
            env.setCrashKey("uuid", userInfo.uuid ?: "")
            env.recordException(it)
        }

        // Unless a disconnect was requested, autoReconnect reconnects and uses the server's reason
        // for the dialog.
        if (!forceDisconnect && preferences.autoReconnect) {
            reconnect { event.reason }

            env.log(LOG_TAG, "Trying to reconnect the session!")
        } else {
            // Out of memory is detected on the cause or on the cause's own cause.
            val isOutOfMemory = event.cause is OutOfMemoryError || event.cause?.cause is OutOfMemoryError

            val text = event.reason?.let { chatColors.buildCleanedMessage(it) }

            // Counted as a premium requirement only when there is a cause and the cleaned text
            // matches. That means a "Login failed: " prefix other than the
            // authentication-service-unavailable one, or either of the two phrases, compared
            // case-insensitively.
            if (event.cause != null && text != null && (
                (text.startsWith("Login failed: ") && !text.startsWith("Login failed: Authentication service unavailable."))
                || text.contains("you need a minecraft premium", ignoreCase = true)
                || text.contains("without profile and access token", ignoreCase = true))
            ) {
                onDisconnection({ event.reason }, PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM, false, isOutOfMemory)
            } else {
                // Two exact server texts about a required client mod loader: the server info is
                // saved, and the event carries showForge true.
                if (text != null && (
                    text == "This server has mods that require FML/Forge to be installed on the client. Contact your server admin for more details."
                    || text == "This server requires FML/Forge to be installed. Contact your server admin for more details.")
                ) {
                    try {
                        listeners.forEach { it.onSaveServerInfo(serverInfo) }

                        onDisconnection({ Component.text("Please try reconnecting now.") }, PremiumError.PREMIUM_ERROR_NONE, true, isOutOfMemory)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // If saving throws IOException, the disconnection carries the
                        // FORGE_SERVER_REQUIRED text instead.
                        onDisconnection({ Component.text(env.text(ClientText.FORGE_SERVER_REQUIRED)) }, outOfMemoryError = isOutOfMemory)
                    }
                } else {
                    // Any other reason is shown as sent, or the DISCONNECTED text when there is
                    // none.
                    onDisconnection({ event.reason ?: Component.text(env.text(ClientText.DISCONNECTED)) }, outOfMemoryError = isOutOfMemory)
                    if (event.cause != null) {
                        event.cause.printStackTrace()
                        env.recordException(event.cause)
                    }
                }
            }
        }
    }

    /**
     * @param ultraWarm ultra-warm flag reported by the server, if any;
     * null falls back to the dimension id — see [isUltraWarm].
     */
    fun onSuccessfulJoin(entityId: Int, dimension: Int, ultraWarm: Boolean? = null) {
        // Runs on every join: it leaves the configuration phase and stores the entity id,
        // dimension and ultra-warm flag before any physics work.
        inConfigurationPhase = false
        playerEntityId = entityId
        currentDimension = dimension
        ultraWarmDimension = isUltraWarm(dimension, ultraWarm)

        // Only the first join of a session creates and starts the physics
        // manager; later joins re-seed the existing one.
        if (!alreadyJoined) {
            alreadyJoined = true
            // The manager is fully set up and started before it is published to physicsManager.
            val localPhysicsManager = createPhysicsManager()
            localPhysicsManager.handleLoginPacket(entityId)
            localPhysicsManager.startPhysics()

            physicsManager = localPhysicsManager

            // The background loops start only on the first join, on mcSessionScope, so clear ends
            // them.
            if (preferences.antiBotKick) startRecurrentDelayedMove()

            startDelayedSendCommands()

            listeners.forEach { it.onConnectionDialog(ConnectionDialogState.None) }

            listeners.forEach { it.onSuccessfulJoin() }
        } else {
            // Later joins only re-seed the existing physics manager.
            physicsManager?.handleRespawn()
        }
    }

    fun onTabResponse(response: WrappedServerTabCompletePacket) {
        listeners.forEach { it.onTabResponse(response) }
    }

    fun onServerPlayerListEntry(
        packet: WrappedServerPlayerListEntryPacket
    ) {
        // Each listed action is applied to every entry in turn, and listeners get the whole list
        // after each action.
        packet.actions.forEach { actions ->
            when (actions) {
                WrappedServerPlayerListEntryPacket.ADD -> {//ADD PLAYER
                    packet.entries.forEach { player ->
                        if (player.name != null || player.displayName != null) {
                            // The display name wins over the plain name; an entry whose coloured
                            // name comes out empty is not added.
                            val displayNameColor = if (player.displayName != null) chatColors.colorMessage(player.displayName) else player.name?.let { n -> chatColors.colorString(n) }
                            if (displayNameColor != null && displayNameColor.isNotEmpty()) {
                                players.put(Player(displayNameColor, player.name, player.id, player.skinUrl, player.publicKey))
                            }
                        }
                    }
                    listeners.forEach { it.onPlayerListUpdated(players.toArray()) }
                }
                WrappedServerPlayerListEntryPacket.UPDATE_DISPLAY_NAME -> {//UPDATE DISPLAY NAME
                    packet.entries.forEach { player ->
                        val displayNameColor = if (player.displayName != null) chatColors.colorMessage(player.displayName) else player.name?.let { n -> chatColors.colorString(n) }

                        // Only players already in the list are updated; unknown ones are ignored.
                        if (displayNameColor != null && displayNameColor.isNotEmpty()) {
                            // Entries are found by the id string when there is one, and by name otherwise.
                            (player.id?.toString() ?: player.name)?.let { key ->
                                players.get(key)?.let {
                                    players.put(it.copy(displayNameColor))
                                }
                            }
                        }
                    }

                    listeners.forEach { it.onPlayerListUpdated(players.toArray()) }
                }
                WrappedServerPlayerListEntryPacket.REMOVE -> {//REMOVE PLAYER
                    // Removal uses the same id-or-name key as updates.
                    packet.entries.forEach {
                        (it.id?.toString() ?: it.name)?.let { key -> players.remove(key) }
                    }
                    listeners.forEach { it.onPlayerListUpdated(players.toArray()) }
                }
            }
        }
    }

    /**
     * Launched on viewModelScope and returns its Job: listeners are called first, then the
     * keywords are checked, then the message is logged.
     */
    fun onMessagePacket(message: Component) = viewModelScope.launch {
        listeners.forEach { it.onMessageReceived(message) }

        // Keywords are matched by plain, case-sensitive substring search on this cleaned text.
        val messageCleaned = chatColors.buildCleanedMessage(message)

        // Notify disconnection listeners of the first configured notification
        // keyword found in the cleaned message.
        preferences.notificationKeywords
            .firstOrNull { messageCleaned.contains(it) }
            ?.let { keyword ->
                disconnectionListeners.forEach { it.onKeywordMatch(this@MinecraftClient, keyword, messageCleaned) }
            }

        // Logged under mChatId, the chat set during connect.
        env.chatLog.addChat(ChatMessage(0, mChatId, message, chatColors.buildCleanedMessage(message)))
    }

    fun onOpenWindowPacket(packet: WrappedServerOpenWindowPacket) {
        // An UNUSED window type is answered by closing it on the server, and openWindow is left as
        // it was.
        if (packet.type == WrappedWindowType.UNUSED) {
            closeWindow(packet.windowId)
        } else {
            // A different non-zero window empties windowInventory first, so the previous window's
            // items are not shown; window 0, or the same id again, keeps it.
            if (packet.windowId != 0) {
                if (openWindow?.windowId != packet.windowId) {
                    windowInventory.clear()
                    listeners.forEach { l -> l.onWindowInventoryChanged(arrayOf()) }
                }
            }

            openWindow = packet
        }
    }

    fun onCloseWindowPacket(packet: WrappedServerCloseWindowPacket) {
        // Clears the window whichever id the packet names.
        openWindow = null
        windowInventory.clear()
        listeners.forEach { l -> l.onWindowInventoryChanged(arrayOf()) }
        listeners.forEach { l -> l.onCloseWindow(packet) }
    }

    fun onWrappedSyncEntityPosition(packet: WrappedSyncEntityPosition) {
        val entityId = packet.entityId
        // Syncs for other entities, or any sync before the first join, are ignored.
        if (playerEntityId != null && entityId == playerEntityId) {
            physicsManager?.player?.withLock {
                position = Vec3D(packet.position.x, packet.position.y, packet.position.z)
            }
        }
    }

    fun onWindowItemsPacket(packet: WrappedServerWindowItemsPacket) {
        val inv: Inventory
        val notifyListeners: () -> Unit

        // The player inventory for window 0, the window inventory only for the open window;
        // packets for any other window are ignored.
        if (packet.windowId == 0) {
            inv = playerInventory
            notifyListeners = { listeners.forEach { l -> l.onPlayerInventoryChanged(playerInventoryArray) } }
        } else if (openWindow?.windowId == packet.windowId) {
            inv = windowInventory
            notifyListeners = { listeners.forEach { l -> l.onWindowInventoryChanged(windowInventoryArray) } }
        } else {
            return
        }

        // Applied on itemContext, one inventory update at a time.
        mcSessionScope.launch(itemContext) {
            windowItemsPacketAction(packet, notifyListeners, this@MinecraftClient, inv)
        }
    }

    fun onSetSlotPacket(packet: WrappedServerSetSlotPacket) {
        val inv: Inventory
        val notifyListeners: () -> Unit
        when {
            packet.windowId == 0 -> {
                inv = playerInventory
                notifyListeners = { listeners.forEach { l -> l.onPlayerInventoryChanged(playerInventoryArray) } }
            }
            openWindow?.windowId == packet.windowId -> {
                inv = windowInventory
                notifyListeners = { listeners.forEach { l -> l.onWindowInventoryChanged(windowInventoryArray) } }
            }
            else -> return
        }
        mcSessionScope.launch(itemContext) {
            setSlotPacketAction(packet, inv, notifyListeners, this@MinecraftClient)
        }
    }

    fun onChangeHeldItemPacket(packet: WrappedServerPlayerChangeHeldItemPacket) {
        heldItem = packet
    }

    fun onChunkDataChanged() {
        // Listeners get the live chunk map, then the tiles are rebuilt if the map is shown.
        listeners.forEach { it.onChunkDataChanged(loadedChunks) }
        onMapTiles()
    }

    override fun setMapVisible(visible: Boolean) {
        // Showing the map sends tiles at once; hiding it stops later rebuilds.
        mapVisible = visible
        onMapTiles()
    }

    /**
     * While the map is shown, hands the listeners the loaded chunks as 16 x 16 opaque ARGB column
     * colours (index x + z * 16, 0 where a column has none).
     */
    private fun onMapTiles() {
        // Every call rebuilds one tile for each loaded chunk.
        if (!mapVisible) return
        // Example: index 37 is column x 5, z 2; colour (255, 0, 0) becomes 0xFFFF0000, with alpha
        // forced to full.
        val tiles = loadedChunks.mapValues { (_, chunk) ->
            IntArray(256) { i ->
                ChunkColors.columnColor(chunk, i % 16, i / 16)
                    ?.let { -0x1000000 or (it.r.toInt() shl 16) or (it.g.toInt() shl 8) or it.b.toInt() } ?: 0
            }
        }
        // Tiles are sent together with the chunk the player is in, which is the map's centre.
        val (x, z) = playerChunk
        listeners.forEach { it.onMapTiles(x, z, tiles) }
    }

    fun onRespawnPacket(packet: WrappedServerRespawnPacket) {
        listeners.forEach { it.onRespawnPacket(packet) }
        // Marks the player alive, so pending auto-respawn attempts stop.
        isAlive = true

        ultraWarmDimension = isUltraWarm(packet.dimension, packet.ultraWarm)

        // The physics player is re-seeded before any chunks are dropped.
        physicsManager?.handleRespawn()

        // A new dimension drops the loaded chunks.
        if (currentDimension == null || packet.dimension != currentDimension) {
            // The first respawn with no known dimension also clears the chunks.
            currentDimension = packet.dimension
            loadedChunks.clear()
            onChunkDataChanged()
        }
    }

    fun onChunkDataPacket(packet: WrappedChunkDataPacket) {
        val chunk = packet.chunk
        // Replaces any chunk already stored at these coordinates.
        loadedChunks[ProtocolUtils.chunkCoordToLong(packet.chunkX, packet.chunkZ)] = chunk

        onChunkDataChanged()
    }

    fun onUnloadChunk(x: Int, z: Int) {
        loadedChunks.remove(ProtocolUtils.chunkCoordToLong(x, z))
        onChunkDataChanged()
    }

    fun updateCoords(coord: Position) {
        listeners.forEach { it.onPositionChanged(coord) }
        // Entering another chunk moves the map's centre.
        val chunk = Pair(ProtocolUtils.getPlayerChunkPosition(floor(coord.x).toInt()),
            ProtocolUtils.getPlayerChunkPosition(floor(coord.z).toInt()))
        // Tiles are rebuilt only when the chunk pair changes, not on every move.
        if (chunk != playerChunk) {
            playerChunk = chunk
            onMapTiles()
        }
    }

    fun onServerPlayerPositionRotation(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        relatives: List<WrappedPositionElement>,
        teleportId: Int? = null,
        deltaMovement: Vec3D? = null
    ) {
        // The physics manager applies the packet, including its relative elements; physics
        // restarts once a player exists.
        physicsManager?.handlePlayerPositionPacket(x, y, z, yaw, pitch, relatives, teleportId, deltaMovement)
        physicsManager?.let { pm ->
            if (pm.player != null) {
                pm.startPhysics()
            }
        }

        val p = physicsManager?.player
        // Listeners get the resulting position, read under the player's read lock, or the raw
        // packet values when there is no physics player.
        val coords: Position = p?.withReadLock {
            Position(this.position.x, this.position.y, this.position.z, this.yaw, this.pitch)
        } ?: Position(x, y, z, yaw, pitch)

        updateCoords(coords)
    }

    fun onServerPlayerPositionRotation(yaw: Float, pitch: Float, isRelativeYaw: Boolean, isRelativePitch: Boolean) {
        physicsManager?.handlePlayerRotationPacket(yaw, pitch, isRelativeYaw.getInt(), isRelativePitch.getInt())
        physicsManager?.let { pm ->
            if (pm.player != null) {
                pm.startPhysics()
            }
        }

        // Without a physics player, the position and angles fall back to 0.
        val coords = Position(
            physicsManager?.player?.position?.x ?: 0.0,
            physicsManager?.player?.position?.y ?: 0.0,
            physicsManager?.player?.position?.z ?: 0.0,
            physicsManager?.player?.yaw ?: 0f,
            physicsManager?.player?.pitch ?: 0f
        )
        updateCoords(coords)
    }

    private fun updateChunkBlock(record: WrappedBlockChangeRecord) {
        val (x, y, z, id) = record

        // Same chunk split as getAbsoluteBlock, so negative coordinates land in the right chunk.
        val chunkX: Int = floor(x / 16f).toInt()
        val chunkZ: Int = floor(z / 16f).toInt()

        // Out-of-range coordinates skip both the change and the listener call.
        try {
            loadedChunks[ProtocolUtils.chunkCoordToLong(chunkX, chunkZ)]?.setBlock(x - (chunkX * 16), y, z - (chunkZ * 16), id)
        } catch (e: IndexOutOfBoundsException) {
            return
        }

        listeners.forEach { it.onBlockChanged(record.x, record.y, record.z) }
    }

    fun onServerBlockChangePacket(record: WrappedBlockChangeRecord) {
        updateChunkBlock(record)
        // Tiles are rebuilt after each single change.
        onMapTiles()
    }

    fun onMapDataPacket(map: WrappedMapDataPacket) {
        // Each map byte becomes a colour through MaterialColor.
        val colors = map.data.map { x -> MaterialColor.getColor(x) }.toIntArray()

        mapData = MapItemData(map.id, map.columns, map.rows, colors)
    }

    fun onHealthUpdate(packet: WrappedServerPlayerHealthPacket) {
        // Detect the alive -> dead edge before updating isAlive, so
        // auto-respawn starts once per death rather than on every
        // zero-health packet.
        val justDied = packet.health <= 0.0f && isAlive
        if (packet.health <= 0f) {
            isAlive = false
        }

        // Assigned after isAlive is updated; the setter fires onHealthDecreased and the listener
        // updates.
        healthPacket = packet

        // The safety threshold wins over auto-respawn: when it triggers, no respawn starts.
        // Example: disconnectBelowHearts 3 gives a threshold of 6.0, so health 5.5 disconnects.
        if (isBelowDisconnectThreshold(packet.health)) {
            safetyDisconnect(packet.health)
        } else if (justDied && preferences.autoRespawn) {
            startAutoRespawn()
        }
    }

    /**
     * True when [health] (in half-hearts) is below the configured
     * disconnectBelowHearts threshold (`hearts * 2.0f`). Disabled when
     * the threshold is 0 or less.
     */
    internal fun isBelowDisconnectThreshold(health: Float): Boolean {
        // Example: 3 hearts gives true for health 5.9 and false for 6.0.
        val hearts = preferences.disconnectBelowHearts
        return hearts > 0 && health < hearts * 2.0f
    }

    private fun safetyDisconnect(health: Float) {
        // One-shot: later health packets must not disconnect again.
        if (safetyDisconnecting) return
        safetyDisconnecting = true
        // Log the reason to the chat before disconnecting.
        val hearts = preferences.disconnectBelowHearts
        // If the text lookup throws, the fixed English sentence is used.
        val reason = try {
            env.text(ClientText.AFK_LOW_HEALTH_DISCONNECT, hearts)
        } catch (e: Exception) {
            null
        } ?: "Disconnected: your health dropped below $hearts hearts."
        // Written to the chat log only when a chat entry exists, in a separate coroutine.
        chatEntry?.id?.let { chatId ->
            viewModelScope.launch {
                env.chatLog.addChat(ChatMessage(0, chatId, reason))
            }
        }
        // Disconnection listeners hear about it before the session closes.
        disconnectionListeners.forEach { it.onSafetyDisconnect(this, health) }
        // disconnect sets forceDisconnect, so this loss is never auto-reconnected.
        disconnect(reason)
    }

    /**
     * Tries to respawn up to 3 times: first after 1.5 s, then every 3 s.
     * Stops as soon as the player is alive again or the session is no
     * longer connected.
     */
    private fun startAutoRespawn(): Job {
        return mcSessionScope.launch {
            // Example: attempts at about 1.5, 4.5 and 7.5 s after death. isAlive turns true only
            // on a respawn packet, which ends the attempts.
            for (attempt in 0..2) {
                delay(if (attempt == 0) 1500L else 3000L)
                if (!isConnected() || isAlive) return@launch
                respawn()
            }
        }
    }

    fun onMultiBlockChangePacket(changes: List<WrappedBlockChangeRecord>) {
        changes.forEach { r ->
            updateChunkBlock(r)
        }
        // Tiles are rebuilt once, after all changes are applied.
        onMapTiles()
    }

    override fun addListener(listener: MinecraftClientListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: MinecraftClientListener) {
        listeners.remove(listener)
    }

    /**
     * Registers a listener for disconnections, health drops, keyword
     * matches and low-health safety disconnects.
     */
    fun addDisconnectionListener(listener: MinecraftDisconnectionListener) {
        disconnectionListeners.add(listener)
    }

    fun removeDisconnectionListener(listener: MinecraftDisconnectionListener) {
        disconnectionListeners.remove(listener)
    }

    fun sendPlayerPositionRotationPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        packetHandler?.sendPlayerPositionRotationPacket(
            x,
            y,
            z,
            yaw,
            pitch,
            onGround,
            horizontalCollision
        )
        // Listeners and the map centre follow the position that was sent, not one confirmed by the
        // server.
        updateCoords(Position(x, y, z, yaw, pitch))
    }

    fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int) {
        packetHandler?.sendClientTeleportConfirmPacket(x, y, z, yaw, pitch, teleportId)
        updateCoords(Position(x, y, z, yaw, pitch))
    }

    fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        packetHandler?.sendFlying(onGround, horizontalCollision)
    }

    fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        packetHandler?.sendPlayerRotationPacket(
            yaw,
            pitch,
            onGround,
            horizontalCollision
        )

        // The position comes from the physics player, or 0 without one.
        val x = physicsManager?.player?.position?.x ?: 0.0
        val y = physicsManager?.player?.position?.y ?: 0.0
        val z = physicsManager?.player?.position?.z ?: 0.0

        updateCoords(Position(x, y, z, yaw, pitch))
    }

    fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        packetHandler?.sendPlayerPositionPacket(x, y, z, onGround, horizontalCollision)

        // The angles come from the physics player, or 0 without one.
        val yaw = physicsManager?.player?.yaw ?: 0f
        val pitch = physicsManager?.player?.pitch ?: 0f

        updateCoords(Position(x, y, z, yaw, pitch))
    }

    /**
     * Null when there is no packet handler.
     */
    fun getCollisionBox(collisionBoxId: Int) = packetHandler?.getCollisionBox(collisionBoxId)
    fun sendClientTickEnd() {
        packetHandler?.sendClientTickEnd()
    }
    fun sendPongPacket(id: Int) {
        packetHandler?.sendPongPacket(id)
    }
    fun sendPlayerLoaded() {
        packetHandler?.sendPlayerLoaded()
    }
    fun sendPlayerInputPacket(
        forward: Boolean,
        backward: Boolean,
        left: Boolean,
        right: Boolean,
        jump: Boolean,
        shift: Boolean,
        sprint: Boolean
    ) {
        packetHandler?.sendPlayerInputPacket(forward, backward, left, right, jump, shift, sprint)
    }

}
