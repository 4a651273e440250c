/*
 * Translates between the shared client and one protocol version's packet library. The send methods
 * build serverbound packets from client actions, and getPacketWrapper turns each clientbound
 * packet into a wrapper the shared client understands, or returns null when the packet is handled
 * here. Registry data has to arrive before login or respawn, so that chat decorations and
 * dimension heights are known. updateDimensionType then sets minY and sectionCount, which chunk
 * decoding and ChunkWrapper_v1_19 both read. Chat signing shares lastSeenMessagesList,
 * chatSessionIndex and signatureCache between incoming player chat and _sendMessage, and each
 * touch of the list is guarded by synchronized(this).
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_20_4.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_20_4.protocol.data.game.ArgumentSignature
import com.github.steveice10.mc.v1_20_4.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_20_4.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_20_4.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_20_4.protocol.data.game.chat.MessageSignature
import com.github.steveice10.mc.v1_20_4.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_20_4.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_20_4.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_20_4.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_20_4.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_20_4.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_20_4.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_20_4.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_20_4.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_20_4.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_20_4.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_20_4.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import com.github.steveice10.mc.v1_20_4.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag
import com.github.steveice10.opennbt.common.tag.builtin.StringTag
import com.google.common.primitives.Ints
import com.google.common.primitives.Longs
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.context.ParsedArgument
import com.mojang.brigadier.context.ParsedCommandNode
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.UUID

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.BoundingBox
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
import alneto.chatcraft.client.packetWrappers.WrappedTickingStatePacket
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.cloudburstmc.math.vector.Vector3i
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * The constructor reads the block, collision and item tables from resources straight away, so
 * these lookups are ready before any packet is wrapped.
 */
