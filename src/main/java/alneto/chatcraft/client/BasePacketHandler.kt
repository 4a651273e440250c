/*
 * The shared base of the per-version packet handlers: the subclass turns each received packet into
 * a version-independent wrapper, and dispatch routes that wrapper to the MinecraftClient, to its
 * physics manager or to one of this class's own send hooks. What the client does goes out through
 * abstract send hooks that every subclass implements, and through open hooks that send nothing
 * unless a subclass overrides them. State kept across packets is the signed-chat session (UUID and
 * index, reset on each join) and whether the server asked for encryption. The Forge "FML|HS"
 * handshake is answered here, on top of sendPluginMessage, so the subclasses only provide the
 * plugin-message packet itself.
 */
package alneto.chatcraft.client

import alneto.chatcraft.client.data.BoundingBox
import alneto.chatcraft.client.data.physics.ProtocolVersions
import alneto.chatcraft.client.packetWrappers.*
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import com.github.steveice10.mc.common.Mod
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.event.session.PacketReceivedEvent
import org.geysermc.mcprotocollib.network.io.NetOutput
import org.geysermc.mcprotocollib.network.io.stream.StreamNetInput
import org.geysermc.mcprotocollib.network.io.stream.StreamNetOutput
import org.geysermc.mcprotocollib.network.packet.Packet
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The base of the per-version packet handlers. A handler turns each received packet into a
 * version-independent wrapper (getPacketWrapper); handle hands the wrapper on to the client or its
 * physics, and the send* hooks build the version's packets for what the client does.
 */
abstract class BasePacketHandler(client: MinecraftClient, private val mods: List<Mod>, resources: RawResources) {
    /**
     * The getter is renamed on the JVM because the explicit getMc_client() below would otherwise
     * have the same JVM signature as the property's generated getter; the other two properties are
     * renamed for the same reason.
     */
    @get:JvmName("mcClientProp")
    val mc_client: MinecraftClient = client

    /** The chat session of signed chat (1.19.3+): set when the join starts one, null before. */
    @get:JvmName("chatSessionUUIDProp")
    var chatSessionUUID: UUID? = null

    /** The index of the next signed message in the chat session; 0 when the session starts. */
    @get:JvmName("chatSessionIndexProp")
    @set:JvmName("chatSessionIndexProp")
    var chatSessionIndex: Int = 0

    /**
     * Set only by dispatch on an encryption request and never cleared here, so once true it stays
     * true for this handler; isOnlineMode reports it.
     */
    private var encryptionRequested = false

    /**
     * These explicit accessors give Java callers the usual getX/setX names, which the JvmName
     * renames above leave free.
     */
    fun getMc_client(): MinecraftClient = mc_client
    fun getChatSessionUUID(): UUID? = chatSessionUUID
    fun getChatSessionIndex(): Int = chatSessionIndex
    fun setChatSessionIndex(index: Int) {
        chatSessionIndex = index
    }

