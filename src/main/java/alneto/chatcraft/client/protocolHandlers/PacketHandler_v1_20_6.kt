/*
 * Translates between the 1.20.6 protocol library's packets and the client's version-neutral
 * wrappers. Outgoing actions build serverbound packets and pass them to send, and getPacketWrapper
 * turns each clientbound packet into a wrapped packet or handles it here and returns null.
 * Registry data fills the chat type and dimension tables first; login and respawn then pick a
 * dimension, which sets minY and sectionCount for decoding later chunk packets. Chat signing and
 * verification share lastSeenMessagesList, signatureCache and players, and every change to the
 * list is made while holding the lock on this handler. stateId from container packets is echoed in
 * later clicks, and slash commands are only sent after a commands packet has supplied the command
 * tree.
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
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style

import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtType
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v1_20_6.protocol.codec.MinecraftCodecHelper
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.item.component.DataComponentType
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import org.geysermc.mcprotocollib.v1_20_6.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.json.JSONObject

@ExperimentalUnsignedTypes
class PacketHandler_v1_20_6(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_20_6"
    /**
     * Transaction id for command suggestion requests. It starts at 1 and goes up by one after each
     * request is sent.
     */
    private var tabRequests = 1
    /**
     * Block table read from the bundled resource. getBlock indexes it with the block state id
     * found in a chunk section and returns null for ids outside it.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_20_5"))
    /**
     * Collision shapes are read once from the bundled resource and returned unchanged by
     * getCollisions.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_20_5"))
    /**
     * Item table indexed by protocol item id. createWrappedItemStack reads each entry as a pair of
     * wrapped id and data.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_20_5"))
    /**
     * Window of recent message signatures acknowledged in outgoing chat. Its size 20 matches the
     * 20-bit BitSet built in _sendMessage. Its pending count supplies the offset sent with chat
     * and triggers the explicit acknowledgement once it passes 64.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Holds the signatures of received messages, so last-seen entries that the server sends by id
     * rather than in full can be resolved for verification.
     */
    private val signatureCache = SignatureCache()
    /**
     * Sequence number for use-item and drop actions. Each of those calls sends the current value
     * and then increases it.
     */
    var sequence = 0
    /**
     * Command tree from the latest commands packet. It stays null until one arrives, and while it
     * is null _sendMessage drops every slash message.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * Container state id copied from the latest content or slot packet. Every click sends it back.
     */
    var stateId: Int = 0
    /**
     * Number of 16-block sections in the current dimension. updateDimensionType sets it, and it is
     * used as the number of sections read from each chunk packet.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension. Chunk wrappers read it on every call to turn world
     * y into a section and offset.
     */
    var minY = 0
    /**
     * Wall-clock time in milliseconds when the last chunk batch started, used to work out the
     * receive rate when the batch ends.
     */
    private var chunkBatchStartTime = 0L
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Only the on-ground flag is sent; horizontalCollision does not go into this packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Only the view distance comes from the caller. The locale, chat visibility, skin parts, main
     * hand and the boolean options are fixed values.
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

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports the pack as accepted and then as loaded, in that order, using the id from the push
     * packet; the hash is not sent. The !! makes a missing id throw before either packet goes out.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The three movement senders pass onGround and the coordinates or angles straight through;
     * horizontalCollision is not sent by any of them.
     */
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
     * Only slash-prefixed text asks the server for suggestions. Each request uses the current
     * transaction id and then increases it.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Collects the arguments of one parse-context level whose node type is
     * SignableMessageArgumentType_v1_20_6. Each one is paired with the exact text its parsed range
     * covers in the command string. Other argument types are skipped, and a node with no parsed
     * argument adds nothing.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        context.nodes.forEach {
            val node = it.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_20_6) {
                // range.get slices the original string, so the text signed is what was typed for
                // that argument, not a converted value.
                context.arguments[node.name]?.let { it1 -> list.add(Pair(node.name, (it1.range.get(string)))) }
            }
        }
        return list
    }

    /**
     * Sends chat or a command. It is signed when the client uuid, chat session id and private key
     * are all present, and unsigned otherwise. The whole body holds the lock on this handler
     * because it reads and resets the last-seen list, which incoming chat and delete packets also
     * change.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Slash messages are dropped silently until a commands packet has set the tree, even
            // when they would have been sent unsigned.
            if (message.startsWith('/') && commandNodes == null) {
                return
            }
            // One timestamp and one salt are shared by the packet and every signature in it.
            // Signatures hash the time in seconds, while the packets carry it in milliseconds.
            val timestamp = Instant.now()
            // The upper bound of nextLong is exclusive, so the salt can be any long except
            // Long.MAX_VALUE.
            val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
            // One bit per slot of the 20-entry list: set where a signature is held, clear where
            // the slot is empty. For example, if only slots 0 and 3 hold messages, bits 0 and 3
            // are set and signatures gets two entries, in slot order.
            val bitset = BitSet(20)
            val signatures = ObjectArrayList<ByteArray>()
            var i = 0
            // Read before the reset below, so the packet reports how many messages arrived since
            // the previous acknowledgement.
            val offset = lastSeenMessagesList.pending
            for (msg in lastSeenMessagesList) {
                if (msg != null) {
                    bitset.set(i, true)
                    signatures.add(msg.signature)
                    // Each included message stops being pending, because this packet acknowledges
                    // it.
                    msg.pending = false
                } else {
                    bitset.set(i, false)
                }
                i++
            }
            // After this reset, both the next outgoing packet and the 64-message check in
            // getPacketWrapper count only later arrivals.
            lastSeenMessagesList.pending = 0
            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey
            if (message.startsWith('/')) {
                val commandStr = message.substring(1)
                // If any signing input is missing, the command carries no argument signatures and
                // is sent below as a plain command packet.
                val commands = if (uuid == null || chatUUID == null || privateKey == null) {
                    emptyList<ArgumentSignature>()
                } else {
                    val commandNodes = this.commandNodes ?: return
                    // Parses the command text against the server's tree, with this handler as the
                    // source. collectArguments then reads the resulting contexts.
                    val command = commandNodes.parse(StringReader(commandStr), this)
                    val string = command.reader.string
                    val context = command.context
                    val commands = collectArguments(string, context)
                    var curr = context.child
                    // Redirected commands produce a chain of child contexts. Each one is scanned
                    // until the chain ends or reaches a context with the same root node, so
                    // arguments after a redirect are also signed.
                    while (curr != null && curr.rootNode != context.rootNode) {
                        commands.addAll(collectArguments(string, curr!!))
                        curr = curr.child
                    }
                    // Each signable argument gets its own signature, with the argument text in
                    // place of the message. Each one also takes the next chatSessionIndex, so a
                    // command with two signable arguments uses two indexes.
                    commands.map { argument ->
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
                        // The fields are hashed in this order: version 1, player uuid, chat
                        // session uuid, message index, salt, epoch seconds, UTF-8 length and
                        // bytes, then the count and bytes of each acknowledged signature.
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                        privateSignature.update(Longs.toByteArray(salt))
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                        val strBytes = argument.second.toByteArray(StandardCharsets.UTF_8)
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)
                        privateSignature.update(Ints.toByteArray(signatures.size))
                        signatures.forEach {
                            privateSignature.update(it)
                        }
                        val signature = privateSignature.sign()
                        ArgumentSignature(argument.first, signature)
                    }
                }
                // The unsigned command packet carries no signatures and no last-seen data. The
                // signed one carries both, plus the offset counted above.
                if (uuid == null || chatUUID == null || privateKey == null) {
                    send(ServerboundChatCommandPacket(commandStr))
                } else {
                    send(ServerboundChatCommandSignedPacket(commandStr, timestamp.toEpochMilli(), salt, commands, offset, bitset))
                }
            } else {
                // A null signature sends the chat unsigned, but the offset and bitset are still
                // sent with it.
                val bs: ByteArray? = if (uuid == null || chatUUID == null || privateKey == null) {
                    null
                } else {
                    val privateSignature = Signature.getInstance("SHA256withRSA")
                    privateSignature.initSign(mc_client.privateKey)
                    // Same byte layout as the command signatures above and the check in
                    // updateAndValidateSession. A change to the layout has to be made in all three
                    // places.
                    privateSignature.update(Ints.toByteArray(1))
                    privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                    privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                    privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                    privateSignature.update(Longs.toByteArray(salt))
                    privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                    // The length prefix counts UTF-8 bytes, not chars, which matters for non-ASCII
                    // text: "é" is one char but two bytes, so its prefix is 2.
                    val strBytes = message.toByteArray(StandardCharsets.UTF_8)
                    privateSignature.update(Ints.toByteArray(strBytes.size))
                    privateSignature.update(strBytes)
                    privateSignature.update(Ints.toByteArray(signatures.size))
                    signatures.forEach {
                        privateSignature.update(it)
                    }
                    privateSignature.sign()
                }
                send(ServerboundChatPacket(message, timestamp.toEpochMilli(), salt, bs, offset, bitset))
            }
        }
    }

    /**
     * A custom name takes precedence over the item name. If neither is present, name is null.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        // Looks up the wrapped id and data by protocol item id. originalId keeps that protocol id,
        // so windowClick can rebuild a library ItemStack from the wrapper.
        val res = items[item.id]
        // Lore lines are serialized one by one. A stack with no data components gets a null name
        // and null lore.
        return WrappedItemStack(
            id = res.first,
            data = res.second,
            name = (item.dataComponents?.get(DataComponentType.CUSTOM_NAME)
                ?: item.dataComponents?.get(DataComponentType.ITEM_NAME))?.let {
                DefaultComponentSerializer.get().serialize(
                    it
                )
            },
            lore = item.dataComponents?.get(DataComponentType.LORE)
                ?.map { DefaultComponentSerializer.get().serialize(it) }
                ?.toTypedArray(),
            amount = item.amount,
            originalId = item.id
        )
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * Confirms the teleport only when the server gave an id. The new position and rotation are
     * reported in every case, with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ServerboundAcceptTeleportationPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The item argument is not sent; the use always targets the main hand. The current sequence is
     * sent and then increased.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence))
        sequence++
    }

    /**
     * The action always carries position (0, 0, 0) and face DOWN, and x, y, z are not sent.
     * singleDrop chooses between dropping one item and dropping the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ServerboundPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Vector3i.from(0, 0, 0),
                Direction.DOWN,
                sequence
            )
        )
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
     * Sends the last stateId seen from container packets. The clicked item is rebuilt from its
     * protocol id and amount, with its nbt field cast to DataComponents, and no changed slots are
     * reported.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId, stateId, slot, ContainerActionType.CLICK_ITEM, if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as DataComponents?),
                emptyMap()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * Drops from a container slot with a DROP_ITEM click. singleDrop chooses one item or the
     * stack, and no carried item or changed slots are sent.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId, stateId, slot, ContainerActionType.DROP_ITEM,
                if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK, null,
                emptyMap()
            )
        )
    }

    /**
     * Announces the chat session key, with the expiry in epoch milliseconds. Each !! is a
     * precondition: calling this before the session id, certificates or public key exist throws a
     * NullPointerException before anything is sent.
     */
    override fun sendChatSessionPacket() {
        val sessionUuid = chatSessionUUID!!
        val certificates = mc_client.userInfo.certificates!!
        val expiresAt = certificates.certificatesExpiresAt.toEpochMilli()
        val publicKey = mc_client.publicKey!!

        send(
            ServerboundChatSessionUpdatePacket(
                sessionUuid,
                expiresAt,
                publicKey,
                Base64.decode(certificates.publicKeySignatureV2, 0)
            )
        )
    }

    /**
     * Chat decorations keyed by their position in the chat_type registry, which is how chat
     * packets name their type.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Whether the current dimension is ultrawarm. updateDimensionType sets it, and the join and
     * respawn wrappers pass it on.
     */
    private var currentUltraWarm = false
    /**
     * Dimension settings keyed by full registry id, filled from the dimension_type registry.
     */
    private val dimensions = HashMap<String, MinecraftDimension>()
    /**
     * Maps registry position to dimension id, because login and respawn packets name the dimension
     * by index.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<String>()
    /**
     * Switches to a dimension by id and returns its registry index, or -1 if it is unknown. An id
     * without a namespace is tried first as "minecraft:" plus the id, then as given. A known
     * dimension sets minY and sectionCount. An unknown one leaves both unchanged but still clears
     * currentUltraWarm.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        val normalizedId = if (dimensionId.contains(":")) dimensionId else "minecraft:${dimensionId}"
        val dimension = dimensions[normalizedId] ?: dimensions[dimensionId]
        if (dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            // Worked example: minY -64 and height 384 give (384 - 64 - 1) shr 4 = 19, plus 1 is
            // 20, minus (-64 shr 4 = -4) gives 24 sections. minY 0 and height 256 give 15 + 1 - 0
            // = 16.
            val height = dimension.height
            // number of 16-block sections between minY and the top of the dimension
            sectionCount = (height + minY - 1).shr(4) + 1 - minY.shr(4)
            // Loaded chunk wrappers read minY on every call, so a change of floor is reported to
            // the client. A change of height alone is not reported.
            if(oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Converts one clientbound packet into a wrapped packet for the client. It returns null for
     * packets consumed here (registries, command tree, chat deletion, chunk batch markers) and for
     * any packet type not listed.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundGameProfilePacket -> WrappedClientboundGameProfilePacket(packet.profile.id)
            is ClientboundRegistryDataPacket -> {
                // Each chat type becomes a TextDecoration made of a translation key, a style and a
                // parameter set. Entries without a chat compound are skipped but still use up
                // their index.
                if (packet.registry == "minecraft:chat_type") {
                    packet.entries.forEachIndexed { idx, tag ->
                        val chat = tag.data?.getCompound("chat")
                        if (chat != null) {
                            val translationKey = chat.getString("translation_key")
                            // Only the style's color name and italic flag are read; any other
                            // style key is ignored.
                            val styleTag = chat.getCompound("style")
                            val style =
                                Style.style().run {
                                    if (styleTag != null) {
                                        if (styleTag.containsKey("color")) {
                                            color(NamedTextColor.NAMES.value(styleTag.getString("color")))
                                        }
                                        if (styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                                            decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
                                        }
                                    }
                                    this
                                }.build()
                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            chat.getList("parameters", NbtType.STRING).forEach {
                                // Parameter names are upper-cased to match the enum, so "sender"
                                // becomes SENDER. A name with no matching constant makes valueOf
                                // throw IllegalArgumentException.
                                parameters.add(TextDecoration.Parameter.valueOf(it.uppercase(Locale.ROOT)))
                            }
                            chatTypes[idx] = TextDecoration(
                                translationKey,
                                style,
                                parameters
                            )

                        }
                    }
                }
                if (packet.registry == "minecraft:dimension_type") {
                    // The index order gives each dimension its index. When an entry has no data,
                    // height defaults to 256 and min_y to 0. The ultrawarm flag defaults to true
                    // only for an id whose path is "the_nether".
                    packet.entries.forEachIndexed { idx, tag ->
                        val id = tag.id
                        dimensions[id] = MinecraftDimension(0, 255, 0)

                        val min_y = tag.data?.getInt("min_y") ?: 0
                        val height = tag.data?.getInt("height", 256) ?: 256

                        val isNether = id.substringAfter(':') == "the_nether"
                        dimensions[id] =
                            MinecraftDimension(
                                idx, height, min_y,
                                tag.data?.getBoolean("ultrawarm", isNether) ?: isNether
                            )
                        dimensionIdToName[idx] = id
                    }
                }
                null
            }
            is ClientboundLoginPacket -> {
                // The dimension index is mapped to a name and applied before the wrapper is built.
                // The !! throws if no dimension registry entry has that index.
                WrappedServerJoinGamePacket(
                    packet.entityId,
                    updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]!!),
                    currentUltraWarm
                )
            }
            is ClientboundDisguisedChatPacket -> {
                // A known chat type becomes a translatable component. Its arguments are target,
                // sender and content, added in that fixed order and only for the parameters the
                // type declares. For example, SENDER and CONTENT give [name, message]. An unknown
                // type passes only the message.
                val decoration = chatTypes[packet.chatType]
                if (decoration != null) {
                    WrappedServerChatPacket(
                        "PLAYER",
                        Component.translatable()
                            .key(decoration.translationKey())
                            .style(decoration.style())
                            .run {
                                val parameters = decoration.parameters()
                                val args = ArrayList<Component>(3)
                                if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                                    args.add(packet.targetName)
                                }
                                if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                                    args.add(packet.name)
                                }
                                if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                                    args.add(packet.message)
                                }
                                args(args)
                            }
                            .build()
                    )
                } else WrappedServerChatPacket("PLAYER", packet.message)
            }
            is ClientboundDeleteChatPacket -> {
                // Removes the deleted message from the last-seen list, under the same lock that
                // _sendMessage takes. A deletion that gives only an id changes nothing.
                packet.messageSignature?.messageSignature?.let {
                    synchronized(this) {
                        lastSeenMessagesList.remove(it)
                    }
                }
                null
            }
            is ClientboundCommandsPacket -> {
                val nodes = packet.nodes
                // Rebuilds the tree from the flat node list, starting at the root index; the cast
                // requires that node to be a root node. _sendMessage parses commands against this
                // dispatcher.
                val node = CommandResolver_v1_20_6(nodes).resolve(packet.firstNodeIndex)
                commandNodes = CommandDispatcher(node as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // A message counts as verified only when it has no unsigned replacement content
                // and the sender's session check passes.
                val verified = packet.unsignedContent == null && updateAndValidateSession(
                    packet.sender,
                    packet.content,
                    packet.messageSignature,
                    packet.index,
                    packet.lastSeenMessages,
                    packet.salt,
                    packet.timeStamp
                )
                // The cache receives this message's last-seen list, with entries sent by id filled
                // in from the cache itself, together with the message's own signature. This lets
                // later references by id be resolved.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
                // Unsigned content, when present, is shown instead of the signed text.
                val component = packet.unsignedContent ?: Component.text(packet.content)
                // Only signed messages join the last-seen list, marked as pending. Once more than
                // 64 are pending, an acknowledgement with that count is sent and the count is
                // reset; for example, the 65th message sends 65.
                if (packet.messageSignature != null && packet.messageSignature.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!, true)
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }
                // Same decoration as the disguised chat branch, except that the content argument
                // is the component chosen above.
                val decoration = chatTypes[packet.chatType]
                if (decoration != null) {
                    WrappedServerChatPacket(
                        "PLAYER",
                        Component.translatable()
                            .key(decoration.translationKey())
                            .style(decoration.style())
                            .run {
                                val parameters = decoration.parameters()
                                val args = ArrayList<Component>(3)
                                if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                                    args.add(packet.targetName)
                                }
                                if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                                    args.add(packet.name)
                                }
                                if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                                    args.add(component)
                                }
                                args(args)
                            }
                            .build()
                    )
                } else WrappedServerChatPacket("PLAYER", component)
            }
            is ClientboundSystemChatPacket -> {
                // Overlay system messages become NOTIFICATION; all others become OTHER.
                WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Chat initialization stores each entry's session id and public key as a new
                // record with index 0 and chain integrity true. Entries without a session id keep
                // whatever record they had.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if (it.sessionId != null) {
                            players[it.profileId] =
                                PlayerInfo(it.publicKey, it.sessionId!!, 0, true)
                        }
                    }
                }

                // Only the add and display-name actions are forwarded, as codes 0 and 1; all other
                // actions are left out of the list.
                val actionList = packet.actions.mapNotNull { action ->
                    when (action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }
                val entryList = packet.entries.map {
                    val profile = it.profile
                    // The textures property is base64-encoded JSON, and the skin url is read from
                    // textures.SKIN.url. Any failure while decoding or looking up gives a null
                    // url.
                    val url = profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try {
                            JSONObject(
                                String(Base64.decode(textureBase64, 0))
                            ).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    Entry(profile?.id, profile?.name, it.displayName, url, it.publicKey)

                }
                WrappedServerPlayerListEntryPacket(actionList, entryList)
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removed players also lose their stored chat session. The wrapper uses action
                // code 2, with only the uuid set in each entry.
                packet.profileIds.forEach { players.remove(it) }
                val list = packet.profileIds.map {
                    Entry(it, null, null)
                }
                WrappedServerPlayerListEntryPacket(
                    2,
                    list
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are mapped by enum name, so each name must exist in
                // WrappedPositionElement or valueOf throws.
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
                WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                // All generic 9-wide grids and the 3x3 grid map to GENERIC_INVENTORY; every other
                // container type maps to UNUSED.
                WrappedServerOpenWindowPacket(
                    packet.containerId, when (packet.type) {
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
                // Both content and slot updates refresh stateId, which windowClick and
                // windowDropItem send back.
                stateId = packet.stateId
                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map { item -> item?.let { createWrappedItemStack(it) } })
            }
            is ClientboundContainerSetSlotPacket -> {
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let { createWrappedItemStack(it) })
            }
            is ClientboundSetCarriedItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // Same dimension switch as at login, so minY and sectionCount can change before
                // the next chunk packets are decoded.
                WrappedServerRespawnPacket(updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]!!), currentUltraWarm)
            }
            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ClientboundResourcePackPushPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                WrappedServerMultiBlockChangePacket(packet.entries.map {
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        it.block
                    )
                })
            }
            is ClientboundBlockUpdatePacket -> {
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
                // Reads exactly sectionCount sections, in order, from the chunk data, so the count
                // must belong to the dimension the chunk is in. Any data after the last section is
                // not read.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData)
                val sections = Array(sectionCount)
                                { MinecraftCodecHelper.instance().readChunkSection(dataIn) }
                WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, sections))
            }
            is ClientboundForgetLevelChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // Map updates without pixel data produce no wrapper.
                packet.data?.let { data ->
                    WrappedMapDataPacket(
                        packet.mapId,
                        data.columns,
                        data.rows,
                        data.x,
                        data.y,
                        data.data
                    )
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ClientboundRemoveMobEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ClientboundUpdateAttributesPacket -> {
                // Each attribute keeps its identifier, base value and modifiers, with each
                // modifier's operation passed as its ordinal.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { attribute ->
                    WrappedAttribute(attribute.type.identifier.toString(), attribute.value, attribute.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
                })
            }
            is ClientboundExplodePacket -> {
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            is ClientboundPingPacket -> {
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundTickingStatePacket -> {
                WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            }
            is ClientboundChunkBatchStartPacket -> {
                // The batch start time is taken from the wall clock, and the finished-batch branch
                // below measures elapsed time against it.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Reports chunks per 50 ms tick. For example, 10 chunks over 100 ms give 10 * 50 /
                // 100 = 5. max(1) prevents a division by zero when the batch finishes within the
                // same millisecond.
                send(
                    ServerboundChunkBatchReceivedPacket(
                        packet.batchSize * 50f / max(1L, System.currentTimeMillis() - chunkBatchStartTime)
                    )
                )
                null
            }
            else -> {
                null
            }
        }
    }

    /**
     * Chat session state per player uuid. Entries are added on chat initialization and removed
     * when the player is removed, and updateAndValidateSession reads and updates them.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Checks one signed chat message. It returns true only when the sender has a stored session,
     * still has chain integrity and the signature verifies. A message from an unknown sender
     * returns false without changing anything.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val player = players[sender]

        if (player != null && player.hasChainIntegrity) {
            // Chain integrity is lost when a previous signature exists, this one differs from it,
            // and the index does not move past the stored index. For example, with a stored index
            // of 5, an incoming 5 or 4 with a new signature breaks it. Otherwise the signature and
            // index are recorded.
            if (player.lastSignature != null && !player.lastSignature!!.contentEquals(messageSignature) && index <= player.sessionIndex) {
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        if (player != null && player.hasChainIntegrity) {
            // Rebuilds the same byte layout the sender signed. The timestamp is converted from
            // milliseconds to seconds to match.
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

            val strBytes = content.toByteArray(StandardCharsets.UTF_8);
            privateSignature.update(Ints.toByteArray(strBytes.size))
            privateSignature.update(strBytes)

            // An entry the server gives by index is taken from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))
            // Entries the cache cannot resolve are skipped, but the count written above still
            // includes them.
            lastSeenMessages.forEach { messageSignature ->
                (messageSignature.messageSignature ?: signatureCache[messageSignature.id])?.let { privateSignature.update(it) }
            }

            // A failed or missing signature clears chain integrity. The player stays unverified
            // until a new chat initialization replaces the record.
            player.hasChainIntegrity = messageSignature != null && privateSignature.verify(messageSignature)

        }

        return player != null && player.hasChainIntegrity
    }

    /**
     * Chunk view over the sections decoded from one chunk packet. As an inner class, it reads the
     * handler's current minY on every call instead of a value fixed at creation.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {
        override val chunkMinY: Int get() {
            return minY
        }

        override val chunkMaxY: Int get() {
            // For example, minY -64 with 24 sections gives -64 + 384 - 1 = 319.
            return minY + chunks.size * 16 - 1
        }

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Shifts world y so the floor is 0. For example, y 5 with minY -64 becomes 69, which
            // is section 4 at offset 5.
            val y = y - minY
            // getOrNull gives null above the top section or below the floor.
            val chunk = chunks.getOrNull(Math.floorDiv(y, 16))
            return if (chunk != null) {
                val id = chunk.getBlock(x, y % 16, z)
                // Ids with no entry in the block table read as null, the same as positions outside
                // the sections.
                if (id in blockIdMap.indices)
                    blockIdMap[id]
                else
                    null
            } else {
                null
            }
        }

        /**
         * Gives the base class the floor-relative y as well. Positions outside the decoded
         * sections reach only the base class.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.let {
                it.setBlock(x, y % 16, z, id)
            }
        }

    }

}
