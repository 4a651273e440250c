/*
 * Converts between the client's version-neutral wrapper types and the 1.21.11 packets of
 * MCProtocolLib. The send methods build serverbound packets from plain arguments. getPacketWrapper
 * turns clientbound packets into wrapped ones, or returns null after only updating local state.
 * Registry data has to be handled before login or respawn, because those look up the dimension and
 * chat-type tables it fills, and the dimension lookup sets minY and sectionCount, which chunk
 * decoding and ChunkWrapper_v1_19 read later. Outgoing chat signing and incoming chat handling
 * share lastSeenMessagesList and signatureCache, and signed commands wait until
 * ClientboundCommandsPacket has filled commandNodes.
 */
package alneto.chatcraft.client.protocolHandlers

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

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.EnumSet
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlin.random.Random
import kotlin.text.Charsets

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
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerRotationPacket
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

import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v1_21_11.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerRotationPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_11.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Handles one connection's packets for this protocol version. The block, collision and item tables
 * are read from the bundled resources when the handler is constructed, and stay fixed for its
 * lifetime.
 */
class PacketHandler_v1_21_11(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
): BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_21_11"
    /**
     * Id for the next tab-completion request. It starts at 1 and goes up by one for each request
     * actually sent.
     */
    private var tabRequests = 1
    /**
     * Passed, together with the size of the block table, to every chunk-section read in the chunk
     * branch of getPacketWrapper.
     */
    val biomes = 65
    /** Number of chunk sections in a chunk */
    var sectionCount = 0
    /* Blocks and collisions */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_11"))
    /**
     * Returns the shape table read from the collisions resource, in the layout that
     * ProtocolUtils.readShapes builds.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_11"))
    /**
     * Looked up by raw item id in createWrappedItemStack. The two parts of each entry become the
     * first two fields of the WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_11"))

    /**
     * Lowest block height of the current dimension, set by updateDimensionType. Chunk wrappers
     * read it at call time, so changing it shifts how every stored section is addressed.
     */
    var minY = 0

    /** Used to count chunk batch rate for servers to limit amount of chunks sent */
    private var chunkBatchStartTime = 0L

    //Signable Messages
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Keeps earlier message signatures, so last-seen entries that the server sends only as an id
     * can be resolved back to their bytes.
     */
    private val signatureCache = SignatureCache()
    /**
     * Chat decorations keyed by their position in the chat_type registry packet, which is the id
     * that chat packets refer to.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Sequence number attached to use-item and player-action packets. It is post-incremented on
     * each send.
     */
    var sequence = 0
    /**
     * Stays null until the server's command tree arrives. Code in this class only ever assigns it
     * non-null values.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Last container state id from a content or slot packet. It is echoed in every container click
     * and drop packet.
     */
    var stateId = 0

    /**
     * Only the view distance varies. The other settings are fixed, and the cape is the only skin
     * part reported as shown.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        val skinParts = listOf(SkinPart.CAPE)
        super.send(ServerboundClientInformationPacket("en_GB", viewDistance, ChatVisibility.FULL, true, skinParts, HandPreference.LEFT_HAND, false, false, ParticleStatus.MINIMAL))
    }

    override fun sendPongPacket(id: Int) {
        super.send(ServerboundPongPacket(id))
    }

    /**
     * Reports the pack as accepted and then as loaded, straight away and in that order; this
     * method downloads nothing and does not read the hash. packet.id must be non-null, or the
     * first line throws.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        super.send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))
        super.send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        super.send(ServerboundMovePlayerPosPacket(onGround, horizontalCollision, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        super.send(ServerboundMovePlayerRotPacket(onGround, horizontalCollision, yaw, pitch))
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
        super.send(ServerboundMovePlayerPosRotPacket(onGround, horizontalCollision, x, y, z, yaw, pitch))
    }

    /**
     * Only slash-prefixed text is sent, so plain chat never gets a suggestion request and no id is
     * used up for it.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/'))
            super.send(ServerboundCommandSuggestionPacket(tabRequests++, message))
    }

    /**
     * Returns the name and raw text of every argument in this single context level whose type is
     * the signable message type, in parse order. Arguments that are absent from the context's
     * argument map are skipped. Child contexts are not visited here; the caller loops over them.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_21_11) {
                context.arguments[node.name]?.let { arg ->
                    val signableArgumentString = arg.range.get(string)
                    list.add(Pair<String, String>(node.name, signableArgumentString))
                }
            }
        }

        return list
    }

    override fun sendPlayerInputPacket(
        forward: Boolean,
        backward: Boolean,
        left: Boolean,
        right: Boolean,
        jump: Boolean,
        shift: Boolean,
        sprint: Boolean
    ) {
        // Sends the current state of the movement keys as a single packet.
        super.send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // Carries only the ground and collision flags, with no position or rotation.
        super.send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    /** Commands are not sent until the command tree has been received */
    override fun _sendMessage(message: String, component: Component?) {
        // The delete-chat and player-chat branches of getPacketWrapper take the same lock, so the
        // last-seen list and its pending counter cannot change while a snapshot is being taken
        // here.
        synchronized(this) {
            // A command that comes in before the command tree is dropped, not queued. Plain chat
            // goes straight on.
            if (!message.startsWith('/') || commandNodes != null) {
                val timestamp = Instant.now()
                // One salt and one timestamp are shared by every signature made for this message.
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

                // Takes a snapshot of the last-seen window. Bit i is set when slot i holds a
                // message, and the signatures list keeps the same order as the set bits. The
                // capacity of 20 matches the size of the list.
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()
                // The number of messages received since the last acknowledgement. It is sent with
                // this message and then cleared, which serves as the acknowledgement.
                val offset = lastSeenMessagesList.pending
                // Each signature's bytes are folded into a hash with multiplier 31, kept to 32
                // bits. Those hashes are then folded the same way into one checksum. With an empty
                // window the value stays 1.
                var checksum = 1L
                lastSeenMessagesList.forEachIndexed { i, msg ->
                    bitset[i] = msg != null
                    if (msg != null) {
                        signatures.add(msg.signature)
                        msg.pending = false
                        var sigHash = 1L
                        // Bytes are signed, so negative bytes lower the hash. For example, a
                        // one-byte signature {2} gives sigHash = 31*1 + 2 = 33, and as the only
                        // entry, checksum = 31*1 + 33 = 64.
                        msg.signature.forEach { sigHash = (31 * sigHash + it).toLong() and 0xffffffffL }
                        checksum = (31 * checksum + sigHash) and 0xffffffffL
                    }
                }
                // Only the low 8 bits are kept, and a result of 0 becomes 1. For example, a folded
                // value of 256 masks to 0 and is sent as 1.
                checksum = checksum and 0xff
                checksum = if (checksum == 0L) 1L else checksum

                // Removed the pending messages for the client
                lastSeenMessagesList.pending = 0

                // Signing needs all three values: the player uuid, the chat session id and the
                // private key. If any is missing, commands go through the unsigned packet and chat
                // is sent with a null signature.
                val uuid = mc_client.uuid
                val chatUUID = chatSessionUUID
                val privateKey = mc_client.privateKey

                if (message.startsWith('/')) {
                    val commandStr = message.substring(1)
                    val commands = if(uuid != null && chatUUID != null && privateKey != null) {
                        // This cannot be null here. The outer check lets commands through only
                        // when commandNodes is set, and it is never reset to null.
                        val commandNodes = commandNodes!!

                        // Only parses and does not execute. The handler itself acts as the command
                        // source.
                        val command = commandNodes.parse(StringReader(commandStr), this)
                        val string = command.reader.string

                        val context = command.context

                        val commands = collectArguments(string, context)

                        val rootNode = context.rootNode

                        // Goes through the chain of child contexts, which Brigadier creates for
                        // redirects, and collects their signable arguments too. It stops at the
                        // first child whose root node matches the top-level root.
                        var curr: CommandContextBuilder<BasePacketHandler>? = context.child
                        while (curr != null && curr.rootNode != rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Each signable argument is signed separately, over the argument text
                        // alone rather than the whole command. Each signature also uses up one
                        // chat session index, so a command with two such arguments moves
                        // chatSessionIndex forward by two.
                        commands.map { curr ->
                            var sig: ByteArray? = null

                            // Generate signature
                            val privateSignature = Signature.getInstance("SHA256withRSA")
                            privateSignature.initSign(mc_client.privateKey)
                            // The signed data is, in order: a version int of 1, the player UUID,
                            // the session UUID, the session index, the salt, the timestamp in
                            // seconds, the UTF-8 text with its length in front, then the count and
                            // the bytes of each last-seen signature. updateAndValidateSession
                            // checks incoming messages against the same layout.
                            privateSignature.update(Ints.toByteArray(1))
                            privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                            privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                            privateSignature.update(Longs.toByteArray(salt))
                            privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                            val strBytes = curr.second.toByteArray(StandardCharsets.UTF_8)
                            privateSignature.update(Ints.toByteArray(strBytes.size))
                            privateSignature.update(strBytes)
                            privateSignature.update(Ints.toByteArray(signatures.size))
                            for (it in signatures)
                                privateSignature.update(it)

                            sig = privateSignature.sign()

                            ArgumentSignature(curr.first, sig)
                        }
                    } else {
                        listOf()
                    }

                    // The packet carries the timestamp in milliseconds, while the signature
                    // covered whole seconds. The checksum is passed here as a byte.
                    if (uuid != null && chatUUID != null && privateKey != null)
                        super.send(
                            ServerboundChatCommandSignedPacket(
                                commandStr,
                                timestamp.toEpochMilli(),
                                salt,
                                commands,
                                offset,
                                bitset,
                                checksum.toByte()
                            )
                        )
                    else
                        super.send(ServerboundChatCommandPacket(commandStr))
                } else {
                    // Plain chat uses the same signed layout as command arguments, with the whole
                    // message as the text.
                    var signature: ByteArray? = null // Signature

                    if (uuid != null && chatUUID != null && privateKey != null) {
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                        privateSignature.update(Longs.toByteArray(salt))
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                        val strBytes = message.toByteArray(StandardCharsets.UTF_8)
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)
                        privateSignature.update(Ints.toByteArray(signatures.size))
                        for (it in signatures)
                            privateSignature.update(it)

                        signature = privateSignature.sign()
                    }

                    // A message sent without a signature still carries the offset, the bitset and
                    // the checksum, so it acknowledges the snapshot as well.
                    super.send(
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
    }

    /**
     * Uses CUSTOM_NAME before ITEM_NAME and serializes whichever is found. If neither is present,
     * or the stack has no component patch, the name is null; the lore is null when the patch has
     * none. The raw item id is both the table key and the last field of the result.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]

        val displayName =
            item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME)
                ?: item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME)
        val displayNameStr = if (displayName != null) DefaultComponentSerializer.get().serialize(displayName) else null

        val lore = item.dataComponentsPatch?.get(DataComponentTypes.LORE) as List<Component>?
        val loreStr = lore?.map { DefaultComponentSerializer.get().serialize(it) }?.toTypedArray()

        return WrappedItemStack(res.first, res.second, displayNameStr, loreStr, item.amount, item.id)
    }

    override fun respawn() {
        // Asks the server to respawn the player.
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        // The channel string is parsed as an adventure Key, which throws if it is not a valid key.
        super.send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * Confirms the teleport id when one is given, and then reports the new position and rotation,
     * with both the ground and collision flags false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null)
            send(ServerboundAcceptTeleportationPacket(teleportId))
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendClientTickEnd() {
        // Sends the shared end-of-tick packet instance.
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        // Tells the server that the player has finished loading, using the shared packet instance.
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand with zero yaw and pitch, and takes the next sequence number.
        super.send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0f, 0f))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Drops either one item or the whole stack from the held slot. The block position is sent
        // as zero with face DOWN, and the next sequence number is taken.
        super.send(ServerboundPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Vector3i.from(0, 0, 0), Direction.DOWN, sequence++))
    }

    override fun setItemInHand(slot: Int) {
        // Selects the hotbar slot given by the caller.
        super.send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {}

    override fun closeWindow(windowId: Int) {
        // Asks the server to close the given container.
        super.send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * The clicked stack is described to the server as a HashedStack made from the item's raw id
     * and count, with no components. The map of changed slots is sent empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        super.send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM,
            if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
            HashedStack(item.originalId, item.amount, mapOf(), setOf()), mapOf()))
    }

    override fun sendPreviewRequest(id: Int, message: String) {}

    /**
     * A drop click uses the same state id, carries no stack, and sends an empty map of changed
     * slots.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        super.send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM,
            if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null, mapOf()))
    }

    /**
     * Needs a chat session id, a certificate set and a public key; if any of them is null, the !!
     * operators throw. The key signature is Base64-decoded with flags 0.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(chatSessionUUID!!, mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(), mc_client.publicKey!!, Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)))
    }

    /**
     * Ultra-warm flag of the current dimension, set by updateDimensionType and passed on with
     * login and respawn wrappers.
     */
    private var currentUltraWarm = false
    /**
     * Dimension types keyed by registry name, filled from the dimension_type registry.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Maps a registry index to its dimension name, because login and respawn refer to the
     * dimension by index.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()
    /**
     * Chat-session state per player. An entry is created when INITIALIZE_CHAT arrives and removed
     * when the player info is removed; updateAndValidateSession reads and updates it.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Returns the registry index of the dimension. For an unknown key it returns -1, sets
     * ultraWarm to false, and leaves minY and sectionCount as they were.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        dimensions[dimensionId]?.let {
            val oldMinY = minY
            minY = it.min_y
            val height = it.height
            // Counts the 16-block sections from the lowest to the highest block. For example, minY
            // -64 and height 384 give (319 shr 4) + 1 - (-4) = 19 + 1 + 4 = 24 sections.
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)

            // Stored chunks read minY at call time, so after it changes their sections would map
            // to different heights. The client is told to refresh its chunk data.
            if (oldMinY != minY)
                mc_client.onChunkDataChanged()
        }
        currentUltraWarm = dimensions[dimensionId]?.ultraWarm ?: false
        return dimensions[dimensionId]?.id ?: -1
    }

    /**
     * Reads only the color name and the italic flag from the NBT style and ignores all other keys.
     * A null tag gives an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): net.kyori.adventure.text.format.Style {
        val builder = net.kyori.adventure.text.format.Style.style()
        if (styleTag != null) {
            if (styleTag.containsKey("color")) builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            if (styleTag.containsKey("italic") && styleTag.getBoolean("italic")) builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
        }
        return builder.build()
    }

    // TextDecoration needs an adventure Style, so the NBT style is converted first
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        val style = nbtMapToStyle(style)
        // Any parameter other than the three named ones is mapped by its enum name, which throws
        // if TextDecoration has no constant with that name. Duplicates collapse in the resulting
        // set.
        val parameters = parameters.map { when(it) {
            ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
            ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
            ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
            else -> TextDecoration.Parameter.valueOf(it.name)
        }
        }.toSet()
        return TextDecoration(translationKey, style, parameters)
    }

    /**
     * Returns a wrapper for packets the client acts on. It returns null for packets that only
     * update this handler's state, for the branches noted below, and for packet types not listed
     * here. Several branches change handler state before returning.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when (packet) {
            is ClientboundEntityPositionSyncPacket -> return WrappedSyncEntityPosition(
                packet.id,
                packet.position,
                packet.deltaMovement,
                packet.yRot,
                packet.xRot,
                packet.isOnGround
            )
            is ClientboundLoginFinishedPacket -> {
                // Keeps only the profile's UUID from the finished login.
                return WrappedClientboundGameProfilePacket(packet.profile.id)
            }
            is ClientboundRegistryDataPacket -> {
                // The position of each registry entry becomes its chat type id. Entries without a
                // chat compound are skipped, but they still use up an index.
                if (packet.registry.value() == "chat_type") {
                    packet.entries.forEachIndexed { idx, it ->
                        it.data?.getCompound("chat")?.let {
                            val style = nbtMapToStyle(it.getCompound("style"))
                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)

                            @Suppress("UNCHECKED_CAST")
                            it.getList("parameters", NbtType.STRING)
                                .forEach { parameters.add(TextDecoration.Parameter.valueOf(it.uppercase(
                                    Locale.ROOT))) }

                            @Suppress("UNCHECKED_CAST")
                            chatTypes.put(idx, TextDecoration(it.getString("translation_key"), style, parameters))
                        }
                    }
                }
                // As with chat types, the position of each entry becomes its dimension id, and it
                // is recorded in both directions.
                if (packet.registry.value() == "dimension_type") {
                    packet.entries.forEachIndexed { idx, it ->
                        val dimensionName = it.id
                        dimensions[dimensionName] = MinecraftDimension(0, 255, 0)

                        // Missing values default to a minimum height of 0 and a height of 256.
                        val minY = it.data?.getInt("min_y") ?: 0
                        val height = it.data?.getInt("height", 256) ?: 256
                        // If there is no ultrawarm tag, only a dimension whose path is the_nether
                        // counts as ultra-warm. For example, minecraft:the_nether gives true and
                        // minecraft:overworld gives false.
                        val isNether = dimensionName.toString().substringAfter(':') == "the_nether"
                        dimensions[dimensionName] = MinecraftDimension(idx, height, minY, it.data?.getBoolean("ultrawarm", isNether) ?: isNether)
                        dimensionIdToName.put(idx, dimensionName)
                    }
                }
            }
            is ClientboundLoginPacket -> {
                // The spawn info names the dimension by registry index. The index is turned back
                // into its name before the world height is updated.
                val dimension = dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]
                val dimensionType = updateDimensionType(dimension)
                return WrappedServerJoinGamePacket(packet.entityId, dimensionType, currentUltraWarm)
            }
            is ClientboundDisguisedChatPacket -> {
                // Registry chat types are looked up by id, and an inline chat type is converted on
                // the spot. An id that is not in the registry gives a null decoration, and the raw
                // message is then used as it is.
                val decoration = (if (packet.chatType.isId) chatTypes[packet.chatType.id()] else (packet.chatType.custom() as ChatType).let { toTextDecoration(it.chat().translationKey(), it.chat().style(), it.chat().parameters()) })

                val nativeMessage = if (decoration != null) {
                    val message = Component.translatable().key(decoration.translationKey()).style(decoration.style())
                    val args = ArrayList<Component?>(3)
                    // Arguments are added in a fixed order of target, sender, then content, each
                    // only when the decoration names that parameter.
                    if (decoration.parameters().contains(TextDecoration.Parameter.TARGET)) args += packet.targetName
                    if (decoration.parameters().contains(TextDecoration.Parameter.SENDER)) args += packet.name
                    if (decoration.parameters().contains(TextDecoration.Parameter.CONTENT)) args += packet.message

                    message.args(args)
                    message.build()
                } else {
                    packet.message
                }
                return WrappedServerChatPacket("PLAYER", nativeMessage)
            }
            is ClientboundDeleteChatPacket -> {
                packet.messageSignature?.let {
                    synchronized(this) {
                        // Removing the signature keeps a deleted message out of every later
                        // last-seen snapshot.
                        if (it.messageSignature != null) lastSeenMessagesList.remove(it.messageSignature!!)
                    }
                }
            }
            is ClientboundCommandsPacket -> {
                val nodes = packet.nodes
                // The resolver builds Brigadier nodes from the flat node list, and resolving from
                // firstNodeIndex yields the root node.
                val resolver = CommandResolver_v1_21_11(nodes)

                val node = resolver.resolve(packet.firstNodeIndex)

                // Register command nodes
                commandNodes = CommandDispatcher(node as RootCommandNode<BasePacketHandler>)
            }
            is ClientboundPlayerChatPacket -> {
                // Only messages with no unsigned replacement content are checked. The check runs
                // before signatureCache.push, so id lookups see the cache as it was before this
                // message.
                val verified =
                    if (packet.unsignedContent == null) updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp) else false
                // Last-seen entries that carry only an id are resolved from the cache first, and
                // then this message's signature is added.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                val message = packet.unsignedContent ?: Component.text(packet.content)

                // Update last seen
                val signature = packet.messageSignature
                // Messages without a signature, or with an empty one, are not tracked in the
                // last-seen window.
                if (signature != null && signature.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(signature, true)

                        // Once more than 64 messages are waiting for acknowledgement, an
                        // acknowledgement carrying that count is sent and the counter is cleared.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Get the TextDecoration for the message
                val decoration = (if (packet.chatType.isId) chatTypes[packet.chatType.id()] else (packet.chatType.custom() as ChatType).let { toTextDecoration(it.chat().translationKey(), it.chat().style(), it.chat().parameters()) })

                val nativeMessage = if (decoration != null) {
                    val translatable = Component.translatable().key(decoration.translationKey()).style(decoration.style())
                    val args = ArrayList<Component?>(3)
                    if (decoration.parameters().contains(TextDecoration.Parameter.TARGET)) args += packet.targetName
                    if (decoration.parameters().contains(TextDecoration.Parameter.SENDER)) args += packet.name
                    // The content argument is the unsigned replacement when the server sent one,
                    // and otherwise the signed text as a plain component.
                    if (decoration.parameters().contains(TextDecoration.Parameter.CONTENT)) args += message

                    translatable.args(args)
                    translatable.build()
                } else {
                    message
                }
                return WrappedServerChatPacket("PLAYER", nativeMessage)
            }
            is ClientboundSystemChatPacket -> return WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            is ClientboundCommandSuggestionsPacket -> return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ClientboundPlayerInfoUpdatePacket -> {
                // Only entries that come with INITIALIZE_CHAT and have a session id set up
                // chat-signature state.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if (it.sessionId != null) {
                            // A new session starts at index 0 with the chain intact, replacing any
                            // earlier state for that player.
                            players[it.profileId] = PlayerInfo(it.publicKey, it.sessionId, 0, true)
                        }
                    }
                }
                // Only adding a player and updating a display name are passed on, as codes 0 and
                // 1; every other action is dropped from the list.
                return WrappedServerPlayerListEntryPacket(packet.actions.mapNotNull { when(it) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> null
                } }, packet.entries.map {
                    Entry(it.profile?.id,
                        it.profile?.name,
                        it.displayName,
                        it.profile?.getProperty("textures")?.value?.let {
                            try {
                                with(
                                    JSONObject(String(Base64.decode(it, 0), Charsets.UTF_8))
                                        .getJSONObject("textures")
                                ) {
                                    getJSONObject("SKIN").getString("url")
                                }
                            } catch (_: Exception) {
                                null
                            }
                        },
                        it.publicKey
                    )
                })
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removing a player also discards their chat chain state.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                // Action code 2 marks removal, and each entry carries only the profile id.
                return WrappedServerPlayerListEntryPacket(
                    2,
                    packet.profileIds.map { Entry(it, null, null) }
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are mapped by enum name. Each one must have a
                // WrappedPositionElement constant with the same name, or valueOf throws.
                return WrappedServerPlayerPositionRotationPacket(packet.position.x, packet.position.y, packet.position.z,
                    packet.yRot, packet.xRot, packet.relatives.map { WrappedPositionElement.valueOf(it.name) },
                    packet.id, Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
                )
            }
            is ClientboundPlayerRotationPacket -> return WrappedServerPlayerRotationPacket(
                packet.yRot,
                packet.xRot,
                packet.isRelativeY,
                packet.isRelativeX
            )
            is ClientboundHelloPacket -> {
                // The wrapper carries none of the packet's fields.
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> return WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            is ClientboundOpenScreenPacket -> {
                // Chest-style grids and the 3x3 grid map to the generic inventory type. Every
                // other container type is marked UNUSED.
                val windowType = when (packet.type) {
                    ContainerType.GENERIC_9X1,
                    ContainerType.GENERIC_9X2,
                    ContainerType.GENERIC_9X3,
                    ContainerType.GENERIC_9X4,
                    ContainerType.GENERIC_9X5,
                    ContainerType.GENERIC_9X6,
                    ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }
                return WrappedServerOpenWindowPacket(packet.containerId, windowType, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ClientboundContainerSetContentPacket -> {
                // The state id is stored for later clicks. Empty slots stay null in the item list.
                stateId = packet.stateId
                return WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map { it?.let { createWrappedItemStack(it) };})
            }
            is ClientboundContainerSetSlotPacket -> {
                // A single-slot update also refreshes the stored state id, and an empty slot is
                // passed on as null.
                stateId = packet.stateId
                return WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                   packet.item?.let { createWrappedItemStack(it) }
                )
            }
            is ClientboundSetHeldSlotPacket -> return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ClientboundContainerClosePacket -> return WrappedServerCloseWindowPacket(packet.containerId)
            is ClientboundRespawnPacket -> {
                // Respawn can switch dimensions, so the world height and ultra-warm flag are
                // updated before the wrapper is built.
                val dimension = dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]
                val dimensionType = updateDimensionType(dimension)
                return WrappedServerRespawnPacket(dimensionType, currentUltraWarm)
            }
            is ClientboundSetHealthPacket -> return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ClientboundResourcePackPushPacket -> return WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            is ClientboundSectionBlocksUpdatePacket -> return WrappedServerMultiBlockChangePacket(
                packet.entries
                    .map {
                        // Each record copies the absolute block position and the new block state
                        // id.
                        WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                    }
            )
            is ClientboundBlockUpdatePacket -> return WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block
                )
            )
            is ClientboundLevelChunkWithLightPacket -> {
                // Exactly sectionCount sections are read from the buffer, so the count must match
                // the dimension set by the last login or respawn.
                val buf: ByteBuf = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks = Array(sectionCount) {
                    MinecraftTypes.readChunkSection(buf, blockIdMap.size, biomes)
                }
                // The chunk wrapper is an inner class, so it reads minY and blockIdMap from this
                // handler each time it is used.
                return WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> return WrappedUnloadChunkPacket(packet.x, packet.z)
            is ClientboundMapItemDataPacket -> if (packet.data != null) return WrappedMapDataPacket(
                packet.mapId,
                packet.data!!.columns,
                packet.data!!.rows,
                packet.data!!.x,
                packet.data!!.y,
                packet.data!!.data
            )
            is ClientboundUpdateMobEffectPacket -> return WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
            is ClientboundRemoveMobEffectPacket -> return WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ClientboundUpdateAttributesPacket -> return WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    // Operations are sent as ordinal numbers, so the order of the library enum
                    // decides the codes.
                    WrappedAttribute(it.type.identifier.toString(), it.value,
                        it.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }
                    )
                }
            )
            is ClientboundExplodePacket -> return packet.playerKnockback?.let { WrappedExplosionKnockbackPacket(it.x, it.y, it.z) }
            is ClientboundSetEntityMotionPacket -> return WrappedEntityVelocityPacket(
                packet.entityId,
                Vec3D(packet.movement.x, packet.movement.y, packet.movement.z)
            )
            is ClientboundPingPacket -> return WrappedServerPingPacket(packet.id)
            is ClientboundTickingStatePacket -> return WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            is ClientboundChunkBatchStartPacket -> chunkBatchStartTime = System.currentTimeMillis()
            is ClientboundChunkBatchFinishedPacket -> {
                val chunkBatchTime = Math.max(1, System.currentTimeMillis() - chunkBatchStartTime) // Prevents Division by Zero
                // Reports chunks per 50 ms tick. For example, 10 chunks in 100 ms gives 10 * 50 /
                // 100 = 5.
                val desiredChunksPerTick = packet.batchSize * 50f / chunkBatchTime
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))

            }
        }

        // Reached by packets that only change state, by unhandled packets, and by the map branch
        // when there is no data.
        return null
    }

    /**
     * Checks a signed message from another player against their chat session. It returns true only
     * when the sender has a session and both the index check and the RSA check pass.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val player = players[sender]
        if (player != null && player.hasChainIntegrity) {
            // The chain breaks when a different signature comes with an index that is not higher
            // than the stored one. For example, a stored index of 5 and a new message at index 5
            // with other bytes breaks it, while the same signature repeated passes.
            if (player.lastSignature != null && !player.lastSignature.contentEquals(messageSignature) && index <= player.sessionIndex)
                player.hasChainIntegrity = false
            else {
                // Update state
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        // The signed data mirrors what _sendMessage produces, but uses the sender's UUID, their
        // session id and their public key.
        if (player != null && player.hasChainIntegrity) {
            // Verify signature
            val privateSignature = Signature.getInstance("SHA256withRSA")
            privateSignature.initVerify(player.publicKey)
            privateSignature.update(Ints.toByteArray(1))
            privateSignature.update(Longs.toByteArray(sender.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(sender.leastSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
            privateSignature.update(Ints.toByteArray(index))
            privateSignature.update(Longs.toByteArray(salt))
            // Incoming timestamps are in milliseconds and are cut down to whole seconds to match
            // the signed layout. For example, 12,345 ms gives 12.
            privateSignature.update(Longs.toByteArray(timeStamp / 1000))
            val strBytes = content.toByteArray(StandardCharsets.UTF_8)
            privateSignature.update(Ints.toByteArray(strBytes.size))
            privateSignature.update(strBytes)
            // An entry the server gives by index is taken from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))
            for (it in lastSeenMessages)
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }

            // A missing signature fails the check. A failure clears the chain flag, so later
            // messages from this sender are not verified again until a new INITIALIZE_CHAT resets
            // their state.
            val hasChain = messageSignature != null && privateSignature.verify(messageSignature)

            player.hasChainIntegrity = hasChain
        }

        // A sender with no chat session always counts as unverified.
        return player?.hasChainIntegrity ?: false
    }

    /**
     * Gives the sections of one decoded chunk through absolute block heights, using the handler's
     * current minY.
     */
    inner class ChunkWrapper_v1_19(
        override val x: Int,
        override val z: Int,
        val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {
        override val chunkMinY: Int get() = minY
        /**
         * For example, 24 sections with minY -64 give a top of 24*16 - 64 - 1 = 319.
         */
        override val chunkMaxY: Int get() = chunks.size * 16 + minY - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Heights are moved to start at the bottom of the chunk. For example, with minY -64, y
            // 37 becomes 101, which is section 6, row 5. Ids outside the block table give null.
            val y = y - minY
            // floorDiv keeps heights below the lowest section out of range
            return chunks.getOrNull(Math.floorDiv(y, 16))?.getBlock(x, y % 16, z)
                ?.let { if (it < 0 || it >= blockIdMap.size) null else blockIdMap[it] }
        }

        /**
         * The base class receives the height measured from the bottom of the chunk, and the
         * matching section is updated when one exists.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            super.setBlock(x, y, z, id)
            chunks.getOrNull(Math.floorDiv(y, 16))?.setBlock(x, y % 16, z, id)
        }
    }
}
