/*
 * Translates between the client's generic packet model and one Minecraft protocol version. The
 * send methods build serverbound packets from client actions. getPacketWrapper turns each
 * clientbound packet into a wrapped packet, or returns null when the packet only updates handler
 * state. The registry data packets fill the chat-type and dimension tables that later login,
 * respawn, chat and chunk packets look up, so those tables must be filled first. Incoming signed
 * chat fills lastSeenMessagesList and _sendMessage drains it, both under the handler's own lock.
 * stateId and sequence are taken from or advanced by packets and then echoed in later inventory
 * and item actions.
 */
package alneto.chatcraft.client.protocolHandlers

import alneto.chatcraft.client.data.BoundingBox
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.google.common.primitives.Ints
import com.google.common.primitives.Longs
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.EnumSet
import java.util.HashMap
import java.util.UUID

import kotlin.Pair
import kotlin.math.max
import kotlin.random.Random
import kotlin.text.Charsets

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.LastSeenMessagesListWithInvalidation
import alneto.chatcraft.client.data.SignatureCache
import alneto.chatcraft.client.data.MinecraftDimension
import alneto.chatcraft.client.data.PlayerInfo
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.packetWrappers.Entry
import alneto.chatcraft.client.packetWrappers.GenericWrappedPacket
import alneto.chatcraft.client.packetWrappers.WrappedAttribute
import alneto.chatcraft.client.packetWrappers.WrappedAttributeModifier
import alneto.chatcraft.client.packetWrappers.WrappedBlockChangeRecord
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedClientboundGameProfilePacket
import alneto.chatcraft.client.packetWrappers.WrappedEncryptionRequestPacket
import alneto.chatcraft.client.packetWrappers.WrappedEntityEffectPacket
import alneto.chatcraft.client.packetWrappers.WrappedEntityVelocityPacket
import alneto.chatcraft.client.packetWrappers.WrappedExplosionKnockbackPacket
import alneto.chatcraft.client.packetWrappers.WrappedMapDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedRemoveEntityEffectPacket
import alneto.chatcraft.client.packetWrappers.WrappedResourcePacketSend
import alneto.chatcraft.client.packetWrappers.WrappedServerBlockChangePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerChatPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerJoinGamePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerMultiBlockChangePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPingPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerListEntryPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerPositionRotationPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPluginMessagePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerSetSlotPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.client.packetWrappers.WrappedSyncEntityPosition
import alneto.chatcraft.client.packetWrappers.WrappedTickingStatePacket
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style

import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v1_21_7.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_7.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Reads the block, collision-shape and item tables from the bundled resources once, when the
 * handler is built. Every lookup after that indexes these arrays by the protocol ids that arrive
 * in packets.
 */