    /**
     * A null result means this version's handler has no wrapper for the packet; handle then drops
     * it without dispatching.
     */
    abstract fun getPacketWrapper(packet: Packet): GenericWrappedPacket?
    abstract fun _sendMessage(message: String, component: Component?)
    abstract fun closeWindow(windowId: Int)
    abstract fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean)
    abstract fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int)
    abstract fun respawn()
    abstract fun sendTabCompletePacket(message: String)
    abstract fun sendClientSettingsPacket(viewDistance: Int)
    abstract fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?)
    abstract fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean)
    abstract fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean)
    abstract fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean)
    abstract fun sendPluginMessage(channel: String, data: ByteArray)
    abstract fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String)
    abstract fun setItemInHand(slot: Int)
    abstract fun useItem(item: WrappedItemStack)
    abstract fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean)
    abstract fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean)

    /** The collision shapes, indexed by Block.collisionBoxId; shape 0 is empty. */
    abstract fun getCollisions(): Array<Array<BoundingBox>>

    /**
     * A handler whose protocol has no such packet leaves these empty, so calling one on that
     * version sends nothing.
     */
    open fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {}
    open fun sendPongPacket(id: Int) {}
    open fun sendPreviewRequest(id: Int, message: String) {}
    open fun sendChatSessionPacket() {}
    open fun sendPlayerInputPacket(forward: Boolean, backward: Boolean, left: Boolean, right: Boolean, jump: Boolean, shift: Boolean, sprint: Boolean) {}
    open fun sendClientTickEnd() {}
    open fun sendPlayerLoaded() {}

    /**
     * If tcpClient is null, for example before a connection exists, the packet is dropped without
     * error.
     */
    fun send(packet: Packet) {
        mc_client.tcpClient?.send(packet)
    }

    /**
     * Plain chat from the client carries no component; the subclass decides how to encode the
     * string.
     */
    fun sendMessage(message: String) = _sendMessage(message, null)

    /** The shapes of one collision id; an unknown id has none. */
    fun getCollisionBox(id: Int): Array<BoundingBox> = getCollisions().getOrNull(id) ?: emptyArray()

    /** True once the server asked for encryption, that is, it authenticates accounts itself. */
    fun isOnlineMode(): Boolean = encryptionRequested

    /**
     * Any Exception from wrapping or dispatching is recorded through the environment and
     * swallowed, so one malformed or unexpected packet does not end the receive loop.
     */
    fun handle(event: PacketReceivedEvent) {
        try {
            getPacketWrapper(event.packet)?.let(::dispatch)
        } catch (e: Exception) {
            mc_client.env.recordException(e)
        }
    }

    /**
     * Wrapper types not listed in the when are ignored. The own check limits velocity, effect and
     * attribute updates to the player's entity id; other entities' updates are skipped.
     */
    private fun dispatch(p: GenericWrappedPacket) {
        val client = mc_client
        val physics = client.physicsManager
        val own = { entityId: Int -> entityId == client.playerEntityId }
        when (p) {
            is WrappedChunkDataPacket -> client.onChunkDataPacket(p)
            is WrappedMultiChunkDataPacket -> p.chunks.forEach(client::onChunkDataPacket)
            is WrappedUnloadChunkPacket -> client.onUnloadChunk(p.chunkX, p.chunkZ)
            is WrappedServerBlockChangePacket -> client.onServerBlockChangePacket(p.record)
            is WrappedServerMultiBlockChangePacket -> client.onMultiBlockChangePacket(p.changes)
            is WrappedServerJoinGamePacket -> {
                // Client settings go out right after the join is processed, carrying the preferred
                // view distance.
                client.onSuccessfulJoin(p.entityId, p.dimension, p.ultraWarm)
                sendClientSettingsPacket(client.preferences.viewDistance)
                // A chat session is started only when the account has certificates and the client
                // has a public key. A fresh random UUID and index 0 are set before
                // sendChatSessionPacket, so the hook and every later signed message see the new
                // session.
                if (client.userInfo.certificates != null && client.publicKey != null) {
                    chatSessionUUID = UUID.randomUUID()
                    chatSessionIndex = 0
                    sendChatSessionPacket()
                }
            }
            is WrappedServerRespawnPacket -> client.onRespawnPacket(p)
            is WrappedServerChatPacket -> client.onMessagePacket(p.message)
            is WrappedServerTabCompletePacket -> client.onTabResponse(p)
            is WrappedServerPlayerListEntryPacket -> client.onServerPlayerListEntry(p)
            is WrappedServerPlayerPositionRotationPacket ->
                client.onServerPlayerPositionRotation(p.x, p.y, p.z, p.yaw, p.pitch, p.relatives, p.teleportId, p.deltaMovement)
            is WrappedServerPlayerRotationPacket -> client.onServerPlayerPositionRotation(p.yaw, p.pitch, p.relativeYaw, p.relativePitch)
            is WrappedSyncEntityPosition -> client.onWrappedSyncEntityPosition(p)
            is WrappedServerOpenWindowPacket -> client.onOpenWindowPacket(p)
            is WrappedServerCloseWindowPacket -> client.onCloseWindowPacket(p)
            is WrappedServerWindowItemsPacket -> client.onWindowItemsPacket(p)
            is WrappedServerSetSlotPacket -> client.onSetSlotPacket(p)
            is WrappedServerPlayerChangeHeldItemPacket -> client.onChangeHeldItemPacket(p)
            is WrappedServerPlayerHealthPacket -> client.onHealthUpdate(p)
            is WrappedMapDataPacket -> client.onMapDataPacket(p)
            is WrappedEncryptionRequestPacket -> {
                // Both this handler's flag and the client's onlineMode are set, so isOnlineMode
                // and the client agree.
                encryptionRequested = true
                client.onlineMode = true
            }
            is WrappedResourcePacketSend -> sendResourcePackStatusLoaded(p, p.hash)
            is WrappedServerConfirmTransactionPacket ->
                if (!p.accepted) confirmTransactionPacket(p.actionId, p.windowId, true)
            is WrappedEntityVelocityPacket -> if (own(p.entityId)) client.updateVelocity(p.velocity)
            is WrappedEntityEffectPacket -> if (own(p.entityId)) physics?.handleEntityEffect(p.effectName, p.amplifier, p.durationTicks)
            is WrappedRemoveEntityEffectPacket -> if (own(p.entityId)) physics?.handleRemoveEntityEffect(p.effectName)
            is WrappedUpdateAttributesPacket -> if (own(p.entityId)) p.attributes.forEach { a ->
                physics?.handleAttribute(a.name, a.base, a.modifiers.map { it.amount to it.operation })
            }
            is WrappedExplosionKnockbackPacket -> physics?.handleExplosionKnockback(p.x, p.y, p.z)
            is WrappedServerPingPacket -> if (physics?.queuePongIfNeeded(p.id) != true) sendPongPacket(p.id)
            is WrappedTickingStatePacket -> physics?.handleTickingStatePacket(p.tickRate, p.isFrozen)
            is WrappedServerPluginMessagePacket -> if (p.channel == "FML|HS") answerForgeHandshake(p.data)
            // The profile answers the login; from 1.20.2 the configuration phase follows.
            is WrappedClientboundGameProfilePacket -> {
                // The UUID from the login's game profile replaces whatever client.uuid held
                // before.
                client.uuid = p.uuid
                if (client.versionCode >= ProtocolVersions.V1_20_2) client.inConfigurationPhase = true
            }
        }
    }

    /**
     * Forge's handshake (up to 1.12.2, on "FML|HS" after the login): answers each server message as a Forge
     * client with [mods]. A message starts with its discriminator; the client's acks carry its next phase
     * (2 WAITINGSERVERDATA, 3 WAITINGSERVERCOMPLETE, 4 PENDINGCOMPLETE, 5 COMPLETE).
     */
    private fun answerForgeHandshake(data: ByteArray) {
        // The payload is read as a stream: its first unsigned byte is the Forge message
        // discriminator, and the rest depends on it.
        val input = StreamNetInput(data.inputStream())
        // An ack is discriminator 0xFF followed by a single phase byte; ack(4) sends the bytes
        // 0xFF 0x04.
        fun ack(phase: Int) = sendForge(0xFF) { writeByte(phase) }
        when (input.readUnsignedByte()) {
            // ServerHello: the FML protocol version (from 2 a dimension int follows).
            0 -> {
                // The server's FML protocol version is echoed back in the client hello; any
                // dimension int after it is left unread, because only the version is needed.
                val fmlProtocol = input.readUnsignedByte()
                // The channel names are joined with NUL separators into one REGISTER payload,
                // giving "FML|HS", NUL, "FML", NUL and so on up to "FORGE".
                sendPluginMessage("REGISTER", listOf("FML|HS", "FML", "FML|MP", "FML", "FORGE").joinToString("\u0000").toByteArray())
                sendForge(1) { writeByte(fmlProtocol) }
                // The mod list is a VarInt count followed by a name and a version string for each
                // mod; with no mods only the count 0 is sent.
                sendForge(2) {
                    writeVarInt(mods.size)
                    mods.forEach { writeString(it.name); writeString(it.version) }
                }
            }
            // Receiving the server's ModList moves the client to WAITINGSERVERDATA.
            2 -> ack(2) // the server's ModList
            // The boolean says whether more registry data follows; the client acks only on the
            // last one (false), so earlier RegistryData messages get no answer.
            3 -> if (!input.readBoolean()) ack(3) // the last RegistryData
            // The server's HandshakeAck: WAITINGCACK or COMPLETE.
            0xFF -> when (input.readUnsignedByte()) {
                // Server phase 2 (WAITINGCACK) is answered with 4 and server phase 3 (COMPLETE)
                // with 5; other phases and unknown discriminators get no reply.
                2 -> ack(4)
                3 -> ack(5)
            }
        }
    }

    /**
     * The discriminator is written before body runs, so every message starts with it. sendForge(1)
     * { writeByte(2) } sends the payload 0x01 0x02 on "FML|HS".
     */
    private fun sendForge(discriminator: Int, body: NetOutput.() -> Unit) {
        val bytes = ByteArrayOutputStream()
        StreamNetOutput(bytes).apply { writeByte(discriminator) }.body()
        sendPluginMessage("FML|HS", bytes.toByteArray())
    }

    companion object {
        @JvmField
        val NIL_UUID = UUID(0L, 0L)
    }
}
