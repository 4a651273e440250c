/*
 * Adapts a Minecraft client to one protocol release by translating between the shared wrapper
 * types and MCProtocolLib packets in both directions. Outgoing actions such as movement, inventory
 * clicks, settings and chat arrive through the overridden send methods and become serverbound
 * packets. Going the other way, getPacketWrapper turns each clientbound packet into a wrapper, or
 * into null after it has only updated local state. Registry data received earlier fills the
 * chat-type and dimension tables that later login, respawn, chat and chunk packets read, so those
 * registries must be handled first. Chat signing and chat verification share the last-seen message
 * window, the signature cache and the per-player session records, and every access to the
 * last-seen window shown here happens under a lock on the handler.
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

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

import java.nio.charset.StandardCharsets
import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.EnumSet
import java.util.Locale
import java.util.UUID

import kotlin.math.max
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
import org.geysermc.mcprotocollib.v1_21_6.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_6.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * The collision, block and item tables are loaded eagerly during construction from resources named
 * for this release, so they are ready before the first packet is handled.
 */
class PacketHandler_v1_21_6(client: MinecraftClient,
                            mods: List<Mod>,
                            resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = PacketHandler_v1_21_6::class.java.simpleName

    /**
     * Returns the shape table declared just below; the property is initialised during
     * construction, before any caller can reach this method.
     */
    override fun getCollisions() = collisions
    /**
     * One array of bounding boxes per entry of the shape table, read from the bundled collision
     * resource.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_6"))

    /**
     * Counter placed in each command suggestion request; it starts at 1 and grows by one for every
     * request actually sent.
     */
    private var tabRequests = 1

    /**
     * Lookup from block-state id to block, used by the chunk wrappers; ids outside the array read
     * as no block.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_6"))
    /**
     * Lookup from item id to a pair of values that become the first two fields of each wrapped
     * item stack.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_21_6"))
    /**
     * Window of recently seen chat signatures, sized 20 to match the 20-bit acknowledgement bitset
     * built when chat is sent; its pending count tracks received messages not yet acknowledged.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Keeps signatures of received chat so that a last-seen entry given only by id can be turned
     * back into signature bytes, both for verification and for later caching.
     */
    private val signatureCache = SignatureCache()
    /**
     * Sequence number shared by item use and drop actions; each such packet takes the current
     * value and then increments it.
     */
    var sequence: Int = 0
    /**
     * Command tree from the latest commands packet. It is null until one arrives, and while it is
     * null slash-prefixed messages are dropped by _sendMessage.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * State id from the latest container content or slot packet, echoed in every container click
     * and container drop sent afterwards.
     */
    var stateId = 0

    /**
     * Number of 16-block sections per chunk column in the current dimension, set by
     * updateDimensionType and used as the exact count of sections read from chunk data.
     */
    var sectionCount = 0
    /**
     * Lowest block Y of the current dimension; chunk wrappers read it live to turn a world Y into
     * a section index.
     */
    var minY = 0

    /**
     * Wall-clock time at which the current chunk batch began, used to measure how fast the batch
     * arrived.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Sends client settings in which only the view distance varies; the locale, chat visibility,
     * skin parts, main hand, the two boolean flags and the particle level are fixed values.
     */
    public override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                HandPreference.LEFT_HAND,
                false,
                false,
                ParticleStatus.MINIMAL
        ))
    }

    public override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports a pushed resource pack as accepted and then as successfully loaded, in that order
     * and under the same pack id; a wrapper whose id is null throws at the !! before anything is
     * sent.
     */
    public override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    public override fun sendPlayerPositionPacket(
            x: Double,
            y: Double,
            z: Double,
            onGround: Boolean,
            horizontalCollision: Boolean
    ) {
        // The packet constructor takes the ground and collision flags before the coordinates, the
        // reverse of this method's parameter order.
        send(ServerboundMovePlayerPosPacket(
                onGround,
                horizontalCollision,
                x, y, z))
    }

    public override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        // Same flag-first argument order as the position packet, followed by yaw and pitch.
        send(ServerboundMovePlayerRotPacket(
                onGround,
                horizontalCollision,
                yaw, pitch))
    }

    public override fun sendPlayerPositionRotationPacket(
            x: Double,
            y: Double,
            z: Double,
            yaw: Float,
            pitch: Float,
            onGround: Boolean,
            horizontalCollision: Boolean
    ) {

        // Flags first, then position, then rotation, as the packet constructor expects.
        send(ServerboundMovePlayerPosRotPacket(
                onGround,
                horizontalCollision,
                x, y, z, yaw, pitch))
    }

    public override fun sendTabCompletePacket(message: String) {
        // Only slash-prefixed input is sent for suggestions; plain chat gets no request and does
        // not advance the counter.
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Returns name and text pairs for every parsed argument in this one context whose type is the
     * signable message type, in the order the nodes were parsed. The text is cut from the full
     * input with the argument's string range, so for input "msg someone hello world" with a
     * signable last argument the pair holds "hello world". Child contexts are not visited here;
     * the caller walks them.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        for (node in context.nodes) {
            if (node.node is ArgumentCommandNode<*, *> && (node.node as ArgumentCommandNode<*, *>).type is SignableMessageArgumentType_v1_21_6) {
                val signableArgument = context.arguments.get((node.node as ArgumentCommandNode<*, *>).name)
                if (signableArgument != null) {
                    val signableArgumentString = signableArgument.range.get(string)
                    list.add(Pair((node.node as ArgumentCommandNode<*, *>).name, signableArgumentString))
                }
            }
        }

        return list
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Holds the handler lock for the whole send, the same lock taken when received chat adds
        // or deletes last-seen entries, so the bitset, offset, checksum and pending reset all
        // describe one snapshot of the window.
        synchronized(this) {
            // Commands cannot be parsed for signing before a command tree arrives, so they are
            // dropped without sending anything until then.
            if (message.startsWith('/') && commandNodes == null)
                return

            // One timestamp and one salt are shared by the message signature and every argument
            // signature of a command, and the same values go into the packet.
            val timestamp = Instant.now()
            // Salt drawn from almost the whole Long range; the upper bound of nextLong is
            // exclusive, so Long.MAX_VALUE itself is never chosen.
            val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

            // Bit i records whether slot i of the last-seen window holds a message; 20 bits match
            // the window size.
            val bitset = BitSet(20)
            val signatures = ObjectArrayList<ByteArray>()

            // Number of messages received since the last acknowledgement, captured here before it
            // is reset below.
            val offset = lastSeenMessagesList.pending

            // Rolling hash with multiplier 31 over every seen signature, in window order, using
            // UInt arithmetic that wraps on overflow; Byte.toUInt sign-extends negative bytes.
            // Example with one seen signature of bytes 1 and 2: sigHash = 31*(31*1+1)+2 = 994,
            // checksum = 31*1+994 = 1025, and masking to the low byte below gives 1.
            var checksum = 1L.toUInt()

            lastSeenMessagesList.forEachIndexed { i2, msg ->
                if (msg != null) {
                    // Each seen message contributes its signature to the signed data and is marked
                    // as no longer pending.
                    bitset.set(i2, true)
                    signatures.add(msg.signature)
                    msg.pending = false

                    var sigHash = 1L.toUInt()
                    msg.signature.forEach { sigHash = 31.toUInt() * sigHash + it.toUInt() }
                    checksum = 31.toUInt() * checksum + sigHash
                } else {
                    bitset.set(i2, false)
                }
            }

            // Only the low byte is kept and zero becomes 1, so the value sent always lies in
            // 1..255.
            checksum = checksum and 0xFFu
            checksum = if (checksum == 0u) 1u else checksum

            // Sending chat acknowledges everything seen so far, so the pending count restarts at
            // zero.
            lastSeenMessagesList.pending = 0

            // Signing needs the player UUID, a chat session UUID and a private key; if any of the
            // three is null the message or command goes out unsigned.
            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey

            if (message.startsWith('/')) {
                val commandStr = message.substring(1)
                var commandSignatures: List<ArgumentSignature>

                if (uuid != null && chatUUID != null && privateKey != null) {
                    // Parses the command text against the server's tree with this handler as the
                    // source, so signable arguments can be found by their parse ranges.
                    val command = commandNodes!!.parse(StringReader(commandStr), this)

                    val string = command.reader.getString()
                    val context = command.context

                    var commands: ArrayList<Pair<String, String>> = collectArguments(string, context)

                    // Also collects signable arguments from child contexts created by redirects,
                    // stopping when a child's root node equals the outer root node.
                    var curr = context.child
                    while (curr != null && curr.rootNode != context.rootNode) {
                        commands.addAll(collectArguments(string, curr))
                        curr = curr.child
                    }

                    // Each signable argument is signed separately, its own text standing in as the
                    // message body; every signature consumes one value of chatSessionIndex, so a
                    // command with two such arguments advances it by two.
                    commandSignatures = commands.map {
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
                        // Signed layout: version int 1, player UUID, session UUID, per-session
                        // index, salt, timestamp in seconds, length-prefixed UTF-8 text, then the
                        // count and bytes of every last-seen signature; updateAndValidateSession
                        // checks incoming chat against the same layout.
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                        privateSignature.update(Longs.toByteArray(salt))
                        // The signature covers whole seconds while the packet carries milliseconds
                        // from the same Instant.
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                        val strBytes = it.second.toByteArray(StandardCharsets.UTF_8)
                        privateSignature.update(Ints.toByteArray(strBytes.size)) // message length bytes
                        privateSignature.update(strBytes) // message bytes
                        privateSignature.update(Ints.toByteArray(signatures.size)) // signatures length bytes

                        signatures.forEach { privateSignature.update(it) }

                        val signature = privateSignature.sign()

                        ArgumentSignature(it.first, signature)
                    }
                } else {
                    // Without signing material no argument signatures are built, and the unsigned
                    // command packet is sent below.
                    commandSignatures = emptyList()
                }

                if (uuid != null && chatUUID != null && privateKey != null) {
                    // The signed command carries the argument signatures together with the
                    // acknowledgement offset, bitset and checksum byte computed above.
                    send(ServerboundChatCommandSignedPacket(
                            commandStr,
                            timestamp.toEpochMilli(),
                            salt,
                            commandSignatures,
                            offset,
                            bitset,
                            checksum.toByte()
                    ))
                } else {
                    // The unsigned command path sends only the command text, without
                    // acknowledgement fields.
                    send(ServerboundChatCommandPacket(commandStr))
                }
            } else {
                // Signature for plain chat, or null when signing material is missing; the chat
                // packet is sent either way, unsigned when this is null.
                val bs: ByteArray? = if (uuid != null && chatUUID != null && privateKey != null) {
                    val privateSignature = Signature.getInstance("SHA256withRSA")
                    privateSignature.initSign(mc_client.privateKey)
                    privateSignature.update(Ints.toByteArray(1))
                    privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                    // Consumes one session index per signed chat message.
                    privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                    privateSignature.update(Longs.toByteArray(salt))
                    privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                    val strBytes = message.toByteArray(StandardCharsets.UTF_8)
                    privateSignature.update(Ints.toByteArray(strBytes.size)) // message length bytes
                    privateSignature.update(strBytes) // message bytes
                    privateSignature.update(Ints.toByteArray(signatures.size)) // signatures length bytes

                    signatures.forEach { privateSignature.update(it) }

                    privateSignature.sign()
                } else { // Can't sign the message
                    null
                }

                // Plain chat always carries the acknowledgement offset, bitset and checksum,
                // whether or not it is signed.
                send(ServerboundChatPacket(
                        message,
                        timestamp.toEpochMilli(),
                        salt,
                        bs,
                        offset,
                        bitset,
                        checksum.toInt()
                ))
            }
        }
    }

    /**
     * Builds a wrapper from the item table entry for the stack's id; an id outside that table
     * throws ArrayIndexOutOfBoundsException. A custom name wins over the base item name, and
     * whichever is found, as well as each lore line, is serialised with the shared component
     * serializer. Name and lore stay null when the stack's component patch lacks them, and the raw
     * item id and amount are passed along as well.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]
        var displayName = item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME)
        if (displayName == null)
            displayName = item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME)
        val displayNameString =
                displayName?.let { DefaultComponentSerializer.get().serialize(it) }
        val loreString = (item.dataComponentsPatch?.get(DataComponentTypes.LORE))
                ?.map { lore ->
                    DefaultComponentSerializer.get().serialize(lore)
                }?.toTypedArray()

        return WrappedItemStack(
                res.first,
                res.second,
                displayNameString,
                loreString,
                item.amount,
                item.id
        )
    }

    public override fun respawn() {
        // Asks the server to respawn the player through the client command packet.
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    public override fun sendPluginMessage(channel: String, data: ByteArray) {
        // The channel string is turned into a key, so it must be a valid namespaced key or Key.key
        // throws.
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    public override fun sendClientTeleportConfirmPacket(
            x: Double,
            y: Double,
            z: Double,
            yaw: Float,
            pitch: Float,
            teleportId: Int?
    ) {
        // Confirms a server teleport only when an id is given, then always reports the position
        // and rotation, marked as not on ground and without horizontal collision.
        if (teleportId != null)
            send(ServerboundAcceptTeleportationPacket(teleportId))

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    public override fun useItem(item: WrappedItemStack) {
        // Uses the main hand with zero yaw and pitch and takes the next shared sequence number.
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0.0f, 0.0f))
    }

    public override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Drop actions send a zero block position and a downward face, with DROP_ITEM for a single
        // item and DROP_ITEM_STACK for the whole stack, and take the next shared sequence number.
        send(
                ServerboundPlayerActionPacket(
                        if (singleDrop) PlayerAction.DROP_ITEM
                        else PlayerAction.DROP_ITEM_STACK,
                        Vector3i.from(0, 0, 0),
                        Direction.DOWN,
                        sequence++
                )
        )
    }

    public override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Sends a click using the latest stateId. The carried item is described as a hashed stack
     * built from its raw id and amount with no component entries, and no changed slots are
     * reported.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
                ServerboundContainerClickPacket(
                        windowId,
                        stateId,
                        slot,
                        ContainerActionType.CLICK_ITEM,
                        if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                        HashedStack(item.originalId, item.amount, mapOf(), setOf()),
                        mapOf()
                )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
        //no need to do anything
    }

    /**
     * Dropping from a window uses the same click packet with no carried item; singleDrop drops one
     * item from the slot, otherwise its whole stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
                ServerboundContainerClickPacket(
                        windowId,
                        stateId,
                        slot,
                        ContainerActionType.DROP_ITEM,
                        if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
                        null,
                        mapOf()
                )
        )
    }

    /**
     * Announces the chat session used for signing. chatSessionUUID, the certificates and the
     * public key must all be set, or a NullPointerException is thrown before sending; the expiry
     * goes out as epoch milliseconds and the key signature is Base64-decoded with flags 0.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(
                chatSessionUUID!!,
                mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
                mc_client.publicKey!!,
                Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)
        ))
    }

    /**
     * Chat decorations by registry index, filled from chat_type registry data and looked up by id
     * when chat arrives.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()

    /**
     * Ultra-warm flag of the current dimension, set by updateDimensionType and copied into join
     * and respawn wrappers.
     */
    private var currentUltraWarm = false;
    /**
     * Applies the named dimension's floor and height and returns its registry index, or -1 when
     * the key is not in the table. An unknown key leaves minY and sectionCount as they were but
     * still clears the ultra-warm flag.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]

        if (dimension != null) {
            val oldMinY = minY;
            minY = dimension.min_y;

            // Counts sections from the floor's section up to the top block's section, inclusive.
            // Example: minY -64 and height 384 give ((319 shr 4) + 1) - (-64 shr 4) = 20 + 4 = 24.
            sectionCount = ((((dimension.height + minY - 1) shr 4) + 1) - (minY shr 4))

            // Only a change of floor triggers onChunkDataChanged; chunk wrappers read minY live,
            // so their Y mapping has just shifted.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged();
            }
        }

        currentUltraWarm = dimension?.ultraWarm ?: false;
        return dimension?.id ?: -1
    }

    /**
     * Dimension records keyed by registry key, each holding its registry index, height, floor and
     * ultra-warm flag.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Reverse map from the registry index carried by login and respawn packets to the dimension
     * key.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()

    /**
     * Chat session data per player UUID, added when chat is initialised for a player and removed
     * when the player leaves the list.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Builds a style from a chat type's NBT style. Only a named color and an italic flag set to
     * true are read, and a null tag gives an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()
        if (styleTag != null) {
            if (styleTag.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }

            if (styleTag.containsKey("italic") && styleTag.getBoolean("italic"))
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
        }

        return builder.build()
    }

    /**
     * Converts an inline chat type from a chat packet into the same decoration type that chatTypes
     * holds. The three known parameters map directly; any other is looked up by name, and valueOf
     * throws if no constant matches.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        val style = nbtMapToStyle(style)

        val set = parameters.map {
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
     * Translates one clientbound packet into a wrapper for the shared client, or returns null when
     * the packet only updates state here or is not handled. Some branches also send replies
     * directly, namely chat acknowledgements and chunk batch rates. Registry packets must be
     * processed before the login, respawn and chat packets that refer to their indices.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundEntityPositionSyncPacket -> WrappedSyncEntityPosition(packet.id, packet.position, packet.deltaMovement, packet.yRot, packet.xRot, packet.isOnGround)
            is ClientboundLoginFinishedPacket -> WrappedClientboundGameProfilePacket(packet.profile.id)
            is ClientboundRegistryDataPacket -> {
                // Chat types are indexed by their position in the registry packet, which is the id
                // later chat packets use; entries without a chat element leave their index unset,
                // so a lookup for it gives null.
                if (packet.registry.value() == "chat_type") {
                    for ((idx, tag) in packet.entries.withIndex()) {
                        val chat = tag.data?.getCompound("chat")
                        if (chat != null) {
                            val translationKey: String = chat.getString("translation_key")
                            val style = chat.getCompound("style")
                            val style1 = nbtMapToStyle(style)
                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            // Parameter names are upper-cased with the root locale to match the
                            // enum constants; an unknown name makes valueOf throw.
                            for (parameter in (chat.getList("parameters", NbtType.STRING) as List<String>)) {
                                parameters.add(TextDecoration.Parameter.valueOf(parameter.uppercase(Locale.ROOT)))
                            }

                            chatTypes.put(idx, TextDecoration(
                                    translationKey,
                                    style1,
                                    parameters
                            ))
                        }
                    }
                }

                if (packet.registry.value() == "dimension_type") {
                    for ((idx, tag) in packet.entries.withIndex()) {
                        // A default record is put first and then replaced under the same key by
                        // the record built from the entry's data.
                        dimensions.put(tag.id, MinecraftDimension(
                                0,
                                255,
                                0
                        ));

                        // Missing data falls back to floor 0 and height 256; ultra-warm defaults
                        // to true only for a key whose path is the_nether, unless the entry sets
                        // it explicitly.
                        val min_y = tag.data?.getInt("min_y") ?: 0;
                        val height = tag.data?.getInt("height", 256) ?: 256;
                        val isNether = tag.id.toString().substringAfter(':') == "the_nether";
                        dimensions.put(tag.id, MinecraftDimension(
                                idx,
                                height,
                                min_y,
                                tag.data?.getBoolean("ultrawarm", isNether) ?: isNether
                        ));
                        // Position in the packet becomes the dimension id that login and respawn
                        // packets refer to.
                        dimensionIdToName.put(idx, tag.id);
                    }
                }

                // Registry data produces no wrapper.
                null
            }
            is ClientboundLoginPacket -> {
                // Resolves the spawn dimension index to its key and applies its height before the
                // join wrapper is built, so chunks that follow are read with the right section
                // count.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension));
                WrappedServerJoinGamePacket(
                        packet.entityId,
                        index, //dimension id
                        currentUltraWarm
                )
            }
            is ClientboundDisguisedChatPacket -> {
                // Chat types given by id come from the registry table, inline ones are converted
                // on the spot; an id missing from the table yields null, and the raw message is
                // then used.
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id())?:null
                else toTextDecoration((packet.chatType.custom() as ChatType).chat().translationKey(), (packet.chatType.custom() as ChatType).chat().style(), (packet.chatType.custom() as ChatType).chat().parameters())
                if (decoration != null) {
                    val withDecoration = Component.translatable()
                            .key(decoration.translationKey())
                            .style(decoration.style())

                    val parameters = decoration.parameters()

                    // Arguments are added in the fixed order target, sender, content, for
                    // whichever of them the decoration lists.
                    val args = ArrayList<Component>(3)

                    if (parameters.contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)

                    if (parameters.contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)

                    if (parameters.contains(TextDecoration.Parameter.CONTENT))
                        args.add(packet.message)

                    withDecoration.args(args)
                    val message = withDecoration.build()

                    // The decorated message is reported as player chat.
                    WrappedServerChatPacket(
                            "PLAYER",
                            message
                    )
                } else { // This shouldn't happen
                    WrappedServerChatPacket(
                            "PLAYER",
                            packet.message
                    )
                }
            }
            is ClientboundDeleteChatPacket -> {
                synchronized(this) {
                    // Removes the deleted signature from the last-seen window under the same lock
                    // used when sending.
                    packet.messageSignature?.messageSignature?.let { lastSeenMessagesList.remove(it) }
                }
                null
            }
            is ClientboundCommandsPacket -> {
                // Rebuilds the whole command tree from the node list and its root index, replacing
                // any earlier dispatcher; the cast expects the root index to point at a root node.
                val resolver = CommandResolver_v1_21_6(packet.nodes)
                val node = resolver.resolve(packet.firstNodeIndex)
                commandNodes = CommandDispatcher<BasePacketHandler>(node as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // Only fully signed messages are checked; a message with unsigned replacement
                // content skips validation.
                val fromSessionServer = if (packet.unsignedContent == null) {
                    updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp)
                } else {
                    false;
                }
                // Caches the message's last-seen signatures, resolving id-only entries through the
                // cache itself, together with the message's own signature, so later id references
                // can be resolved.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Unsigned replacement content, when present, is shown instead of the plain signed
                // text.
                val message = packet.unsignedContent ?: Component.text(packet.content)

                val signature = packet.messageSignature
                // Only messages with a non-empty signature enter the last-seen window.
                if (signature != null && signature.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(signature, true)

                        // Past 64 unacknowledged messages an acknowledgement is sent at once; for
                        // example, the 65th pending message sends a count of 65 and resets pending
                        // to 0.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Decorated as for disguised chat, except that the content argument is the
                // possibly replaced message chosen above.
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id())?:null
                    else toTextDecoration((packet.chatType.custom() as ChatType).chat().translationKey(), (packet.chatType.custom() as ChatType).chat().style(), (packet.chatType.custom() as ChatType).chat().parameters())
                if (decoration != null) {
                    val withDecoration = Component.translatable()
                            .key(decoration.translationKey())
                            .style(decoration.style())

                    val parameters = decoration.parameters()

                    val args = ArrayList<Component>(3)

                    if (parameters.contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)

                    if (parameters.contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)

                    if (parameters.contains(TextDecoration.Parameter.CONTENT))
                        args.add(message)

                    withDecoration.args(args)
                    val msg = withDecoration.build()

                    WrappedServerChatPacket(
                            "PLAYER",
                            msg
                            )
                } else { // This shouldn't happen
                    WrappedServerChatPacket(
                            "PLAYER",
                            message
                            )
                }
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages become NOTIFICATION and all others OTHER.
                val overlay = packet.isOverlay
                WrappedServerChatPacket(
                        if (overlay) "NOTIFICATION" else "OTHER",
                        packet.content
                        )
            }
            is ClientboundCommandSuggestionsPacket -> {
                // Suggestions are passed on with the start and length of the text range they
                // replace.
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Players whose chat is initialised with a session id get a fresh session record;
                // entries without a session id leave any existing record untouched.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    for (entry in packet.entries) {
                        if (entry.sessionId != null)
                            players[entry.profileId] = PlayerInfo(entry.publicKey, entry.sessionId, 0, true)
                    }
                }

                // Operation ids: 0 = add player, 1 = update display name
                val actions = packet.actions.mapNotNull {
                    when (it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }

                // The skin URL comes from the Base64 textures property, decoded as UTF-8 JSON and
                // read at textures.SKIN.url; any decoding or lookup failure gives null instead of
                // failing the packet.
                val entries = packet.entries.map {
                    val skinUrl = it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try {
                            JSONObject(String(
                                    Base64.decode(textureBase64, 0),
                                    Charsets.UTF_8
                            )).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ignored: Exception) {
                            null
                        }
                    }

                    Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            skinUrl,
                            it.publicKey
                    )
                }

                // One wrapper carries all mapped actions and every entry of the packet.
                WrappedServerPlayerListEntryPacket(
                        actions,
                        entries
                )
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removing a player drops their session record, so later chat from that sender is
                // not validated.
                val profileIds = packet.profileIds;
                for (profileId in profileIds) {
                    players.remove(profileId)
                }

                // Operation id 2 = remove player
                return WrappedServerPlayerListEntryPacket(
                        2,
                        profileIds
                                .map { Entry(it, null, null) }
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative-movement flags are mapped by enum name, so each must exist in
                // WrappedPositionElement or valueOf throws.
                WrappedServerPlayerPositionRotationPacket(
                        packet.position.x,
                        packet.position.y,
                        packet.position.z,
                        packet.yRot,
                        packet.xRot,
                        packet.relatives.map { WrappedPositionElement.valueOf(it.name) },
                        packet.id,
                        Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
                )
            }
            is ClientboundHelloPacket -> {
                // The encryption request is passed on without any of its fields.
                WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                WrappedServerOpenWindowPacket(
                        packet.containerId,
                        when (packet.type) {
                            // Only the generic chest sizes and the 3x3 grid map to the generic
                            // inventory type; every other container type becomes UNUSED.
                            ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6, ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                            else -> WrappedWindowType.UNUSED
                        },
                        DefaultComponentSerializer.get().deserialize(packet.name),
                )
            }
            is ClientboundContainerSetContentPacket -> {
                // Stores the container state id before wrapping so the next click or drop carries
                // it; null slots stay null in the list.
                stateId = packet.stateId;
                WrappedServerWindowItemsPacket(
                        packet.containerId,
                        packet.items.map { it?.let { createWrappedItemStack(it) } }
                )
            }
            is ClientboundContainerSetSlotPacket -> {
                // Same state id update, for a single slot.
                stateId = packet.stateId;
                WrappedServerSetSlotPacket(
                        packet.containerId,
                        packet.slot,
                        packet.item?.let { createWrappedItemStack(it) }
                )
            }
            is ClientboundSetHeldSlotPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // Applies the new dimension exactly as login does before the respawn wrapper is
                // built.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension));
                WrappedServerRespawnPacket(
                        index, //dimension id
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
                WrappedResourcePacketSend(
                        packet.url,
                        packet.hash,
                        packet.id
                )
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // One change record per entry, keeping each entry's absolute coordinates and block
                // id.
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
                WrappedServerBlockChangePacket(
                        WrappedBlockChangeRecord(
                                packet.entry.position.getX(),
                                packet.entry.position.getY(),
                                packet.entry.position.getZ(),
                                packet.entry.block
                        )
                )
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Wraps the raw chunk bytes and reads exactly sectionCount sections in order, so
                // the current dimension must have been applied first.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData);

                val chunks = Array(sectionCount) { MinecraftTypes.readChunkSection(dataIn) }
                WrappedChunkDataPacket(
                        packet.x,
                        packet.z,
                        ChunkWrapper_v1_19(
                                packet.x,
                                packet.z,
                                chunks
                        )
                )
            }
            is ClientboundForgetLevelChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ClientboundMapItemDataPacket -> {
                val data = packet.data
                // A map packet without pixel data produces no wrapper.
                if (data != null) {
                    WrappedMapDataPacket(
                            packet.mapId,
                            data.columns,
                            data.rows,
                            data.x,
                            data.y,
                            data.data
                    )
                } else null
            }
            is ClientboundUpdateMobEffectPacket ->
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ClientboundRemoveMobEffectPacket ->
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ClientboundUpdateAttributesPacket ->
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a -> WrappedAttribute(a.type.identifier.toString(), a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }) })
            is ClientboundExplodePacket ->
                packet.playerKnockback?.let { WrappedExplosionKnockbackPacket(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
            is ClientboundSetEntityMotionPacket ->
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            is ClientboundPingPacket ->
                WrappedServerPingPacket(packet.id)
            is ClientboundTickingStatePacket ->
                WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            is ClientboundChunkBatchStartPacket -> {
                // Marks the start of a batch so the finish packet can measure it.
                chunkBatchStartTime = System.currentTimeMillis();
                null;
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Elapsed time is clamped to at least 1 ms so the division below never divides by
                // zero.
                val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime);

                // Rate in chunks per 50 ms tick. Example: 10 chunks in 100 ms give 10*50/100 = 5.
                val desiredChunksPerTick = packet.batchSize * 50.0f / timeElapsedMs;
                send(ServerboundChunkBatchReceivedPacket(
                    desiredChunksPerTick
                ));

                null;
            }
            else -> null
        }
    }


    public override fun sendPlayerInputPacket(
            forward: Boolean,
            backward: Boolean,
            left: Boolean,
            right: Boolean,
            jump: Boolean,
            shift: Boolean,
            sprint: Boolean,
    ) {
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    /**
     * Sends only the ground and collision flags, without position or rotation.
     */
    public override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    public override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE);
    }

    public override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE);
    }

    /**
     * Tracks a sender's signing chain and verifies one signed message, returning true only when
     * the sender has a session record and the chain is still intact after this message. Unknown
     * senders always give false.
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
        //TODO also check timestamp
        val player = players[sender] ?: null
        if (player != null && player.hasChainIntegrity) {
            // A different signature whose index is not above the last one breaks the chain; for
            // example, last index 5 followed by a new message at index 5. Once cleared, the flag
            // is never set true again here.
            if (player.lastSignature != null && !messageSignature.contentEquals(player.lastSignature) && index <= player.sessionIndex) {
                player.hasChainIntegrity = false
            } else {
                // Otherwise this signature and index become the baseline for the next message.
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        if (player != null && player.hasChainIntegrity) {
            // Rebuilds the bytes the sender signed, in the same layout _sendMessage uses, and
            // verifies them with the sender's public key.
            val privateSignature = Signature.getInstance("SHA256withRSA")
            privateSignature.initVerify(player.publicKey)
            privateSignature.update(Ints.toByteArray(1))
            privateSignature.update(Longs.toByteArray(sender.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(sender.leastSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
            privateSignature.update(Ints.toByteArray(index))
            privateSignature.update(Longs.toByteArray(salt))
            // The timestamp arrives in milliseconds and is signed as seconds.
            privateSignature.update(Longs.toByteArray(timeStamp / 1000L))
            val strBytes = content.toByteArray(StandardCharsets.UTF_8)
            privateSignature.update(Ints.toByteArray(strBytes.size)) // message length bytes
            privateSignature.update(strBytes) // message bytes
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size)) // signatures length bytes
            lastSeenMessages.forEach {
                // An entry the server gives by index is taken from the signature cache.
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }
            } // signatures bytes
            // A missing signature fails verification, and a failed check clears chain integrity
            // for later messages too.
            player.hasChainIntegrity = messageSignature != null && privateSignature.verify(messageSignature)
        }

        return player?.hasChainIntegrity ?: false;
    }

    /**
     * Chunk column over the sections read from one chunk packet. As an inner class it reads the
     * handler's current minY and block table, so its Y range follows the dimension applied most
     * recently.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z:Int, val chunks:Array<ChunkSection>) : ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY
        /**
         * Top Y of the column. Example: minY -64 with 24 sections gives -64 + 383 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + ((chunks.size shl 4) - 1)

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Y is made relative to the world floor before picking a section. Example: with minY
            // -64, y = 10 gives relativeY = 74, which is section 4, row 10.
            val relativeY = y - chunkMinY

            // Section index by arithmetic shift; a Y below the floor or above the top gives no
            // section, and the result is null.
            val chunk = chunks.getOrNull(relativeY shr 4)

            return if (chunk != null) {
                val id = chunk.getBlock(x, relativeY % 16, z)
                // Block ids outside the block table come back as null.
                if (id in 0 until blockIdMap.size) {
                    blockIdMap[id]
                } else {
                    null
                }
            } else null
        }

        /**
         * Forwards the write with relative Y to the base class, then writes into the matching
         * section when one exists; a Y outside the sections updates none.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - chunkMinY
            super.setBlock(x, relativeY, z, id)
            val chunk = chunks.getOrNull(relativeY / 16)
            chunk?.setBlock(x, relativeY % 16, z, id)
        }
    }
}
