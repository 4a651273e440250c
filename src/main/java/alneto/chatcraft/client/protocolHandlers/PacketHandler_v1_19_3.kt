/*
 * Adapts the client to the 1.19.3 game protocol in both directions. The outgoing calls of the
 * shared handler become serverbound packets, and getPacketWrapper turns clientbound packets into
 * the program's version-neutral wrapper types, updating this handler's state as it goes. Login and
 * respawn packets fill the dimension table and set minY and sectionCount, which chunk decoding and
 * ChunkWrapper_v1_19 then depend on. Chat signing shares a lock-guarded last-seen list: each
 * signed message received is added to it, and sending a message drains it into the acknowledgement
 * bitset. Slash commands are held back until a commands packet has supplied the command tree.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_19_3.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_19_3.protocol.data.game.ArgumentSignature
import com.github.steveice10.mc.v1_19_3.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_19_3.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_19_3.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_19_3.protocol.data.game.chat.MessageSignature
import com.github.steveice10.mc.v1_19_3.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_19_3.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_19_3.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_19_3.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_19_3.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_19_3.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_19_3.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_19_3.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_19_3.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_19_3.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_19_3.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_19_3.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import com.github.steveice10.mc.v1_19_3.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag
import com.github.steveice10.opennbt.common.tag.builtin.StringTag
import com.google.common.primitives.Ints
import com.google.common.primitives.Longs
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import com.nukkitx.math.vector.Vector3i

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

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
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Holds the per-connection protocol state: lookup tables loaded from the bundled resources when
 * the handler is built, the chat signing chain, the current dimension layout and the parsed
 * command tree. Outgoing methods read this state and incoming packets change it.
 */