class PacketHandler_v1_21_7(client: MinecraftClient, mods: List<Mod>,resources: RawResources): BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_21_7"

    /**
     * Id for each command-suggestion request. It starts at 1 and goes up by one per slash message
     * sent through sendTabCompletePacket.
     */
    private var tabRequests = 1
    /**
     * Indexed by block state id in ChunkWrapper_v1_19.getBlock, which checks the bounds before
     * indexing.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_7"))
    /**
     * Returns the shape table read at construction.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_7"))
    /**
     * Indexed by the protocol item id. Each entry is a pair whose first and second values become
     * the wrapped item's id and originalId in createWrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_7"))

    /**
     * Holds up to 20 signatures of received signed chat messages; the 20 matches the BitSet(20)
     * built in _sendMessage. Its pending counter counts messages not yet acknowledged to the
     * server. Both the incoming-chat branch and _sendMessage change it only while holding the
     * handler's lock.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Resolves last-seen entries that the server gives only by index to the full signature bytes,
     * for both incoming validation and the push in the player-chat branch.
     */
    private val signatureCache = SignatureCache()

    /**
     * Sent with use-item and drop-item actions and incremented after each, so each such action
     * carries a new number.
     */
    var sequence = 0
    /**
     * Null until the first commands packet arrives. While it is null, _sendMessage drops every
     * message that starts with '/'.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * The latest state id from a container content or slot packet. windowClick and windowDropItem
     * send it back.
     */
    var stateId = 0
    /**
     * The number of 16-block sections in a chunk column of the current dimension, set by
     * updateDimensionType. The chunk decoder reads exactly this many sections.
     */
    var sectionCount = 0
    /**
     * The lowest block y of the current dimension. ChunkWrapper_v1_19 reads it at call time to
     * turn world y into a section index.
     */
    var minY = 0
    /**
     * Set when a chunk batch starts and read when it finishes to measure how long the batch took.
     */
    private var chunkBatchStartTime = 0L
    /**
     * Chat decorations keyed by their position in the chat_type registry packet. Chat packets that
     * refer to a chat type by id look it up here.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    private var currentUltraWarm = false
    /**
     * Dimension parameters keyed by dimension name. dimensionIdToName maps the registry index that
     * login and respawn packets carry back to that name.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()


    /**
     * Chat session state per player profile UUID. INITIALIZE_CHAT entries fill it, player removal
     * deletes from it, and updateAndValidateSession reads and updates it for every signed chat
     * message.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Sends fixed settings: locale en_GB, full chat visibility, only the cape skin part, left main
     * hand and minimal particles. Only the view distance comes from the caller.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ServerboundClientInformationPacket(
                "en_GB", viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                HandPreference.LEFT_HAND,
                false,
                false,
                ParticleStatus.MINIMAL
            )
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED for the same pack id, one after the other. It
     * throws NullPointerException when the push packet had no id.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))

        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ServerboundMovePlayerPosPacket(onGround, horizontalCollision, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ServerboundMovePlayerRotPacket(onGround, horizontalCollision, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(
            ServerboundMovePlayerPosRotPacket(
                onGround,
                horizontalCollision,
                x,
                y,
                z,
                yaw,
                pitch
            )
        )
    }

    /**
     * Only slash-prefixed text is sent to the server. Any other text produces no request, and the
     * request id is used up only when a packet is sent.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/')) {
            send(
                ServerboundCommandSuggestionPacket(
                    tabRequests++,
                    message
                )
            )
        }
    }

    /**
     * Scans the parsed nodes of one command context level. For each argument node whose type is
     * SignableMessageArgumentType_v1_21_7 and that has a parsed argument, it takes the substring
     * of the full input that the argument's range covers. The result is a list of (argument name,
     * argument text) pairs, one per signable argument. For example, a range from 4 to 9 over the
     * input gives the characters at indexes 4 to 8.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        context.nodes.forEach { parsedNode ->
            val node = parsedNode.node

            if(node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_21_7) {
                val signableArgument = context.arguments[node.name]

                if(signableArgument != null) {
                    val signableArgumentString = signableArgument.range.get(string)
                    list.add(Pair(node.name, signableArgumentString))
                }
            }
        }

        return list
    }

    /**
     * Builds and sends either a chat message or a command. Each is signed when the account UUID,
     * chat session UUID and private key are all present, and sent unsigned otherwise. The whole
     * body holds the handler's lock because it reads and resets lastSeenMessagesList, which the
     * incoming chat branch changes from the packet thread.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // A command is dropped without sending while no command tree is known. The signed path
            // below dereferences commandNodes with !! and would otherwise throw.
            if (message.startsWith('/') && commandNodes == null) return

            val timestamp = Instant.now()
            // nextLong(from, until) excludes the upper bound, so the salt can be any long except
            // Long.MAX_VALUE.
            val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

            // Bit i is set when slot i of the last-seen list holds a signature. This tells the
            // server which of its 20 tracked messages the client has seen.
            val bitset = BitSet(20)

            val signatures = ObjectArrayList<ByteArray>()

            // The pending count must be read before `pending = 0` below. It travels in this packet
            // as the acknowledgement offset, which is why the counter is then reset.
            val offset = lastSeenMessagesList.pending

            // Runs a rolling hash over the tracked signatures. Each signature's bytes are hashed
            // as h = 31*h + byte, starting from 1 and masked to 32 bits after each step. The
            // per-signature hashes are folded the same way into the checksum. For a single
            // one-byte signature [2]: sigHash = 31*1 + 2 = 33, and checksum = 31*1 + 33 = 64.
            var checksum = 1L

            lastSeenMessagesList.forEachIndexed { i, it ->
                if(it != null) {
                    bitset.set(i, true)
                    signatures.add(it.signature)
                    // The signature counts as acknowledged from this message on.
                    it.pending = false

                    var sigHash = 1L
                    it.signature.forEach {
                        // Infix `and` binds looser than `+`, so the whole sum is masked. A byte of
                        // -1 is sign-extended to -1L before the mask keeps its low 32 bits.
                        sigHash = 31 * sigHash + it.toLong() and 0xFFFFFFFFL
                    }

                    checksum = 31 * checksum + sigHash and 0xFFFFFFFFL
                } else {
                    bitset.set(i, false)
                }
            }

            // Only the low 8 bits are sent. A result of 0 is replaced by 1, so the packet never
            // carries 0. With no tracked signatures the checksum stays at 1.
            checksum = checksum and 255L
            checksum = if(checksum == 0L) 1L else checksum

            // This message acknowledges all pending signatures through the offset read above, so
            // the count starts again from zero.
            lastSeenMessagesList.pending = 0 // reset

            val uuid = getMc_client().uuid
            val chatUUID = getChatSessionUUID()

            val privateKey = getMc_client().privateKey

            // Commands travel without the leading slash. They are signed per signable argument,
            // not as a whole string.
            if(message.startsWith('/')) {

                val commandStr = message.substring(1)

                // Signatures are built only when the account UUID, chat session UUID and private
                // key are all present. Without them the list is empty and the unsigned command
                // packet is used below.
                val commandSignatures = if(uuid != null && chatUUID != null && privateKey != null) {
                    // Parses against the dispatcher from the latest commands packet, with the
                    // handler as the command source. The resulting context chain tells which
                    // arguments are signable.
                    val command = commandNodes!!.parse(
                        StringReader(commandStr),
                        this
                    )

                    val string = command.reader.string
                    val context = command.context

                    val commands = collectArguments(string, context)

                    // Follows child contexts, which come from redirected commands, and collects
                    // their signable arguments too. It stops at the end of the chain or at a child
                    // whose root node is the same as the top context's.
                    var curr = context.child
                    while (curr != null && curr.rootNode != context.rootNode) {
                        commands += collectArguments(string, curr)
                        curr = curr.child
                    }

                    // Each signable argument gets its own signature, and each one uses up a chat
                    // session index. Two signable arguments sign with indexes n and n+1, and the
                    // next message starts at n+2.
                    commands.map {
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(getMc_client().privateKey)

                        // Signed layout: version int 1, the sender UUID as two longs, the session
                        // UUID as two longs, the session index, the salt, the timestamp in epoch
                        // seconds, the UTF-8 length and bytes of the text, then the count and
                        // bytes of the last-seen signatures. updateAndValidateSession checks
                        // incoming messages against the same order.
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))

                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                        val chatSessionIndex = getChatSessionIndex()
                        setChatSessionIndex(chatSessionIndex + 1)

                        privateSignature.update(Ints.toByteArray(chatSessionIndex))
                        privateSignature.update(Longs.toByteArray(salt))
                        privateSignature.update(
                            Longs.toByteArray(
                                timestamp.epochSecond
                            )
                        )
                        val strBytes = it.second.toByteArray(Charsets.UTF_8)
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)

                        privateSignature.update(Ints.toByteArray(signatures.size)) // last seen messages

                        signatures.forEach {
                            privateSignature.update(it)
                        }


                        val signature = privateSignature.sign()
                        ArgumentSignature(it.first, signature)
                    }
                } else {
                    emptyList()
                }

                // The signed command packet carries the acknowledgement offset, the bitset and the
                // checksum. Converting the checksum to a byte keeps its low 8 bits, so 200 is sent
                // as -56. Without keys, the plain command packet carries only the text.
                if(uuid != null && chatUUID != null && privateKey != null) {
                    send(
                        ServerboundChatCommandSignedPacket(
                            commandStr,
                            timestamp.toEpochMilli(),
                            salt,
                            commandSignatures,
                            offset,
                            bitset,
                            checksum.toByte()
                        )
                    )
                } else {
                    send(
                        ServerboundChatCommandPacket(commandStr)
                    )
                }
            } else {
                // A plain chat message is signed once over the whole message text. The signature
                // is null when any key part is missing. The packet still carries the
                // acknowledgement offset, bitset and checksum either way.
                val signature = if(uuid != null && chatUUID != null && privateKey != null) {
                    val privateSignature = Signature.getInstance("SHA256withRSA")
                    privateSignature.initSign(getMc_client().privateKey)

                    privateSignature.update(Ints.toByteArray(1))
                    privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))

                    privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                    val chatSessionIndex = getChatSessionIndex()
                    setChatSessionIndex(chatSessionIndex + 1)

                    privateSignature.update(Ints.toByteArray(chatSessionIndex))
                    privateSignature.update(Longs.toByteArray(salt))
                    privateSignature.update(
                        Longs.toByteArray(
                            timestamp.epochSecond
                        )
                    )
                    val strBytes = message.toByteArray(Charsets.UTF_8)
                    privateSignature.update(Ints.toByteArray(strBytes.size))
                    privateSignature.update(strBytes)

                    privateSignature.update(Ints.toByteArray(signatures.size)) // last seen messages

                    signatures.forEach {
                        privateSignature.update(it)
                    }

                    privateSignature.sign()
                } else {
                    null
                }

                send(
                    ServerboundChatPacket(
                        message,
                        timestamp.toEpochMilli(),
                        salt,
                        signature,
                        offset,
                        bitset,
                        checksum.toInt()
                    )
                )
            }
        }
    }



    /**
     * Maps the protocol item id through the items table to the client's id and original id. The
     * display name comes from CUSTOM_NAME if present, otherwise ITEM_NAME, serialized with the
     * default component serializer. Lore lines are serialized one by one. Either value is null
     * when the item's component patch lacks it or has no patch.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack? {
        val res = items[item.id]
        val id = res.first
        val originalId = res.second

        return WrappedItemStack(id,
            originalId,
            (item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME) ?: item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME))?.run {
                DefaultComponentSerializer.get().serialize(this)
            },
            item.dataComponentsPatch?.get(DataComponentTypes.LORE)?.map { line ->
                DefaultComponentSerializer.get().serialize(line)
            }?.toTypedArray(),
            item.amount,
            item.id)
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    /**
     * Key.key parses the channel as a namespaced key. An invalid channel string throws before
     * anything is sent.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * The teleport is accepted only when the server gave an id. The position and rotation are sent
     * back in either case, marked as not on the ground and without horizontal collision.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.run {
            send(ServerboundAcceptTeleportationPacket(this))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Uses the main hand with zero yaw and pitch and the current sequence number, then advances
     * the sequence for the next action.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence, 0f, 0f))
        sequence++
    }

    /**
     * A single drop or a whole-stack drop is chosen by singleDrop. The block position and face are
     * fixed values, and the sequence advances after sending.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ServerboundPlayerActionPacket(
            if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Vector3i.from(0, 0, 0),
            Direction.DOWN,
            sequence
        ))
        sequence++
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {

    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Sends the latest stateId from the server. The carried item is described by a hashed stack of
     * original id and amount, with no component hashes. No changed slots are listed.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId,
            stateId,
            slot,
            ContainerActionType.CLICK_ITEM,
            if(leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
            HashedStack(item.originalId, item.amount, emptyMap(), emptySet()),
            emptyMap()
        ))
    }

    override fun sendPreviewRequest(id: Int, message: String) {

    }

    /**
     * Drops one item or the whole stack from the given slot. No carried item is sent.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId,
            stateId,
            slot,
            ContainerActionType.DROP_ITEM,
            if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null,
            emptyMap()
        ))
    }

    /**
     * Announces the chat session key to the server: session UUID, certificate expiry in epoch ms,
     * public key and the decoded public key signature. Each !! throws NullPointerException when
     * the session UUID, certificates or public key are missing.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(
            getChatSessionUUID()!!,
            getMc_client().userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
            getMc_client().publicKey!!,
            Base64.decode(getMc_client().userInfo.certificates!!.publicKeySignatureV2, 0)
        ))
    }

    /**
     * Applies a dimension's minY and section count and returns its registry index. Example: minY
     * -64 and height 384 give ((384 - 64 - 1) shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24 sections;
     * minY 0 and height 256 give 16. Chunk listeners are told only when minY changes. For an
     * unknown name, minY and sectionCount keep their old values, ultraWarm becomes false and the
     * index is -1.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        dimensions[dimensionId]?.run {
            val oldMinY = minY

            minY = this.min_y
            val height = this.height
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)

            if(oldMinY != minY) {
                getMc_client().onChunkDataChanged()
            }
        }

        currentUltraWarm = dimensions[dimensionId]?.ultraWarm ?: false

        return dimensions[dimensionId]?.id ?: -1
    }

    /**
     * Reads only the "color" and "italic" keys. The color name is looked up in
     * NamedTextColor.NAMES, so a name that is not a named color yields no color. A null tag gives
     * an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()

        if(styleTag != null) {
            if(styleTag.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }

            if(styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
            }
        }

        return builder.build()
    }

    /**
     * Builds a decoration from an inline chat type. The local style shadows the NBT parameter
     * after conversion.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        val style = nbtMapToStyle(style)
        val set = parameters.map {
            // The three known parameters map directly. Any other one is looked up by the same enum
            // name, and valueOf throws IllegalArgumentException when no such name exists.
            when (it) {
                ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
                else -> TextDecoration.Parameter.valueOf(it.name)
            }
        }.toSet()

        return TextDecoration(translationKey, style, set)
    }

    /**
     * Dispatches on the packet class. Packets the client consumes come back wrapped. Registry,
     * delete-chat, commands and chunk-batch packets only change handler state or send a reply, and
     * they return null, as does any packet not matched here.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        if(packet is ClientboundEntityPositionSyncPacket) {
            // Throws NullPointerException if the position or delta movement is missing.
            return WrappedSyncEntityPosition(packet.id, packet.position!!, packet.deltaMovement!!, packet.yRot, packet.xRot, packet.isOnGround)
        } else if(packet is ClientboundLoginFinishedPacket) {
            return WrappedClientboundGameProfilePacket(packet.profile.id)
        } else if(packet is ClientboundRegistryDataPacket) {
            // Entries are keyed by their position in the registry packet, which is the id that
            // chat packets use. An entry without a "chat" compound adds no mapping. Parameter
            // strings are uppercased to enum names, so "sender" becomes SENDER.
            if(packet.registry.value() == "chat_type") {
                packet.entries.forEachIndexed { idx, it ->
                    val chat = it.data?.getCompound("chat")

                    if(chat != null) {
                        val translationKey = chat.getString("translation_key")
                        val styleTag = chat.getCompound("style")
                        val style = nbtMapToStyle(styleTag)
                        val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)

                        chat.getList("parameters", NbtType.STRING).forEach {
                            parameters.add(TextDecoration.Parameter.valueOf((it as String).uppercase()))
                        }

                        chatTypes[idx] = TextDecoration(translationKey, style, parameters)
                    }
                }
            }

            // Each dimension's registry position becomes both its id and its key in
            // dimensionIdToName. Missing fields default to min_y 0 and height 256. ultrawarm
            // defaults to true only when the part after ':' is "the_nether", as in
            // "minecraft:the_nether".
            if(packet.registry.value() == "dimension_type") {
                packet.entries.forEachIndexed { i, it ->
                    val id = it.id
                    dimensions[id] = MinecraftDimension(0, 255, 0)

                    val min_y = it.data?.getInt("min_y") ?: 0
                    val height = it.data?.getInt("height", 256) ?: 256
                    val isNether = id.toString().substringAfter(':') == "the_nether"

                    dimensions[id] = MinecraftDimension(
                        i,
                        height,
                        min_y,
                        it.data?.getBoolean("ultrawarm", isNether) ?: isNether
                    )

                    dimensionIdToName[i] = id
                }

            }

        } else if(packet is ClientboundLoginPacket) {
            // The login packet gives the dimension as a registry index. It is resolved to a name,
            // and minY and section count are applied before any chunk of the new world is decoded.
            val dimensionId = dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)
            val index = updateDimensionType(dimensionId)
            return WrappedServerJoinGamePacket(packet.entityId, index, currentUltraWarm)
        } else if(packet is ClientboundDisguisedChatPacket) {
            // A chat type given by id comes from the registry table and is null if that id was
            // never registered. An inline type is converted directly.
            val decoration = if(packet.chatType.isId) {
                chatTypes[packet.chatType.id()]
            } else {
                val chat = (packet.chatType.custom() as ChatType).chat()
                toTextDecoration(chat.translationKey(), chat.style(), chat.parameters())
            }

            if(decoration != null) {
                // Arguments are added in the fixed order target, sender, content, each only when
                // the decoration asks for it. Target and sender come from the packet as they are
                // and may be null. Without a decoration the bare message is wrapped.
                val withDecoration = Component.translatable()
                    .key(decoration.translationKey)
                    .style(decoration.style)

                val parameters = decoration.parameters
                val args = ArrayList<Component?>(3)

                if(parameters.contains(TextDecoration.Parameter.TARGET)) {
                    args.add(packet.targetName)
                }

                if(parameters.contains(TextDecoration.Parameter.SENDER)) {
                    args.add(packet.name)
                }

                if(parameters.contains(TextDecoration.Parameter.CONTENT)) {
                    args.add(packet.message)
                }

                withDecoration.args(args)

                val component = withDecoration.build()
                return WrappedServerChatPacket(
                    "PLAYER",
                    component
                )
            } else {
                return WrappedServerChatPacket(
                    "PLAYER",
                    packet.message
                )
            }
        } else if(packet is ClientboundDeleteChatPacket) {
            // Only a delete that carries the full signature bytes removes an entry. The list is
            // changed under the same lock that _sendMessage holds.
            packet.messageSignature?.run {
                if(this.messageSignature != null) {
                    synchronized(this@PacketHandler_v1_21_7) {
                        lastSeenMessagesList.remove(this.messageSignature!!)
                    }
                }
            }
        } else if(packet is ClientboundCommandsPacket) {
            // Rebuilds the command tree from the flat node list, starting at the root index, and
            // replaces the previous dispatcher. From then on _sendMessage can parse and sign
            // commands.
            val nodes = packet.nodes
            val cmdNodes = CommandResolver_v1_21_7(nodes).resolve(packet.firstNodeIndex)
            commandNodes = CommandDispatcher(cmdNodes as RootCommandNode<BasePacketHandler>)
        } else if(packet is ClientboundPlayerChatPacket) {
            // The && short-circuits, so a message with unsigned content neither updates nor
            // validates the sender's chat session.
            val validated = packet.unsignedContent == null && updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp)
            // Each last-seen entry is resolved to its full signature, either given in the packet
            // or from the cache by id. The list is pushed with this message's signature, so later
            // messages that refer to it by index can be resolved.
            signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
            // The unsigned content replaces the signed text for display when the server sent one.
            val message = packet.unsignedContent ?: Component.text(packet.content)

            val signatureBytes = packet.messageSignature

            // Only non-empty signatures are tracked. When more than 64 are unacknowledged, an
            // explicit acknowledgement is sent and the count is reset. For example, the 65th
            // pending message sends an acknowledgement of 65.
            if(signatureBytes != null) {
                if (signatureBytes.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(
                            signatureBytes,
                            true
                        ) // only signed messages are tracked as seen

                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }
            }

            // The decoration is chosen and applied the same way as for disguised chat, except that
            // the content argument is the displayed message chosen above.
            val decoration = if(packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    val chat = (packet.chatType.custom() as ChatType).chat()
                    toTextDecoration(chat.translationKey(), chat.style(), chat.parameters())
                }

            if(decoration != null) {
                val withDecoration = Component.translatable()
                    .key(decoration.translationKey)
                    .style(decoration.style)

                val parameters = decoration.parameters
                val args = ArrayList<Component?>(3)

                if(parameters.contains(TextDecoration.Parameter.TARGET)) {
                    args.add(packet.targetName)
                }

                if(parameters.contains(TextDecoration.Parameter.SENDER)) {
                    args.add(packet.name)
                }

                if(parameters.contains(TextDecoration.Parameter.CONTENT)) {
                    args.add(message)
                }

                withDecoration.args(args)

                val component = withDecoration.build()
                return WrappedServerChatPacket(
                    "PLAYER",
                    component
                )
            } else {
                return WrappedServerChatPacket(
                    "PLAYER",
                    message
                )
            }
        } else if(packet is ClientboundSystemChatPacket) {
            // Overlay messages map to NOTIFICATION and all others to OTHER.
            val type = if(packet.isOverlay) {
                "NOTIFICATION"
            } else {
                "OTHER"
            }

            return WrappedServerChatPacket(type, packet.content)
        } else if(packet is ClientboundCommandSuggestionsPacket) {
            return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
        } else if(packet is ClientboundPlayerInfoUpdatePacket) {
            // Each entry with a session id replaces the player's chat state with a new chain at
            // index 0 and integrity true. This is also the only place where a player's broken
            // chain is reset.
            if(packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                packet.entries.forEach {
                    if(it.sessionId != null) {
                        players[it.profileId] = PlayerInfo(it.publicKey, it.sessionId, 0, true)
                    }
                }
            }

            // Only ADD_PLAYER becomes 0 and UPDATE_DISPLAY_NAME becomes 1. Other actions are
            // dropped from the wrapped packet, and removals use 2 below.
            val mappedActions = packet.actions.mapNotNull {
                when(it) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> null
                }
            }

            val packetEntries = packet.entries.map {
                // The skin URL is the SKIN url inside the Base64 JSON "textures" property. Any
                // decode or missing-key failure gives a null URL instead of failing the whole
                // packet.
                val url = try {
                    it.profile?.getProperty("textures")?.value?.run {
                        val bytes = Base64.decode(this, 0)
                        val json = JSONObject(String(bytes, Charsets.UTF_8))
                        json.getJSONObject("textures")
                            .getJSONObject("SKIN")
                            .getString("url")
                    }
                } catch(ex: Exception) {
                    null
                }

                Entry(
                    id = it.profile?.id,
                    name = it.profile?.name,
                    displayName = it.displayName,
                    skinUrl = url,
                    publicKey = it.publicKey
                )
            }

            return WrappedServerPlayerListEntryPacket(
                actions = mappedActions,
                entries = packetEntries
            )
        } else if(packet is ClientboundPlayerInfoRemovePacket) {
            // Removed players lose their chat session state. The wrapped packet uses action 2 with
            // entries that carry only the profile id.
            for(profileId in packet.profileIds) {
                players.remove(profileId)
            }

            return WrappedServerPlayerListEntryPacket(
                action = 2,
                entries = packet.profileIds.map { Entry(it, null, null) }
            )
        } else if(packet is ClientboundPlayerPositionPacket) {
            // Each relative flag is matched to WrappedPositionElement by enum name. valueOf throws
            // if a flag has no counterpart.
            return WrappedServerPlayerPositionRotationPacket(packet.position.x, packet.position.y, packet.position.z, packet.yRot, packet.xRot, packet.relatives.map {
                WrappedPositionElement.valueOf(it.name)
            }, packet.id, Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z))
        } else if(packet is ClientboundHelloPacket) {
            return WrappedEncryptionRequestPacket()
        } else if(packet is ClientboundCustomPayloadPacket) {
            return WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
        } else if(packet is ClientboundOpenScreenPacket) {
            val containerId = packet.containerId

            // Only the 9xN chest-style containers and 3x3 containers map to GENERIC_INVENTORY.
            // Every other type is UNUSED.
            val windowType = when(packet.type) {
                ContainerType.GENERIC_9X1,
                ContainerType.GENERIC_9X2,
                ContainerType.GENERIC_9X3,
                ContainerType.GENERIC_9X4,
                ContainerType.GENERIC_9X5,
                ContainerType.GENERIC_9X6,
                ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                else -> WrappedWindowType.UNUSED
            }

            val component = DefaultComponentSerializer.get().deserialize(packet.name)
            return WrappedServerOpenWindowPacket(containerId, windowType, component)
        } else if(packet is ClientboundContainerSetContentPacket) {
            // Stored so the next click or drop sends the state id the server expects.
            stateId = packet.stateId
            val containerId = packet.containerId

            return WrappedServerWindowItemsPacket(
                containerId,
                packet.items.map {
                    // Empty slots stay null in the wrapped list, so list positions still match
                    // slot numbers.
                    if(it != null) {
                        createWrappedItemStack(it)
                    } else {
                        null
                    }
                }
            )
        } else if(packet is ClientboundContainerSetSlotPacket) {
            stateId = packet.stateId
            val containerId = packet.containerId
            val slot = packet.slot
            val item = packet.item
            return WrappedServerSetSlotPacket(
                containerId,
                slot,
                if(item != null) createWrappedItemStack(item) else null
            )
        } else if(packet is ClientboundSetHeldSlotPacket) {
            return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
        } else if(packet is ClientboundContainerClosePacket) {
            return WrappedServerCloseWindowPacket(packet.containerId)
        } else if(packet is ClientboundRespawnPacket) {
            val dimensionId = dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)
            val index = updateDimensionType(dimensionId)
            return WrappedServerRespawnPacket(index, currentUltraWarm)
        } else if(packet is ClientboundSetHealthPacket) {
            return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
        } else if(packet is ClientboundResourcePackPushPacket) {
            return WrappedResourcePacketSend(
                packet.url,
                packet.hash,
                packet.id
            )
        } else if(packet is ClientboundSectionBlocksUpdatePacket) {
            val entries = packet.entries.map {
                WrappedBlockChangeRecord(
                    it.position.x,
                    it.position.y,
                    it.position.z,
                    it.block
                )
            }

            return WrappedServerMultiBlockChangePacket(entries)
        } else if(packet is ClientboundBlockUpdatePacket) {
            val entry = packet.entry
            return WrappedServerBlockChangePacket(WrappedBlockChangeRecord(
                entry.position.x,
                entry.position.y,
                entry.position.z,
                entry.block
            ))
        } else if(packet is ClientboundLevelChunkWithLightPacket) {
            // Decodes exactly sectionCount sections in order from the bottom of the world up. The
            // count comes from the dimension applied at the last login or respawn, for example 24
            // for minY -64 with height 384.
            val dataIn = Unpooled.wrappedBuffer(packet.chunkData)
            val chunks = Array(sectionCount) {
                MinecraftTypes.readChunkSection(dataIn)
            }

            return WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
        } else if(packet is ClientboundForgetLevelChunkPacket) {
            return WrappedUnloadChunkPacket(packet.x, packet.z)
        } else if(packet is ClientboundMapItemDataPacket) {
            // A map update without color data gives null.
            return packet.data?.run {
                WrappedMapDataPacket(
                    packet.mapId,
                    this.columns.toInt(),
                    this.rows.toInt(),
                    this.x,
                    this.y,
                    this.data
                )
            }
        } else if(packet is ClientboundUpdateMobEffectPacket) {
            return WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
        } else if(packet is ClientboundRemoveMobEffectPacket) {
            return WrappedRemoveEntityEffectPacket(
                packet.entityId,
                packet.effect.name
            )
        } else if(packet is ClientboundUpdateAttributesPacket) {
            return WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    WrappedAttribute(
                        it.type.identifier.toString(),
                        it.value,
                        it.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }
                    )
                }
            )
        } else if(packet is ClientboundExplodePacket) {
            // An explosion without player knockback gives null.
            return packet.playerKnockback?.run {
                WrappedExplosionKnockbackPacket(this.x, this.y, this.z)
            }
        } else if(packet is ClientboundSetEntityMotionPacket) {
            return WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
        } else if(packet is ClientboundPingPacket) {
            return WrappedServerPingPacket(packet.id)
        } else if(packet is ClientboundTickingStatePacket) {
            return WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
        } else if(packet is ClientboundChunkBatchStartPacket) {
            chunkBatchStartTime = System.currentTimeMillis()
        } else if(packet is ClientboundChunkBatchFinishedPacket) {
            // Reports how many chunks per 50 ms tick the client handled. For 100 chunks in 200 ms:
            // 100 * 50 / 200 = 25. Elapsed time is at least 1 ms, so a batch that finishes in the
            // same millisecond does not divide by zero.
            val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)
            val desiredChunksPerTick = packet.batchSize * (50.0f) / timeElapsedMs
            send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
        }

        return null
    }

    override fun sendPlayerInputPacket(forward: Boolean, backward: Boolean, left: Boolean, right: Boolean, jump: Boolean, shift: Boolean, sprint: Boolean) {
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    /**
     * Returns true only when the sender has an initialized chat session whose chain is intact and
     * the message signature verifies against that player's public key. First, a signature that
     * differs from the previous one while the index does not increase breaks the chain for good.
     * For example, stored index 5 and incoming index 5 with a new signature breaks it, while index
     * 6 is stored. A repeat of the same signature passes. An unknown sender gives false.
     */
    private fun updateAndValidateSession(
        sender: UUID,
        content: String,
        messageSignature: ByteArray?,
        index: Int,
        lastSeenMessages: List<MessageSignature>,
        salt: Long,
        timeStamp: Long
    ): Boolean {
        val player = players[sender]

        if(player != null && player.hasChainIntegrity) {
            if((player.lastSignature != null) && !player.lastSignature.contentEquals(messageSignature) && index <= player.sessionIndex) { // session index is lower or the same, chain will be broken
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature

                player.sessionIndex = index
            }
        }

        if(player != null && player.hasChainIntegrity) { // has chain integrity, validate message
            // Rebuilds the same byte layout that _sendMessage signs, using the sender's session id
            // and the index from the packet. The millisecond timestamp is divided down to seconds.
            val privateSignature = Signature.getInstance("SHA256withRSA")
            privateSignature.initVerify(player.publicKey)

            privateSignature.update(Ints.toByteArray(1))
            privateSignature.update(Longs.toByteArray(sender.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(sender.leastSignificantBits))

            privateSignature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))

            privateSignature.update(Ints.toByteArray(index))
            privateSignature.update(Longs.toByteArray(salt))
            privateSignature.update(Longs.toByteArray(timeStamp/1000)) // seconds

            val stringBytes = content.toByteArray(Charsets.UTF_8)
            privateSignature.update(Ints.toByteArray(stringBytes.size))
            privateSignature.update(stringBytes)

            // An entry the server gives by index is taken from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))

            // A last-seen entry that is not in the cache adds no bytes, while the count above
            // still includes it.
            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }
            }

            // A message without a signature fails, and any failed check leaves the chain broken
            // until the player's chat is initialized again.
            player.hasChainIntegrity = messageSignature != null && privateSignature.verify(messageSignature)
        }

        return (player != null && player.hasChainIntegrity == true)
    }

    /**
     * An inner class, so getBlock and chunkMaxY read the handler's minY at call time rather than a
     * copy made when the chunk was decoded.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, private val chunks: Array<ChunkSection>) : ChunkWrapper() {


        fun getChunks() = chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Block y is made relative to minY, then split into a section index and a local y. For
            // minY = -64 and y = 0: relativeY = 64, which gives section 4 and local y 0. A y outside
            // the sections gives null.
            val relativeY = y - minY

            // Example: minY -64 and y = 70 give relativeY 134, section 8 and local y 6. floorDiv
            // makes a y below minY give index -1, so getOrNull returns null, as it does for a y
            // above the last section.
            val blockId = chunks.getOrNull(Math.floorDiv(relativeY, 16))?.getBlock(x, relativeY % 16, z)

            // The raw state id is mapped through the block table. Ids outside the table give null
            // instead of throwing.
            return if(blockId != null && 0 <= blockId && blockId < blockIdMap.size) {
                blockIdMap[blockId]
            } else {
                null
            }
        }

        override val chunkMinY: Int get() {
            return minY
        }

        /**
         * The top block y. For minY -64 and 24 sections this is -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int get() {
            return minY + chunks.size * 16 - 1
        }

        /**
         * The base class receives y already made relative to minY. The section is chosen by
         * relativeY / 16 with local y relativeY % 16, so relativeY 70 gives section 4, local y 6.
         * If the section index falls outside the array, only the base class is updated.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }

    }

}