class PacketHandler_v1_20_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_20_4"

    /**
     * Indexed by the block state id stored in chunk sections; ChunkWrapper_v1_19.getBlock returns
     * null for ids outside this array.
     */
    private val blockIdMap: Array<Block>
    /**
     * Shape table read once at construction and handed out unchanged by getCollisions.
     */
    private val collisions: Array<Array<BoundingBox>>
    /**
     * Indexed by protocol item id; each pair supplies the first two WrappedItemStack fields, so
     * item ids in container packets must fall inside this table.
     */
    private val items: Array<Pair<Int, Int>>

    /**
     * Transaction id for suggestion requests; it is post-incremented, so the first request carries
     * 1, the next 2, and so on.
     */
    private var tabRequests = 1

    /**
     * Capacity 20 matches the 20-bit acknowledgement BitSet built in _sendMessage; its pending
     * counter is both read and reset under synchronized(this) by chat sending and incoming player
     * chat.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Filled from every incoming player chat packet and read back to resolve last-seen entries
     * that the server gives only by id.
     */
    private val signatureCache = SignatureCache()
    /**
     * Shared counter for item use and drop actions; each such packet takes the current value and
     * then increments it.
     */
    var sequence = 0
    /**
     * Stays null until a commands packet arrives; while it is null, _sendMessage drops any message
     * starting with '/'.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Last container state id from set-content or set-slot packets, echoed in every window click
     * and window drop.
     */
    var stateId = 0
    /**
     * Number of 16-block sections in the current dimension; chunk decoding reads exactly this many
     * sections, and it stays 0 until the first known dimension is applied.
     */
    var sectionCount = 0
    /**
     * Bottom block y of the current dimension; chunk wrappers read it through a getter, so an
     * existing wrapper follows later changes.
     */
    var minY = 0
    /**
     * Set when a chunk batch starts and read when it finishes, to time the batch.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Maps chat type registry ids to their decoration; an entry holds null when its registry
     * element has no chat compound.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration?>()
    /**
     * Set by updateDimensionType and passed on in join and respawn wrappers.
     */
    private var currentUltraWarm = false

    /**
     * Keyed by dimension name exactly as written in the registry data, which is why
     * updateDimensionType tries two key forms.
     */
    private val dimensions =
        HashMap<String, MinecraftDimension>()

    /**
     * Chat session state per profile id, created on INITIALIZE_CHAT and dropped on player info
     * removal; updateAndValidateSession reads and updates it.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    init {
        blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_20_4"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_20_4"))
        items = ProtocolUtils.readItems(resources.open("items_v1_20_3"))
    }

    override fun getCollisions() = collisions

    /**
     * The status-only packet carries just onGround; horizontalCollision is not part of it.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Every field except viewDistance is fixed: en_GB locale, full chat visibility, only the cape
     * skin part and left-hand preference.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ServerboundClientInformationPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                HandPreference.LEFT_HAND,
                false,
                false
            )
        )
    }

    /**
     * Echoes the id from the server's ping so the server can match the reply.
     */
    override fun sendPongPacket(id: Int) {
        send(
            ServerboundPongPacket(id)
        )
    }

    /**
     * Reports accepted and then successfully loaded for the same pack id, in that order; packet.id
     * must be non-null, and the second use relies on the smart cast after the first !!.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The packet constructor takes onGround first, then the coordinates; horizontalCollision is
     * not sent.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerPosPacket(
                onGround,
                x,
                y,
                z
            )
        )
    }

    /**
     * Same shape as the position packet: onGround first, then yaw and pitch.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerRotPacket(
                onGround,
                yaw,
                pitch
            )
        )
    }

    /**
     * Combined position and rotation with onGround leading; the teleport confirmation also sends
     * its reply through this method.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerPosRotPacket(
                onGround,
                x,
                y,
                z,
                yaw,
                pitch
            )
        )
    }

    /**
     * Only command text gets suggestions; a plain chat line sends nothing and leaves tabRequests
     * unchanged.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Walks the nodes parsed at one context level and keeps argument nodes whose type is
     * SignableMessageArgumentType_v1_20_4. For each it slices the text the argument covered out of
     * the original input and returns name and text pairs in node order; an argument node with no
     * parsed value in context.arguments is skipped.
     */
    fun collectArguments(
        string: String,
        context: CommandContextBuilder<BasePacketHandler>
    ): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        @Suppress("UNCHECKED_CAST")
        for (parsedNode in context.nodes as List<ParsedCommandNode<BasePacketHandler>>) {
            val node = parsedNode.node
            // Only signable message arguments are signed; other argument types stay out of the
            // returned list.
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_20_4) {
                val signableArgument: ParsedArgument<BasePacketHandler, Any?>? =
                    context.arguments[node.name] as ParsedArgument<BasePacketHandler, Any?>?
                if (signableArgument != null) {
                    // The range indexes into the full string the reader parsed, so string must be
                    // that same input, not a sub-part of it.
                    val signableArgumentString = signableArgument.range.get(string)
                    list += Pair(node.name, signableArgumentString)
                }
            }
        }
        return list
    }

    /**
     * Under the object lock, builds the last-seen acknowledgement, then either signs each signable
     * argument of a command or signs the whole chat line, and sends the matching packet. Without a
     * uuid, chat session UUID and private key the message goes out unsigned (null signature or
     * empty argument list), but the acknowledgement is still sent and reset.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // This return comes before the acknowledgement state is touched, so the pending count
            // survives until a message is actually sent.
            if (message.startsWith('/') && commandNodes == null) {
                return
            }
            val timestamp = Instant.now()
            // The same salt value is hashed into every signature and written into the packet; the
            // two must match for the server to verify.
            val salt: Long = 0

            // One bit per slot of the 20-entry last-seen list; a set bit means that slot's
            // signature is included.
            val bitset = BitSet(20)
            val signatures = ObjectArrayList<ByteArray>()
            // The pending count is captured as the packet offset before it is reset below.
            val offset = lastSeenMessagesList.pending
            // Example: slots [A, null, B] set bits 0 and 2 and give signatures [A, B]; that slot
            // order is the order in which they are hashed later.
            for ((i, msg) in lastSeenMessagesList.withIndex()) {
                if (msg != null) {
                    bitset.set(i, true)
                    signatures.add(msg.signature)
                    msg.pending = false
                } else {
                    bitset.set(i, false)
                }
            }
            // Sending this message acknowledges every pending message, so the counter restarts at
            // zero.
            lastSeenMessagesList.pending = 0

            // Snapshots taken once so the null checks below and the signing use the same values.
            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey
            if (message.startsWith('/')) {
                // The leading slash is stripped; both parsing and the sent command string use the
                // text without it.
                val commandStr = message.substring(1)

                val commandSignatures =
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        if (commandNodes == null) {
                            return
                        }
                        // Parses against the tree from the last commands packet, with this handler
                        // as the command source.
                        val command =
                            commandNodes!!.parse(StringReader(commandStr), this)
                        val string: String = command.reader.string
                        // May throw a NullPointerException: Parsed command node is null
                        val context: CommandContextBuilder<BasePacketHandler> =
                            command.context
                        // Collects the top level and then walks child contexts, which appear when
                        // a command redirects; the walk stops at the end of the chain or at a
                        // child whose root matches the top root.
                        val commands = collectArguments(string, context)
                        var curr = context.child
                        while (curr != null && curr.rootNode != context.rootNode) {
                            commands += collectArguments(string, curr)
                            curr = curr.child
                        }

                        //Sending the package with command signatures, even if it is empty
                        commands.map<Pair<String, String>, ArgumentSignature> { argument ->
                            val privateSignature = Signature.getInstance("SHA256withRSA")
                            // Each signable argument gets its own signature, so a command with two
                            // such arguments consumes two consecutive session indexes.
                            privateSignature.initSign(mc_client.privateKey)

                            // Every signed payload starts with the int 1, and verification in
                            // updateAndValidateSession writes the same leading value.
                            privateSignature.update(Ints.toByteArray(1))

                            // Sender UUID and then chat session UUID, each as two big-endian longs
                            // from Guava's toByteArray.
                            privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                            privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                            // Read then increment: the signature uses the old value, and chat
                            // messages and command arguments share one counter.
                            val chatSessionIndex = this.chatSessionIndex
                            this.chatSessionIndex = chatSessionIndex + 1
                            privateSignature.update(Ints.toByteArray(chatSessionIndex))

                            privateSignature.update(Longs.toByteArray(salt))
                            // The signature holds seconds while the packet carries milliseconds;
                            // both come from the same Instant, so they agree.
                            privateSignature.update(Longs.toByteArray(timestamp.epochSecond))

                            // The length prefix counts UTF-8 bytes, not characters; for example
                            // "é" adds 2 to the length.
                            val strBytes: ByteArray = argument.second.toByteArray(StandardCharsets.UTF_8)
                            privateSignature.update(Ints.toByteArray(strBytes.size))
                            privateSignature.update(strBytes)

                            // The count and then each acknowledged signature, in the slot order
                            // built above, so the signed set matches the bitset sent.
                            privateSignature.update(Ints.toByteArray(signatures.size))
                            for (signature in signatures) {
                                privateSignature.update(signature)
                            }

                            val signature = privateSignature.sign()

                            ArgumentSignature(
                                argument.first,
                                signature
                            )
                        }
                    } else emptyList()

                // Offset and bitset go with the command whether or not any argument was signed.
                send(
                    ServerboundChatCommandPacket(
                        commandStr,
                        timestamp.toEpochMilli(),
                        salt,
                        commandSignatures,
                        offset,
                        bitset
                    )
                )
            } else {
                // Stays null when the signing inputs are missing, which sends the chat line
                // unsigned.
                var signature: ByteArray? = null

                if (uuid != null && chatUUID != null && privateKey != null) {
                    // Same byte layout as the command argument signature, but over the whole
                    // message text.
                    val privateSignature = Signature.getInstance("SHA256withRSA")
                    privateSignature.initSign(mc_client.privateKey)

                    privateSignature.update(Ints.toByteArray(1))

                    privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                    // Takes the next session index from the counter shared with command signing.
                    val chatSessionIndex = this.chatSessionIndex
                    this.chatSessionIndex = chatSessionIndex + 1
                    privateSignature.update(Ints.toByteArray(chatSessionIndex))

                    privateSignature.update(Longs.toByteArray(salt))
                    privateSignature.update(Longs.toByteArray(timestamp.epochSecond))

                    // Unlike commands, the full message, including any formatting text, is the
                    // signed content.
                    val strBytes: ByteArray = message.toByteArray(StandardCharsets.UTF_8)
                    privateSignature.update(Ints.toByteArray(strBytes.size))
                    privateSignature.update(strBytes)

                    // Hashes the same acknowledged signatures that the offset and bitset below
                    // describe.
                    privateSignature.update(Ints.toByteArray(signatures.size))
                    for (bytes in signatures) {
                        privateSignature.update(bytes)
                    }

                    signature = privateSignature.sign()
                }
                // The timestamp is sent in milliseconds, while the signed bytes above hold
                // seconds.
                send(
                    ServerboundChatPacket(
                        message,
                        timestamp.toEpochMilli(),
                        salt,
                        signature,
                        offset,
                        bitset
                    )
                )
            }
        }
    }

    /**
     * Asks the server to respawn the player.
     */
    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    /**
     * Sends raw bytes on the given channel with no framing added here.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(
            channel,
            data
        ))
    }

    /**
     * Confirms the teleport only when the server gave an id, then always reports the new position
     * and rotation with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(
                ServerboundAcceptTeleportationPacket(teleportId)
            )
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The item argument is not sent; the use is always main hand and takes the next sequence
     * number.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++))
    }

    /**
     * The x, y and z arguments are not sent; a drop uses a zero position with the DOWN face, and
     * singleDrop picks one item or the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ServerboundPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Vector3i.from(0,0,0),
                Direction.DOWN,
                sequence++
            )
        )
    }

    /**
     * Selects a hotbar slot by index.
     */
    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        //Does not exist anymore
    }

    /**
     * Tells the server the given container was closed.
     */
    override fun closeWindow(windowId: Int) {
        send(
            ServerboundContainerClosePacket(windowId)
        )
    }

    /**
     * Sends a plain left or right click with the last stateId; the carried item is rebuilt from
     * the wrapper's original id and amount, NBT that is not a CompoundTag becomes null, and the
     * changed-slots map is empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                mapOf()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {

    }

    /**
     * A drop click carries no item, and singleDrop chooses between dropping from the selected slot
     * and dropping its whole stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId,
            stateId,
            slot,
            ContainerActionType.DROP_ITEM,
            if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null,
            mapOf()
        ))
    }

    /**
     * Requires chatSessionUUID, the certificates and the public key to be set, otherwise the !!
     * calls throw; sends the expiry in milliseconds and the Base64-decoded key signature.
     */
    override fun sendChatSessionPacket() {
        send(
            ServerboundChatSessionUpdatePacket(
                chatSessionUUID!!,
                mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
                mc_client.publicKey!!,
                Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)
            )
        )
    }

    /**
     * Looks up a dimension by name, updates minY, sectionCount and currentUltraWarm from it, and
     * returns its registry id. For an unknown name it returns -1, sets currentUltraWarm to false
     * and leaves minY and sectionCount as they were.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        //if (not contains ':') prefix with 'minecraft:'
        val normalizedId = if (':' in dimensionId) dimensionId else "minecraft:$dimensionId"

        // Tries the namespaced form first and then the raw name, since registry keys may be stored
        // either way.
        val dimension = dimensions[normalizedId] ?: dimensions[dimensionId]
        dimension?.let {
            val oldMinY = minY
            minY = it.min_y
            // Counts sections from the bottom section to the top one; e.g. minY -64, height 384
            // gives ((319 shr 4)+1) - (-64 shr 4) = 20 - (-4) = 24, and minY 0, height 256 gives
            // 16.
            sectionCount = (((minY + it.height - 1) shr 4) + 1) - (minY shr 4)

            // Only a change of minY reloads chunks; a new height with the same minY changes
            // sectionCount but triggers no reload.
            if(oldMinY != minY) {
                // Reload chunks
                mc_client.onChunkDataChanged()
            }
        }

        // Set after the lookup so the join and respawn wrappers read the value for the new
        // dimension.
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Called for each incoming packet; it returns a wrapper for the shared client or null when the
     * packet is fully handled here. Some branches also update handler state or send replies
     * directly.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundGameProfilePacket -> {
                // Only the profile UUID is passed on from the login profile.
                WrappedClientboundGameProfilePacket(packet.profile.id)
            }
            is ClientboundRegistryDataPacket -> {
                // Cleared on every registry packet, even one with no chat type entry, so a later
                // registry packet without chat types leaves the map empty.
                chatTypes.clear()
                // Accepts the chat type registry under either the plain or the namespaced key.
                if (packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                    val chatTypeList = packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type")
                    val chatTypes =
                        JavaCodecEntry.iterateAsTag(chatTypeList)
                    for (chatType in chatTypes) {
                        // Each entry must hold an IntTag id; a different tag type makes the cast
                        // throw.
                        val id = (chatType.get("id") as IntTag).value
                        val element = chatType.get("element") as CompoundTag?
                        val chatElement = element?.get("chat") as CompoundTag?
                        val chat = chatElement?.let { TextDecoration(it) }
                        // A null decoration is stored for types without a chat element, and such
                        // types later render as plain content.
                        this.chatTypes.put(id, chat)
                    }
                }

                // Replaced in full on every registry packet, so dimensions from an earlier
                // registry do not remain.
                this.dimensions.clear()
                val dimensionTypeList = packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type")
                val dimensionTypes = JavaCodecEntry.iterateAsTag(dimensionTypeList)
                for (dimension in dimensionTypes) {
                    // Used as the map key as written, e.g. "minecraft:overworld".
                    val name = (dimension.get("name") as StringTag).value
                    val id = (dimension.get("id") as IntTag).value
                    val element = dimension.get("element") as CompoundTag?

                    element?.let {
                        // Missing bounds fall back to min_y 0 and height 256, which gives 16
                        // sections.
                        val min_y = (it["min_y"] as? IntTag)?.value ?: 0
                        val height = (it["height"] as? IntTag)?.value ?: 256

                        // The ultrawarm byte decides when present (any non-zero value is true);
                        // otherwise only a name whose part after ':' is "the_nether" counts as
                        // ultrawarm.
                        dimensions[name] =
                            MinecraftDimension(
                                id,
                                height,
                                min_y,
                                (it["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 }
                                    ?: (name.substringAfter(':') == "the_nether")
                            )
                    }
                }

                // Registry data is consumed here and produces no wrapper.
                null
            }
            is ClientboundLoginPacket -> {
                // Update dimension type id

                val dimension: String = packet.commonPlayerSpawnInfo.dimension
                // Arguments are evaluated in order, so updateDimensionType runs before
                // currentUltraWarm is read, and the wrapper gets the flag for the new dimension.
                WrappedServerJoinGamePacket(
                    packet.entityId,
                    updateDimensionType(dimension),
                    currentUltraWarm
                )
            }
            is ClientboundDisguisedChatPacket -> {
                // Builds a translatable component from the decoration, adding target, sender and
                // content in that fixed order when the decoration lists each parameter.
                val decorationType = chatTypes[packet.chatType]
                val text: Component = if (decorationType != null) {
                    val component = Component.translatable()
                        .key(decorationType.translationKey()).style(decorationType.style())
                    val args = ArrayList<Component>(3)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.CONTENT))
                        args.add(packet.message)
                    component.args(args).build()
                } else {
                    // With no known decoration, the raw message is shown without a sender.
                    packet.message
                }

                // Disguised chat is reported as player chat even though it carries no signature.
                WrappedServerChatPacket("PLAYER", text)
            }
            is ClientboundDeleteChatPacket -> {
                //Remove messageSignature associated with this message
                packet.messageSignature?.let {
                    // A delete packet may name the message only by id; only a full signature is
                    // removed from the last-seen list.
                    it.messageSignature?.let {
                        synchronized(this) {
                            // Locked because _sendMessage iterates this list on another path.
                            lastSeenMessagesList.remove(it)
                        }
                    }
                }

                null
            }
            is ClientboundCommandsPacket -> {
                // Rebuilds the command tree from the flat node list, starting at the root index,
                // and replaces any earlier dispatcher.
                val resolve =
                    CommandResolver_v1_20_4(packet.nodes)
                        .resolve(packet.firstNodeIndex)
                @Suppress("UNCHECKED_CAST")
                commandNodes = CommandDispatcher(resolve as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // Chain validation runs only for messages without unsigned content, and it updates
                // the sender's session state as a side effect.
                val verified = if (packet.unsignedContent == null) {
                    updateAndValidateSession(
                        packet.sender,
                        packet.content,
                        packet.messageSignature,
                        packet.index,
                        packet.lastSeenMessages,
                        packet.salt,
                        packet.timeStamp
                    )
                } else false
                // Every player chat packet is recorded, signed or not; each last-seen entry is
                // stored as its full signature or, when given by id, as the cached signature for
                // that id.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
                // Unsigned content overrides the signed text for display when present.
                val text: Component = packet.unsignedContent ?: Component.text(packet.content)
                // Only non-empty signatures enter the last-seen list and count toward
                // acknowledgement.
                if (packet.messageSignature != null && packet.messageSignature!!.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!)

                        // An acknowledgement goes out once more than 64 messages are pending, i.e.
                        // on the 65th; sending chat also clears the count through its offset.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Same decoration building as disguised chat, except the content argument is the
                // display text chosen above.
                val decorationType = chatTypes[packet.chatType]
                if (decorationType != null) {
                    val component = Component.translatable()
                        .key(decorationType.translationKey()).style(decorationType.style())
                    val args = ArrayList<Component>(3)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)
                    if (decorationType.parameters().contains(TextDecoration.Parameter.CONTENT))
                        args.add(text)
                    WrappedServerChatPacket("PLAYER", component.args(args).build())
                } else {
                    WrappedServerChatPacket("PLAYER", text)
                }
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages become NOTIFICATION and all other system messages become OTHER.
                WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                // Suggestions are passed on with the start and length of the replaced text.
                WrappedServerTabCompletePacket(
                    packet.matches,
                    packet.start,
                    packet.length,
                )
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Only entries with a session id get session state; an existing entry is replaced,
                // with its index reset to 0 and chain integrity set back to true.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    for (player in packet.entries) {
                        player.sessionId?.let {
                            players[player.profileId] = PlayerInfo(
                                player.publicKey,
                                it,
                                0,
                                true
                            )
                        }
                    }
                }

                // Actions map to numeric codes, 0 for add and 1 for display name update; all other
                // actions are left out of the list.
                WrappedServerPlayerListEntryPacket(
                    packet.actions.mapNotNull {
                        when(it) {
                            PlayerListEntryAction.ADD_PLAYER -> 0
                            PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                            else -> null
                        }
                    },
                    packet.entries.map {
                        // For each entry, the textures property is Base64-decoded and read as JSON
                        // at textures.SKIN.url; any failure, such as bad Base64 or a missing key,
                        // gives a null skin URL.
                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            it.profile?.getProperty("textures")?.value?.let { textures ->
                                try {
                                    // Skin from base64
                                    String(Base64.decode(textures, 0), StandardCharsets.UTF_8)
                                        .let {
                                            JSONObject(it).getJSONObject("textures").getJSONObject("SKIN")
                                                .getString("url")
                                        }
                                } catch (ex: Exception) {
                                    null
                                }

                            },
                            it.publicKey
                        )
                    }
                )
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removed players lose their session state, so later messages from them fail
                // validation until they are initialized again.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                // Code 2 marks removal, and only the profile id is filled in each entry.
                WrappedServerPlayerListEntryPacket(
                        2,
                        packet.profileIds.map {
                            Entry(it, null, null)
                        }
                    )
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are matched by enum name, so WrappedPositionElement must have a
                // constant with each name or valueOf throws.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            is ClientboundHelloPacket -> {
                // The wrapper carries no data from the packet.
                WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(
                    packet.channel,
                    packet.data
                )
            }
            is ClientboundOpenScreenPacket -> {
                // The 9-wide chest layouts and the 3x3 grid count as generic inventories and every
                // other type as UNUSED; the title is turned into a component with the default
                // serializer.
                WrappedServerOpenWindowPacket(
                    packet.containerId,
                    when (packet.type) {
                        ContainerType.GENERIC_9X1,
                        ContainerType.GENERIC_9X2,
                        ContainerType.GENERIC_9X3,
                        ContainerType.GENERIC_9X4,
                        ContainerType.GENERIC_9X5,
                        ContainerType.GENERIC_9X6,
                        ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ClientboundContainerSetContentPacket -> {
                // The state id is stored before wrapping, so the next click uses the server's
                // latest state.
                stateId = packet.stateId
                WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map { stack ->
                        stack?.let {
                            // Empty slots stay null; filled slots look up the item table by id and
                            // keep the raw id as the last argument for windowClick.
                            val res = items[it.id]
                            WrappedItemStack(
                                res.first,
                                res.second,
                                it.amount,
                                it.nbt,
                                it.id
                            )
                        }
                    }
                )
            }
            is ClientboundContainerSetSlotPacket -> {
                // Single-slot updates also advance stateId.
                stateId = packet.stateId
                val item = packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                }
                WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    item
                )
            }
            is ClientboundSetCarriedItemPacket -> {
                // Passes on the server-selected hotbar slot.
                WrappedServerPlayerChangeHeldItemPacket(
                    packet.slot
                )
            }
            is ClientboundContainerClosePacket -> {
                // Passes on the id of the container the server closed.
                WrappedServerCloseWindowPacket(
                    packet.containerId
                )
            }
            is ClientboundRespawnPacket -> {
                val dimension: String = packet.commonPlayerSpawnInfo.dimension
                // Like login, the dimension is applied before currentUltraWarm is read.
                WrappedServerRespawnPacket(
                    updateDimensionType(dimension),
                    currentUltraWarm
                )
            }
            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }
            is ClientboundResourcePackPushPacket -> {
                // The pack id is kept so the status replies can name the same pack.
                WrappedResourcePacketSend(
                    packet.url,
                    packet.hash,
                    packet.id
                )
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // Each entry keeps absolute block coordinates and the new block state id.
                WrappedServerMultiBlockChangePacket(
                    packet.entries.map {
                        WrappedBlockChangeRecord(
                            it.position.x,
                            it.position.y,
                            it.position.z,
                            it.block
                        )
                    }
                )
            }
            is ClientboundBlockUpdatePacket -> {
                // A single block change becomes a one-record wrapper.
                WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.entry.position.x,
                        packet.entry.position.y,
                        packet.entry.position.z,
                        packet.entry.block
                    )
                )
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Only the section data is read, sequentially, sectionCount times; a sectionCount
                // that does not match the server's dimension would misalign every section after
                // the first.
                val dataIn: ByteBuf = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks = Array(sectionCount) {
                    MinecraftCodecHelper.instance().readChunkSection(dataIn)
                }

                // The wrapper holds the decoded sections and reads minY from this handler when
                // queried.
                WrappedChunkDataPacket(
                    packet.x,
                    packet.z,
                    ChunkWrapper_v1_19(packet.x, packet.z, chunks)
                )
            }
            is ClientboundForgetLevelChunkPacket -> {
                // Passes on the coordinates of the chunk to unload.
                WrappedUnloadChunkPacket(
                    packet.x,
                    packet.z
                )
            }
            is ClientboundMapItemDataPacket -> {
                // A packet without map data yields null; otherwise columns, rows, x, y and data
                // come from the map data object.
                packet.data?.run {
                    WrappedMapDataPacket(
                        packet.mapId,
                        columns,
                        rows,
                        x,
                        y,
                        data
                    )
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                // The effect is identified by its enum name.
                WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }
            is ClientboundRemoveMobEffectPacket -> {
                // Removal also identifies the effect by its enum name.
                WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }
            is ClientboundUpdateAttributesPacket -> {
                // Attributes keep their identifier and base value, and each modifier's operation
                // becomes its enum ordinal.
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        WrappedAttribute(
                            it.type.identifier,
                            it.value,
                            it.modifiers.map { m ->
                                WrappedAttributeModifier(m.amount, m.operation.ordinal)
                            }
                        )
                    }
                )
            }
            is ClientboundExplodePacket -> {
                // Only the push applied to the player is passed on, widened to double.
                WrappedExplosionKnockbackPacket(
                    packet.pushX.toDouble(),
                    packet.pushY.toDouble(),
                    packet.pushZ.toDouble()
                )
            }
            is ClientboundSetEntityMotionPacket -> {
                // Entity motion is widened to double in a Vec3D.
                WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(packet.motionX.toDouble(), packet.motionY.toDouble(), packet.motionZ.toDouble())
                )
            }
            is ClientboundPingPacket -> {
                // The ping id is passed on so the client can answer through sendPongPacket.
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundTickingStatePacket -> {
                // Passes on whether ticking is frozen and the tick rate.
                WrappedTickingStatePacket(
                    packet.isFrozen,
                    packet.tickRate,
                )
            }
            is ClientboundChunkBatchStartPacket -> {
                // Starts timing the batch; the finish packet reads this value.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Elapsed time is at least 1 ms to avoid dividing by zero; the rate is chunks per
                // 50 ms tick, e.g. 20 chunks in 100 ms gives 50*20/100 = 10.
                val timeElapsedMs = (System.currentTimeMillis() - chunkBatchStartTime).coerceAtLeast(1L)
                val desiredChunksPerTick = 50.0f * packet.batchSize / timeElapsedMs
                send(ServerboundChunkBatchReceivedPacket(
                    desiredChunksPerTick
                ))
                null
            }
            else -> null
        }
    }

    /**
     * Checks that a player's message continues their signing chain and that its signature verifies
     * with their public key; the result is stored as the player's chain integrity and returned.
     * Unknown senders and unsigned messages return false without changing any state.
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
        val player = players[sender] ?: return false
        // Messages without a signature cannot be verified.
        if (messageSignature == null) return false
        //Run further validation
        if (player.hasChainIntegrity) {
            // The chain breaks when a different signature arrives with an index no greater than
            // the last one; e.g. last index 5 and a new index 5 with another signature. Once false
            // it stays false until INITIALIZE_CHAT resets it.
            if (
                player.lastSignature != null && !player.lastSignature!!.contentEquals(messageSignature) && index <= player.sessionIndex
            ) {
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        // Rebuilds the byte layout used for signing in _sendMessage, but with the sender's
        // session, the packet's index, and the timestamp converted from milliseconds to seconds.
        if (player.hasChainIntegrity) {
            val privateSignature = Signature.getInstance("SHA256withRSA")
            privateSignature.initVerify(player.publicKey)
            privateSignature.update(Ints.toByteArray(1))

            privateSignature.update(Longs.toByteArray(sender.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(sender.leastSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))

            privateSignature.update(Ints.toByteArray(index))
            privateSignature.update(Longs.toByteArray(salt))
            privateSignature.update(Longs.toByteArray(timeStamp / 1000))

            val strBytes = content.toByteArray(StandardCharsets.UTF_8)
            privateSignature.update(Ints.toByteArray(strBytes.size))
            privateSignature.update(strBytes)

            // The count written is the full list size. An entry the server gives by index is taken
            // from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))
            // An entry found neither in the packet nor in the cache adds no bytes to the hash.
            for (message in lastSeenMessages) {
                (message.messageSignature ?: signatureCache[message.id])?.let { privateSignature.update(it) }
            }

            // A single failed check marks all later messages from this player as unverified.
            player.hasChainIntegrity = privateSignature.verify(messageSignature)
        }
        return player.hasChainIntegrity
    }

    /**
     * Holds one column's decoded sections and maps world y to a section index through the outer
     * minY; e.g. minY -64 with 24 sections gives chunkMaxY -64 + 384 - 1 = 319.
     */
    inner class ChunkWrapper_v1_19(
        override val x: Int,
        override val z: Int,
        private val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {
        fun getChunks() = chunks
        override val chunkMinY: Int get() = minY
        override val chunkMaxY: Int get() = minY + chunks.size * 16 - 1

        /**
         * With minY -64, y = -60 gives relativeY 4, section 0 and local y 4. A y below minY gives
         * a negative index and getOrNull returns null, as does a state id outside blockIdMap.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val relativeY = y - minY

            return chunks.getOrNull(relativeY shr 4)?.getBlock(x, relativeY and 15, z)?.let {
                if (it in blockIdMap.indices) blockIdMap[it] else null
            }
        }

        /**
         * The superclass gets the y already made relative to minY, and the section gets the same
         * value split into section index and local y.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }
    }
}