class PacketHandler_v1_19_3(client: MinecraftClient,
                            mods: List<Mod>,
                            resources: RawResources): BasePacketHandler(client, mods, resources) {
    private val LOG_TAG: String = "PacketHandler_v1_19"

    /**
     * Transaction id for command suggestion requests. It starts at 1 and goes up by one for each
     * request sent.
     */
    private var tabRequests: Int = 1
    /**
     * Maps a block state id from chunk and block-update data to a Block;
     * ChunkWrapper_v1_19.getBlock range-checks ids against its size.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_19_3"))
    /**
     * Returns the shape table loaded from the collisions resource; collisions is set during
     * construction, so by the time this is called it is always filled.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_19_3"))
    /**
     * Indexed by network item id; each pair is copied into the first two fields of
     * WrappedItemStack. An id past the end of the table makes indexing throw.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_19_3"))
    /**
     * Signatures of received chat messages not yet reported to the server. Its size of 20 matches
     * the BitSet(20) built in _sendMessage, and each access happens inside synchronized(this).
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Remembers past message signatures so that last-seen entries sent only as an id can be
     * resolved back to their bytes when a chat signature is checked.
     */
    private val signatureCache = SignatureCache()
    /**
     * Shared sequence counter for the use-item and player-action packets; each such packet takes
     * the current value and then increments it.
     */
    var sequence = 0
    /**
     * Root of the command tree from the latest commands packet. While it is null, _sendMessage
     * sends no slash commands at all.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * Last container state id the server sent in a set-content or set-slot packet; container click
     * packets echo it back.
     */
    var stateId: Int = 0
    /**
     * Number of 16-block sections per chunk column in the current dimension, recomputed by
     * updateDimensionType. Chunk decoding reads exactly this many sections.
     */
    var sectionCount = 0
    /**
     * Lowest block Y of the current dimension; chunk wrappers read it live to turn world Y into
     * section-relative Y.
     */
    var minY = 0
    /**
     * Chat decoration per chat type id, rebuilt from the registry on every login packet. An id
     * that has no chat element maps to null, so its messages fall back to plain text.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Whether the current dimension is ultra-warm, set by updateDimensionType and passed on in the
     * join and respawn wrappers.
     */
    private var currentUltraWarm = false
    /**
     * Dimension types keyed by their registry name, as the login packet gives them (usually
     * namespaced, such as "minecraft:overworld").
     */
    private val dimensions = HashMap<String, MinecraftDimension>()
    /**
     * Chat session state for each player, keyed by profile UUID. Entries are created when a
     * player-info update initializes chat and dropped when a player-info remove packet arrives.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Sends only the on-ground flag; this protocol's status-only packet has no horizontal
     * collision field, so that argument is ignored.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Sends fixed client settings; only the view distance comes from the caller, and chat
     * visibility is always FULL with only the cape skin part shown.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(
            SkinPart.CAPE), HandPreference.LEFT_HAND, false, false))
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED in that order, without downloading anything;
     * the packet and hash arguments are not used.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only slash-prefixed input is sent for suggestions; plain chat text gets no request. Each
     * request takes a new transaction id from tabRequests.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Returns the name and raw source text of every argument in this context level whose node type
     * is SignableMessageArgumentType_v1_19_3, in node order. The text is cut from the parsed
     * string by the argument's range, so for "msg bob hi" an argument spanning "hi" yields
     * ("message-name", "hi"). Nodes with no parsed value for that name are skipped, so the result
     * may be empty.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        for(node in context.nodes) {
            node.node.let {
                if (it is ArgumentCommandNode<*, *> && it.type is SignableMessageArgumentType_v1_19_3) {
                    val arg = context.arguments.get(it.name)
                    if (arg != null) {
                        list.add(Pair(it.name, arg.range.get(string)))
                    }
                }
            }
        }
        return list
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Holding the lock keeps the drain of lastSeenMessagesList atomic with respect to the
        // chat-receive and delete-chat branches of getPacketWrapper, which lock the same object.
        synchronized(this) {
            // Plain chat always goes through, but a slash command is dropped without a packet
            // until commandNodes is set.
            if (!message.startsWith('/') || commandNodes != null) {
                val timestamp = Instant.now()
                // The same salt goes into every signature built below and into the packet, so
                // signer and packet always agree.
                val salt = 0L
                // One bit per slot of lastSeenMessagesList: a set bit means that slot's signature
                // was added to signatures, in the same order as the bits. For example, slots
                // [sigA, null, sigB] give bits 0 and 2 and signatures [sigA, sigB].
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()

                // Acknowledgement prepare
                // Pack and set the flags.
                val offset = lastSeenMessagesList.pending
                for ((index, msg) in lastSeenMessagesList.withIndex()) {
                    if (msg != null) {
                        bitset.set(index, true)
                        signatures.add(msg.signature)
                        msg.pending = false
                    }else{
                        bitset.set(index, false)
                    }
                }
                // Resetting pending here means the next chat-ack packet only counts messages
                // received after this send.
                lastSeenMessagesList.pending = 0

                // Session prepare
                val uuid = mc_client.uuid
                // Signing happens only when the account UUID, the chat session UUID and the
                // private key are all known; otherwise the message or command goes out unsigned.
                val chatUUID = chatSessionUUID
                val privateKey = mc_client.privateKey

                if (message.startsWith('/')) {
                    // Remove leading slash
                    val commandStr = message.substring(1)
                    val arguments: List<ArgumentSignature>
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        val nodes = commandNodes ?: return
                        // Parse the command to find its signable arguments
                        val result = nodes.parse(StringReader(commandStr), this)
                        val reader = result.reader
                        val context = result.context

                        val string = reader.string

                        val commands = collectArguments(string, context)
                        // Redirected or chained commands produce child contexts; their signable
                        // arguments are gathered too, and the walk stops at the first child whose
                        // root node is the same as the top context's.
                        var curr = context.child
                        while (curr != null && curr.rootNode != context.rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Each signable argument gets its own signature over the same header and
                        // last-seen list, but with its own text and the next chatSessionIndex, so
                        // a command with two such arguments consumes two indices.
                        arguments = commands.map { arg ->
                            // Create a signature for each argument
                            val sig = Signature.getInstance("SHA256withRSA")
                            sig.initSign(mc_client.privateKey)
                            // Guava's Ints and Longs write big-endian bytes, so the layout is: int
                            // 1, sender UUID halves, session UUID halves, index, salt, epoch
                            // seconds, length-prefixed UTF-8 text, signature count, then the raw
                            // signatures. updateAndValidateSession rebuilds the same layout to
                            // check incoming messages.
                            sig.update(Ints.toByteArray(1))
                            sig.update(Longs.toByteArray(uuid.mostSignificantBits))
                            sig.update(Longs.toByteArray(uuid.leastSignificantBits))
                            sig.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            sig.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            sig.update(Ints.toByteArray(chatSessionIndex++))
                            sig.update(Longs.toByteArray(salt))
                            // The signature covers the timestamp in whole seconds, while the
                            // packet carries milliseconds; verification divides by 1000 to match.
                            sig.update(Longs.toByteArray(timestamp.epochSecond))
                            arg.second.toByteArray().let {
                                sig.update(Ints.toByteArray(it.size))
                                sig.update(it)
                            }
                            sig.update(Ints.toByteArray(signatures.size))
                            for (s in signatures) {
                                sig.update(s)
                            }
                            val signature = sig.sign()

                            // Construct signable argument
                            ArgumentSignature(arg.first, signature)
                        }
                    } else {
                        // Without keys, the command is sent with no argument signatures but still
                        // carries the acknowledgement offset and bitset.
                        arguments = emptyList()
                    }
                    // Send the packet
                    send(
                        ServerboundChatCommandPacket(
                            commandStr,
                            timestamp.toEpochMilli(),
                            salt,
                            arguments,
                            offset,
                            bitset,
                        )
                    )
                } else {
                    // Stays null when no key is available, so the chat packet is sent without a
                    // signature.
                    var res: ByteArray? = null
                    // Sign the message with our private key
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        val sig = Signature.getInstance("SHA256withRSA")
                        sig.initSign(mc_client.privateKey)
                        // Same field layout as the command-argument signatures above, applied to
                        // the whole message text.
                        sig.update(Ints.toByteArray(1))
                        sig.update(Longs.toByteArray(uuid.mostSignificantBits))
                        sig.update(Longs.toByteArray(uuid.leastSignificantBits))
                        sig.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        sig.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        // Each signed chat message advances chatSessionIndex by one, keeping the
                        // index the server sees strictly increasing.
                        sig.update(Ints.toByteArray(chatSessionIndex++))
                        sig.update(Longs.toByteArray(salt))
                        sig.update(Longs.toByteArray(timestamp.epochSecond))
                        message.toByteArray().let {
                            sig.update(Ints.toByteArray(it.size))
                            sig.update(it)
                        }
                        sig.update(Ints.toByteArray(signatures.size))
                        for (s in signatures) {
                            sig.update(s)
                        }
                        res = sig.sign()
                    }

                    // Send the packet
                    send(
                        ServerboundChatPacket(
                            message,
                            timestamp.toEpochMilli(),
                            salt,
                            res,
                            offset,
                            bitset
                        )
                    )
                }
            }
        }
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * Confirms the teleport only when the server gave an id, then always reports the new position
     * and rotation as not on the ground.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand; the item argument is not read.
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Dropping from the hand is sent as a player action with a zero position and DOWN
        // direction; the x, y and z arguments are not used.
        send(ServerboundPlayerActionPacket(if (singleDrop) {
            PlayerAction.DROP_ITEM
        } else {
            PlayerAction.DROP_ITEM_STACK
        }, Vector3i.from(0, 0, 0), Direction.DOWN, sequence++))
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    /**
     * This protocol has no transaction confirmation packet, so nothing is sent.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // not available
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Echoes the last stateId the server sent. The clicked item is rebuilt from its network id
     * (originalId), and its NBT is kept only when it is a CompoundTag. No changed-slot entries are
     * sent.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId,
            stateId,
            slot,
            ContainerActionType.CLICK_ITEM,
            if (leftClick) {
                ClickItemAction.LEFT_CLICK
            } else {
                ClickItemAction.RIGHT_CLICK
            },
            ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
            emptyMap()
        ))
    }

    /**
     * This protocol has no chat preview packet, so nothing is sent.
     */
    override fun sendPreviewRequest(id: Int, message: String) {
        // not available
    }

    /**
     * Dropping from a container slot is sent as a DROP_ITEM click with no carried item: a single
     * drop uses DROP_FROM_SELECTED and a stack drop uses DROP_SELECTED_STACK.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId,
            stateId,
            slot,
            ContainerActionType.DROP_ITEM,
            if (singleDrop) {
                DropItemAction.DROP_FROM_SELECTED
            } else {
                DropItemAction.DROP_SELECTED_STACK
            },
            null,
            emptyMap()
        ))
    }

    /**
     * Announces the chat session key to the server. It throws on the non-null assertions if the
     * session UUID, certificates or public key are not set yet, so it may only be called once
     * those exist.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(chatSessionUUID!!, mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(), mc_client.publicKey!!, Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)))
    }

    /**
     * Looks the dimension up first by its namespaced name ("overworld" becomes
     * "minecraft:overworld") and then by the raw name. If found, it resets minY and sectionCount;
     * if not found, both keep their old values, ultra-warm becomes false and -1 is returned.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        val fullDimensionId = if (dimensionId.contains(":")) dimensionId else "minecraft:${dimensionId}"
        dimensions[fullDimensionId].let { dim ->
            val dimension = dim ?: dimensions[dimensionId]
            if (dimension != null) {
                val oldMinY = minY
                minY = dimension.min_y
                val height = dimension.height
                // Counts the 16-block sections spanned from minY to the top block, using
                // arithmetic shifts so negative Y rounds down. For minY -64 and height 384: (319
                // shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24. For minY 0 and height 256 it gives
                // 16.
                sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)
                // Loaded chunk data depends on minY, so the client is told to refresh only when
                // the bottom of the world actually moves.
                if (oldMinY != minY) {
                    mc_client.onChunkDataChanged()
                }
            }
            currentUltraWarm = dimension?.ultraWarm ?: false
            return dimension?.id ?: -1
        }
    }

    /**
     * Chunk column backed by decoded sections, ordered bottom to top. Its Y range reads the
     * handler's minY on every call, so a later dimension change alters how existing wrappers map
     * Y.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {

        override val chunkMinY: Int get() {
            return minY
        }

        override val chunkMaxY: Int get() {
            // Top block Y covered by the sections; for minY -64 and 24 sections this is -64 + 384
            // - 1 = 319.
            return minY + chunks.size * 16 - 1
        }

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val relativeY = y - minY
            // Heights below the lowest section have no chunk
            val chunk = if (relativeY >= 0) chunks.getOrNull(relativeY / 16) else null
            if (chunk != null) {
                val block = chunk.getBlock(x, relativeY % 16, z)
                // Ids outside blockIdMap give null instead of throwing.
                return if (block in 0 until blockIdMap.size) blockIdMap[block] else null
            }
            return null
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY
            // The base class is given the section-relative Y; the section write below runs only
            // for non-negative Y, and a Y above the last section is skipped because getOrNull
            // returns null.
            super.setBlock(x, relativeY, z, id)
            if (relativeY >= 0) {
                chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
            }
        }
    }

    /**
     * Tracks each sender's signing chain and returns true only when the sender is known, its chain
     * is still intact and this message's signature checks out. Once hasChainIntegrity turns false
     * it stays false here; only a new chat initialization for that player replaces the PlayerInfo.
     */
    private fun updateAndValidateSession(
        sender: UUID,
        content: String,
        messageSignature: ByteArray,
        index: Int,
        lastSeenMessages: List<MessageSignature>,
        salt: Long,
        timeStamp: Long
    ): Boolean {
        val player = players[sender]
        if (player != null && player.hasChainIntegrity) {
            // A new signature whose index does not move past the last one breaks the chain. For
            // example, if the last index was 5, a different signature with index 5 or lower sets
            // integrity to false. The same signature sent again does not break it.
            if (player.lastSignature != null && !player.lastSignature!!.contentEquals(messageSignature) && index <= player.sessionIndex) {
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        // Verification runs only while the chain is intact, using the sender's stored public key
        // and session id in the same byte layout the client uses when signing.
        if (player != null && player.hasChainIntegrity) {
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(player.publicKey)
            sig.update(Ints.toByteArray(1))
            sig.update(Longs.toByteArray(sender.mostSignificantBits))
            sig.update(Longs.toByteArray(sender.leastSignificantBits))
            sig.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            sig.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
            sig.update(Ints.toByteArray(index))
            sig.update(Longs.toByteArray(salt))
            // The packet timestamp is in milliseconds but the signed value is in seconds, hence
            // the division.
            sig.update(Longs.toByteArray(timeStamp / 1000))
            content.toByteArray().let {
                sig.update(Ints.toByteArray(it.size))
                sig.update(it)
            }
            sig.update(Ints.toByteArray(lastSeenMessages.size))
            // Each last-seen entry uses its inline signature, or else the one cached under its id.
            // Entries that resolve to neither are left out of the data, though the count above
            // still includes them.
            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { sig.update(it) }
            }
            player.hasChainIntegrity = sig.verify(messageSignature)
        }

        return player?.hasChainIntegrity == true
    }

    /**
     * Converts one clientbound packet into a wrapper, changing handler state for login, commands,
     * chat, player info, container and respawn packets. Packets it does not handle, and handled
     * ones with nothing to report, return null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when (packet) {
            is ClientboundGameProfilePacket -> {
                return WrappedClientboundGameProfilePacket(packet.profile.id)
            }

            is ClientboundLoginPacket -> {
                // Chat types are rebuilt from scratch on every login so ids from an earlier server
                // do not linger. The unprefixed "chat_type" key is tried before the namespaced
                // one.
                chatTypes.clear()
                if (packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                    JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type"))
                        .forEach { tag ->
                            val id = (tag["id"] as IntTag).value
                            // The decoration comes from the entry's element.chat compound; if that
                            // is absent, the id is stored with null.
                            val element = (tag["element"] as CompoundTag?)?.get("chat") as CompoundTag?
                            val textDecoration: TextDecoration? =
                                if (element != null) TextDecoration(element) else null
                            chatTypes.put(id, textDecoration)
                        }
                }
                // An entry whose name is not a StringTag or whose id is not an IntTag fails the
                // cast and throws; an entry without an element compound is skipped.
                dimensions.clear()
                JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type")).forEach { tag ->
                    val name = (tag["name"] as StringTag).value
                    val id = (tag["id"] as IntTag).value
                    val element = tag["element"] as CompoundTag?
                    if (element != null) {
                        val min_y = (element["min_y"] as? IntTag)?.value ?: 0
                        val height = (element["height"] as? IntTag)?.value ?: 256
                        // Without an ultrawarm byte, a dimension counts as ultra-warm only when
                        // its name path is "the_nether", so "minecraft:the_nether" qualifies.
                        // Missing min_y and height default to 0 and 256.
                        val ultrawarm = (element["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (name.substringAfter(':') == "the_nether")
                        dimensions[name] = MinecraftDimension(id, height, min_y, ultrawarm)
                    }
                }

                val dimension: String = packet.dimension
                // Must run after the dimension table is rebuilt, since it reads that table and
                // sets minY, sectionCount and currentUltraWarm for the join wrapper.
                val dimensionIndex = updateDimensionType(dimension)

                return WrappedServerJoinGamePacket(packet.entityId, dimensionIndex, currentUltraWarm)
            }

            is ClientboundDisguisedChatPacket -> {
                // With a known chat type, the message is built as a translatable component with
                // that type's key and style; otherwise the raw message text is shown.
                val textDecoration = chatTypes.get(packet.chatType)
                return if (textDecoration != null) {
                    val builder = Component.translatable().key(textDecoration.translationKey()).style(textDecoration.style())

                    val parameters = textDecoration.parameters()
                    val args  = ArrayList<Component>(3)

                    // Arguments are always added in target, sender, content order, limited to the
                    // parameters the decoration lists, whatever order the list itself has.
                    if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                        args.add(packet.targetName)
                    }
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                        args.add(packet.name)
                    }
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        args.add(packet.message)
                    }
                    builder.args(args)

                    WrappedServerChatPacket("PLAYER", builder.build())
                } else {
                    WrappedServerChatPacket("PLAYER", packet.message)
                }
            }

            is ClientboundDeleteChatPacket -> {
                // Remove message signature
                if (packet.messageSignature != null && packet.messageSignature!!.messageSignature != null) {
                    // Deleting a message also removes its signature from the list that outgoing
                    // messages acknowledge; a deletion that only names an id changes nothing.
                    synchronized(this) {
                        lastSeenMessagesList.remove(packet.messageSignature!!.messageSignature!!)
                    }
                }

                return null
            }

            is ClientboundCommandsPacket -> {
                val packetNodeList = packet.nodes

                // Build a resolver from all of the command nodes.
                val resolver = CommandResolver_v1_19_3(packetNodeList)

                // Resolve the graph starting from the first node.
                commandNodes = CommandDispatcher(
                    resolver.resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>
                )

                return null
            }
            is ClientboundPlayerChatPacket -> {
                // Only messages without unsigned replacement content are checked against the
                // sender's chain; this call also advances that sender's stored index and
                // signature.
                val authenticated = if (packet.unsignedContent == null) {
                    updateAndValidateSession(
                        packet.sender,
                        packet.content,
                        packet.messageSignature,
                        packet.index,
                        packet.lastSeenMessages,
                        packet.salt,
                        packet.timeStamp
                    )
                } else {
                    false
                }
                // The new signature is cached together with the resolved last-seen signatures, so
                // later messages that refer to them by id can still be checked.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Handle chat message
                val nbtMessage: Component = packet.unsignedContent ?: Component.text(packet.content)

                // Acknowledge message immediately
                if (packet.messageSignature != null && packet.messageSignature.size != 0) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature)

                        // If the client has acknowledged more than 64 messages we send the packet to the server to update our lastSeenMessages.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                val textDecoration = chatTypes.get(packet.chatType)
                return if (textDecoration != null) {
                    val builder =
                        Component.translatable().key(textDecoration.translationKey()).style(textDecoration.style())

                    val parameters = textDecoration.parameters()
                    val args  = ArrayList<Component>(3)

                    // Same argument order as the disguised-chat branch, except the content slot
                    // uses the chosen display text.
                    if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                        args.add(packet.targetName)
                    }
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                        args.add(packet.name)
                    }
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        args.add(nbtMessage)
                    }
                    builder.args(args)

                    WrappedServerChatPacket("PLAYER", builder.build())
                } else {
                    WrappedServerChatPacket("PLAYER", nbtMessage)
                }

            }

            is ClientboundSystemChatPacket -> {
                // Overlay messages are tagged "NOTIFICATION" and all other system messages
                // "OTHER".
                return WrappedServerChatPacket(if (packet.isOverlay()) "NOTIFICATION" else "OTHER", packet.content)
            }

            is ClientboundCommandSuggestionsPacket -> {
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }

            is ClientboundPlayerInfoUpdatePacket -> {
                // Chat initialization replaces any existing chat state with a fresh chain at index
                // 0 with integrity true. Entries without a session id are skipped.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        players[it.profileId] =
                            PlayerInfo(it.publicKey, it.sessionId ?: return@forEach, 0, true)
                    }
                }

                // Only ADD_PLAYER (0) and UPDATE_DISPLAY_NAME (1) are passed on; all other actions
                // are dropped from the wrapper's action list.
                val actions = packet.actions.map {
                    when (it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }.filterNotNull()

                val entryList = packet.entries.map {
                    val textures = it.profile.getProperty("textures")
                    var avatarUrl: String? = null
                    if (textures?.value != null) {
                        try {
                            // The textures property is Base64-encoded JSON; the skin URL is read
                            // from textures.SKIN.url. Any decoding or lookup failure leaves
                            // avatarUrl null instead of failing the packet.
                            avatarUrl = (JSONObject(String(Base64.decode(textures.value, 0))))
                                .getJSONObject("textures")
                                .getJSONObject("SKIN")
                                .getString("url")
                        } catch (ex: Exception) {
                        }
                    }
                    Entry(it.profile.id, it.profile.name, it.displayName, avatarUrl, it.publicKey)
                }

                return WrappedServerPlayerListEntryPacket(actions, entryList)
            }

            is ClientboundPlayerInfoRemovePacket -> {
                // Removing a player drops its chat chain state, and the wrapper reports code 2
                // with entries that carry only the profile ids.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                return WrappedServerPlayerListEntryPacket(
                    2,
                    packet.profileIds.map { Entry(it, null, null) })
            }

            is ClientboundPlayerPositionPacket -> {
                return WrappedServerPlayerPositionRotationPacket(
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
                return WrappedEncryptionRequestPacket()
            }

            is ClientboundCustomPayloadPacket -> {
                return WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }

            is ClientboundOpenScreenPacket -> {
                // Only the generic grid containers map to GENERIC_INVENTORY; every other container
                // type is reported as UNUSED. The title is deserialized from its JSON form.
                return WrappedServerOpenWindowPacket(packet.containerId, packet.type.let {
                    when (it) {
                        ContainerType.GENERIC_9X1,
                        ContainerType.GENERIC_9X2,
                        ContainerType.GENERIC_9X3,
                        ContainerType.GENERIC_9X4,
                        ContainerType.GENERIC_9X5,
                        ContainerType.GENERIC_9X6,
                        ContainerType.GENERIC_3X3,
                        -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    }
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }

            is ClientboundContainerSetContentPacket -> {
                // The state id is stored before wrapping so that later clicks and drops echo the
                // newest value.
                this.stateId = packet.stateId
                return WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map {
                        if (it != null) {
                            // Each item id is translated through the items table, and the raw id
                            // is kept as the last field so windowClick can send it back; empty
                            // slots stay null.
                            val res = items[it.id]
                            WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                        } else null
                    }
                )
            }

            is ClientboundContainerSetSlotPacket -> {
                this.stateId = packet.stateId
                return WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    packet.item.let {
                        if (it != null) {
                            val res = items[it.id]
                            WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                        } else null
                    }
                )
            }

            is ClientboundSetCarriedItemPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }

            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(packet.containerId)
            }

            is ClientboundRespawnPacket -> {
                // A respawn may switch dimension, so the section layout and ultra-warm flag are
                // recomputed before the wrapper is built.
                return WrappedServerRespawnPacket(
                    updateDimensionType(packet.dimension),
                    currentUltraWarm
                )
            }

            is ClientboundSetHealthPacket -> {
                return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }

            is ClientboundResourcePackPacket -> {
                return WrappedResourcePacketSend(packet.url, packet.hash)
            }

            is ClientboundSectionBlocksUpdatePacket -> {
                return WrappedServerMultiBlockChangePacket(packet.entries.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                })
            }

            is ClientboundBlockUpdatePacket -> {
                return WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.entry.position.x,
                        packet.entry.position.y,
                        packet.entry.position.z,
                        packet.entry.block
                    )
                )
            }

            is ClientboundLevelChunkWithLightPacket -> {
                // The sections are read one after another from a single buffer; the count comes
                // from the current dimension, so this relies on a login or respawn having set
                // sectionCount first.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks =
                    Array(sectionCount) { MinecraftCodecHelper.instance().readChunkSection(dataIn, 4)!! }

                return WrappedChunkDataPacket(
                    packet.x,
                    packet.z,
                    ChunkWrapper_v1_19(
                        packet.x,
                        packet.z,
                        chunks
                    )
                )
            }

            is ClientboundForgetLevelChunkPacket -> {
                return WrappedUnloadChunkPacket(packet.x, packet.z)
            }

            is ClientboundMapItemDataPacket -> {
                // Map updates with no pixel data fall through to the shared null return.
                packet.data.let {
                    if (it != null) {
                        return WrappedMapDataPacket(
                            packet.mapId,
                            it.columns,
                            it.rows,
                            it.x,
                            it.y,
                            it.data
                        )
                    }
                }
            }

            is ClientboundUpdateMobEffectPacket -> {
                return WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }

            is ClientboundRemoveMobEffectPacket -> {
                return WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }

            is ClientboundUpdateAttributesPacket -> {
                return WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        WrappedAttribute(
                            it.type.identifier,
                            it.value,
                            it.modifiers.map {
                                WrappedAttributeModifier(
                                    it.amount,
                                    it.operation.ordinal
                                )
                            }
                        )
                    }
                )
            }

            is ClientboundExplodePacket -> {
                return WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
                )
            }

            is ClientboundSetEntityMotionPacket -> {
                return WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }

            is ClientboundPingPacket -> {
                return WrappedServerPingPacket(packet.id)
            }
        }

        // Reached for unhandled packet types and for map packets without data.
        return null
    }
}
