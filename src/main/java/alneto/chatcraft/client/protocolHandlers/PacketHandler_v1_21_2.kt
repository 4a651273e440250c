/*
 * Bridges the client's protocol-neutral packet layer and the 1.21.2 protocol library. Send methods
 * build serverbound packets from plain arguments, and getPacketWrapper turns clientbound packets
 * into wrapped packets, or returns null after only updating local state. Registry data fills the
 * chat-type and dimension tables that login, respawn and chat packets later read. The current
 * dimension sets minY and sectionCount, which chunk decoding and ChunkWrapper_v1_19 depend on.
 * Outgoing chat is signed over lastSeenMessagesList under synchronized(this), and incoming player
 * chat is checked against per-sender sessions taken from player info updates.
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

import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.EnumSet
import java.util.UUID

import kotlin.math.max
import kotlin.random.Random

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
import org.geysermc.mcprotocollib.v1_21_2.protocol.codec.MinecraftCodecHelper
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.item.component.DataComponentType
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_2.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Extends BasePacketHandler for one connection. The block, collision and item tables are read from
 * the named resources once, when the handler is constructed, and are never reloaded afterwards.
 */
class PacketHandler_v1_21_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = PacketHandler_v1_21_2::class.java.simpleName

    /**
     * Id for command suggestion requests. It starts at 1 and is incremented after each use, so the
     * first request carries 1 and the second carries 2.
     */
    private var tabRequests = 1
    /**
     * Indexed by block state id. ChunkWrapper_v1_19.getBlock maps raw section ids through this
     * table, and any id outside 0 until its size yields null instead of a Block.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_3"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_21_3"))
    override fun getCollisions() = collisions

    /**
     * Indexed by protocol item id; createWrappedItemStack reads the pair's first and second values
     * from it.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_3"))
    /**
     * Holds up to 20 recently seen signatures, matching the BitSet(20) built in _sendMessage. Its
     * pending count tracks messages not yet acknowledged to the server. Every access in this class
     * happens inside synchronized(this), so chat arriving while a message is being sent cannot
     * interleave with the snapshot.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Receives every incoming player chat signature along with the last-seen list it referenced,
     * so that later entries given only by id can be resolved back to full signatures.
     */
    private val signatureCache = SignatureCache()

    /**
     * Sends a fixed settings profile; only the view distance varies between calls.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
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

    /**
     * Echoes the id carried by the wrapped ping created in getPacketWrapper.
     */
    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id));
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED for the same pack id without downloading
     * anything, and the hash argument is not used. The id must be non-null, or the !! throws
     * before either packet is sent.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED));
    }

    /**
     * The protocol packet constructors take onGround and horizontalCollision first, so the
     * arguments are reordered here and in the two rotation senders below.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosPacket(onGround, horizontalCollision, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(onGround, horizontalCollision, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, horizontalCollision, x, y, z, yaw, pitch))
    }

    /**
     * Only text beginning with a slash produces a request; any other text sends nothing and leaves
     * the counter unchanged.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Counter shared by useItem and dropItemInHand. Each send uses the current value and then
     * increments it, so both actions draw from one rising series.
     */
    var sequence = 0;
    /**
     * Stays null until a ClientboundCommandsPacket arrives. While it is null, _sendMessage drops
     * slash commands entirely, because their signable arguments cannot yet be located.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Scans one level of a parsed command context and returns (argument name, raw text) for each
     * parsed argument whose type is SignableMessageArgumentType_v1_21_2; all other arguments are
     * skipped. For example, a signable argument named "message" parsed from "msg Bob hi there"
     * gives ("message", "hi there").
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        for (node in context.nodes) {
            val child = node.node
            if (child is ArgumentCommandNode<*, *>) {
                val type = child.type
                if (type is SignableMessageArgumentType_v1_21_2) {
                    val arg = context.arguments[child.name]
                    if (arg != null) {
                        // The range is applied to the original input string, so the value that
                        // gets signed is exactly the text typed for that argument.
                        val str = arg.range.get(string)
                        list.add(Pair(child.name, str))
                    }
                }
            }
        }

        return list
    }

    /**
     * Runs the whole send under the lock on this, so the last-seen snapshot, the pending reset and
     * the signature order stay consistent with concurrent chat handling.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Plain chat is always sent. A command is sent only once the command tree is known;
            // otherwise the method returns without sending anything.
            if (!message.startsWith('/') || commandNodes != null) {
                // One timestamp and one salt are shared by every signature and by the packet
                // fields. The salt is drawn from Long.MIN_VALUE up to, but not including,
                // Long.MAX_VALUE.
                val timestamp = Instant.now()
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

                // The bitset marks which of the 20 slots hold a message. Signatures are collected
                // in iteration order, which is the order the signed body later lists them.
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()

                // Captures how many messages have arrived since the last acknowledgement before
                // the counter is reset, and sends that number with this message.
                val offset = lastSeenMessagesList.pending

                var i = 0
                // A non-null slot sets its bit, adds its signature and clears its pending flag; an
                // empty slot clears its bit. For example, slots [A, null, B] set bits 0 and 2 and
                // collect [A, B].
                for (msg in lastSeenMessagesList) {
                    if (msg != null) {
                        bitset.set(i, true)
                        signatures.add(msg.signature)
                        msg.pending = false
                    } else {
                        bitset.set(i, false)
                    }
                    i++
                }

                // The count just captured in offset travels with this packet, so the counter
                // restarts from zero. The explicit acknowledgement in getPacketWrapper resets it
                // the same way.
                lastSeenMessagesList.pending = 0

                // Signing needs all three values: the player UUID, the chat session UUID and the
                // private key. If any is null, a command goes out unsigned and plain chat goes out
                // with a null signature.
                val uuid = mc_client.uuid
                val chatUUID = chatSessionUUID
                val privateKey = mc_client.privateKey

                if (message.startsWith('/')) {
                    // The leading slash is dropped; both parsing and the sent packet use the text
                    // without it.
                    val str = message.substring(1)
                    val commandSignatures = if (uuid != null && chatUUID != null && privateKey != null) {
                        val commandNodes = commandNodes ?: return
                        // Parses with this handler as the command source. The result supplies the
                        // input string and the root context used for collecting arguments.
                        val command = commandNodes.parse(StringReader(str), this)
                        val string = command.reader.string
                        val context = command.context
                        val commands = collectArguments(string, context)

                        // Redirected commands continue in child contexts, so each child is
                        // searched too. The walk stops at a child whose root node equals the first
                        // context's root.
                        var curr = context.child
                        while (curr != null && curr.rootNode != context.rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Each signable argument gets its own signature over the same fields.
                        // chatSessionIndex increases once per signature, so two arguments signed
                        // from index 5 use 5 and 6.
                        commands.map { arg ->
                            val privateSignature = Signature.getInstance("SHA256withRSA")
                            privateSignature.initSign(mc_client.privateKey)

                            // Signed body layout: version 1, sender UUID as two longs, session
                            // UUID as two longs, session index, salt, timestamp in seconds,
                            // length-prefixed text bytes, then the signature count followed by
                            // each signature. The plain-chat branch and updateAndValidateSession
                            // repeat this exact layout, so all three must change together.
                            privateSignature.update(Ints.toByteArray(1))

                            privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))

                            privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                            privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                            privateSignature.update(Longs.toByteArray(salt))
                            // Seconds are signed while the packet carries milliseconds; for
                            // example, 5123 ms becomes 5 in the signature.
                            privateSignature.update(Longs.toByteArray(timestamp.epochSecond))

                            // toByteArray encodes UTF-8, so the length prefix counts bytes rather
                            // than characters; "é" adds 2 to it.
                            val strBytes = arg.second.toByteArray()
                            privateSignature.update(Ints.toByteArray(strBytes.size))
                            privateSignature.update(strBytes)

                            // The count is the number of collected signatures, meaning filled
                            // slots, not the fixed bitset size of 20.
                            privateSignature.update(Ints.toByteArray(signatures.size))
                            for (signature in signatures) {
                                privateSignature.update(signature)
                            }

                            val signature = privateSignature.sign()

                            ArgumentSignature(arg.first, signature)
                        }
                    } else {
                        emptyList()
                    }

                    // The signed packet carries the per-argument signatures, the millisecond
                    // timestamp, the salt, the offset and the bitset. The unsigned command packet
                    // carries only the text.
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        send(ServerboundChatCommandSignedPacket(str, timestamp.toEpochMilli(), salt, commandSignatures, offset, bitset));
                    } else {
                        send(ServerboundChatCommandPacket(str))
                    }
                } else {
                    // Plain chat gets one signature over the whole message, or null when a key is
                    // missing. Offset and bitset are sent either way.
                    val signature = if (uuid != null && chatUUID != null && privateKey != null) {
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

                        val strBytes = message.toByteArray()
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)

                        privateSignature.update(Ints.toByteArray(signatures.size))
                        for (signature in signatures) {
                            privateSignature.update(signature)
                        }

                        privateSignature.sign()
                    } else {
                        null
                    }
                    send(ServerboundChatPacket(message, timestamp.toEpochMilli(), salt, signature, offset, bitset))
                }
            }
        }
    }

    /**
     * Reads the item table by protocol id. The display name is the custom name, falling back to
     * the item name, and each lore line is serialized separately. When there are no data
     * components, both name and lore are null. The raw id is kept so windowClick can rebuild the
     * stack.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]
        return WrappedItemStack(
            res.first,
            res.second,
            (item.dataComponents?.get(DataComponentType.CUSTOM_NAME) ?: item.dataComponents?.get(DataComponentType.ITEM_NAME))
                ?.let { DefaultComponentSerializer.get().serialize(it) },
            item.dataComponents?.get(DataComponentType.LORE)
                ?.map { DefaultComponentSerializer.get().serialize(it) }
                ?.toTypedArray(),
            item.amount,
            item.id
        )
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    override fun sendPlayerInputPacket(forward: Boolean, backward: Boolean, left: Boolean, right: Boolean, jump: Boolean, shift: Boolean, sprint: Boolean) {
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * Accepts the teleport only when an id is given, but always echoes the position and rotation,
     * with onGround and horizontalCollision both false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ServerboundAcceptTeleportationPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    /**
     * The item argument is not used: the packet always names the main hand with zero rotation and
     * then advances the shared sequence.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence, 0f, 0f))
        sequence++
    }

    /**
     * The x, y and z arguments are not used; the packet always carries the origin and DOWN.
     * singleDrop true sends DROP_ITEM, and false sends DROP_ITEM_STACK.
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

    /**
     * Does nothing in this handler.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Last state id taken from container content or slot packets. Every click echoes it, and it
     * stays 0 until the first such packet arrives.
     */
    var stateId = 0;

    /**
     * Rebuilds the protocol ItemStack from the wrapped id, amount and nbt. The cast throws
     * ClassCastException if nbt is a non-null value of another type. The changed-slots map is
     * always empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as DataComponents?),
                mapOf()
            )
        )
    }

    /**
     * Does nothing in this handler.
     */
    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * Drops through a container click with no carried item. singleDrop true sends
     * DROP_FROM_SELECTED, and false sends DROP_SELECTED_STACK.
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
     * Announces the chat session whose UUID _sendMessage signs with. The session UUID,
     * certificates and public key must all be set, or a !! throws before sending. The key
     * signature is Base64-decoded with flag 0.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(
            chatSessionUUID!!,
            mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
            mc_client.publicKey!!,
            alneto.chatcraft.compat.Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)
        ))
    }

    /**
     * Both are set by updateDimensionType. sectionCount fixes how many sections chunk decoding
     * reads, and minY anchors every ChunkWrapper_v1_19 coordinate.
     */
    var sectionCount = 0
    var minY = 0

    /**
     * An unknown dimension leaves minY and sectionCount unchanged, resets ultraWarm to false and
     * returns -1. A known one updates both fields and returns its registry index.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]

        if (dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            val height = dimension.height
            // Top section index minus bottom section index, plus one; the arithmetic shift floors
            // negative values. With minY -64 and height 384: (319 shr 4) + 1 - (-4) = 24. With
            // minY 0 and height 256 the result is 16.
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)
            // The client is told to refresh chunk data only when the floor actually moves, not
            // when a dimension with the same minY is re-entered.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }

        // Read right after this call by the login and respawn branches to fill their wrappers.
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Set when a chunk batch starts and read when it finishes to measure how long the batch took.
     */
    private var chunkBatchStartTime = 0L
    /**
     * Maps chat registry index to decoration. Chat packets that reference a chat type by id look
     * it up here, and a missing entry leaves the message undecorated.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    private var currentUltraWarm = false
    /**
     * Dimensions keyed by name. dimensionIdToName maps registry index back to name, because login
     * and respawn packets give only the index.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()
    /**
     * Per-sender session info recorded on INITIALIZE_CHAT, dropped on player removal and read by
     * updateAndValidateSession.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Reads only "color" and "italic". A null tag gives an empty style, and a color name missing
     * from NamedTextColor.NAMES passes null to the builder, which leaves no color set.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()

        if (styleTag != null) {
            if (styleTag.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }
            if (styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
            }
        }

        return builder.build()
    }

    /**
     * Converts an inline chat type into the same TextDecoration form used for registry entries.
     * Parameters not matched by the first three branches go through valueOf, which throws on an
     * unknown name, and duplicates collapse in the set.
     */
    fun toTextDecoration(
        translationKey: String,
        style: NbtMap,
        parameters: List<ChatTypeDecoration.Parameter>
    ): TextDecoration {
        return TextDecoration(
            translationKey,
            nbtMapToStyle(style),
            parameters.map {
                when (it) {
                    ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                    ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                    ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
                    else -> TextDecoration.Parameter.valueOf(it.name)
                }
            }.toSet()
        )
    }

    /**
     * Branches that only update state return null, as do unhandled packets. Both chunk batch
     * branches fall through to the final return.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when (packet) {
            is ClientboundEntityPositionSyncPacket -> {
                return WrappedSyncEntityPosition(packet.id,
                    packet.position,
                    packet.deltaMovement, packet.yRot, packet.xRot, packet.isOnGround)
            }
            is ClientboundLoginFinishedPacket -> return WrappedClientboundGameProfilePacket(packet.profile.id)
            is ClientboundRegistryDataPacket -> {
                // Entries are keyed by their position in the registry. An entry without a "chat"
                // compound is skipped but still consumes its index, which keeps later ids aligned.
                // Parameter names are uppercased, so "sender" becomes SENDER, and an unknown name
                // throws.
                if (packet.registry.value() == "chat_type") {
                    packet.entries.forEachIndexed { idx, it ->
                        val chat = it.data?.getCompound("chat")

                        if (chat != null) {
                            val translationKey = chat.getString("translation_key")
                            val styleTag = chat.getCompound("style")
                            val style = nbtMapToStyle(styleTag)

                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            for (it in chat.getList("parameters", NbtType.STRING) as List<String>) {
                                val textDecoration = it.uppercase()
                                parameters.add(TextDecoration.Parameter.valueOf(textDecoration))
                            }
                            chatTypes.put(idx.toInt(), TextDecoration(translationKey, style, parameters))
                        }
                    }
                }
                // Missing data defaults to min_y 0 and height 256. ultrawarm defaults to true only
                // for a key whose path is "the_nether". The index is stored both in the dimension
                // and in the reverse map.
                if (packet.registry.value() == "dimension_type") {
                    packet.entries.forEachIndexed { idx: Int, it ->
                        val id = it.id
                        dimensions[id] = MinecraftDimension(0, 255, 0)
                        val minY = it.data?.getInt("min_y") ?: 0
                        val height = it.data?.getInt("height", 256) ?: 256
                        val isNether = id.toString().substringAfter(':') == "the_nether"
                        dimensions[id] = MinecraftDimension(
                            idx, height, minY,  it.data?.getBoolean("ultrawarm", isNether) ?: isNether
                        )
                        dimensionIdToName.put(idx, id)
                    }
                }
                return null;
            }
            is ClientboundLoginPacket -> {
                // The login packet names its dimension by index, so the index is resolved through
                // the registry map to a key before the dimension state is updated.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension))

                return WrappedServerJoinGamePacket(
                    packet.entityId,
                    index,
                    currentUltraWarm
                )
            }
            is ClientboundDisguisedChatPacket -> {
                // A chat type given by id comes from the registry table; an inline one is
                // converted on the spot.
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id())
                else toTextDecoration(
                    packet.chatType.custom().chat.translationKey(),
                    packet.chatType.custom().chat.style(),
                    packet.chatType.custom().chat.parameters()
                );

                if (decoration != null) {
                    // Arguments always follow the order target, sender, content, and only those
                    // the decoration lists are included. For example, {SENDER, CONTENT} gives
                    // [name, message] as the translation arguments.
                    val withDecoration = Component.translatable().key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    val args = ArrayList<Component?>(3)

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) args.add(packet.targetName)
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) args.add(packet.name)
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) args.add(packet.message)

                    withDecoration.args(args)

                    return WrappedServerChatPacket("PLAYER", withDecoration.build());
                }

                return WrappedServerChatPacket("PLAYER", packet.message)
            }
            is ClientboundDeleteChatPacket -> {
                // Only a deletion that carries the full signature removes an entry; a deletion
                // that refers to a message by id alone changes nothing here.
                if (packet.messageSignature != null && packet.messageSignature!!.messageSignature != null) {
                    synchronized(this) {
                        lastSeenMessagesList.remove(packet.messageSignature!!.messageSignature)
                    }
                }

                return null
            }
            is ClientboundCommandsPacket -> {
                // Replaces any earlier tree with one resolved from the flat node list, starting at
                // the root index. From then on, commands can be parsed and signed.
                commandNodes = CommandDispatcher(
                    CommandResolver_v1_21_2(packet.nodes).resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>
                )
                return null
            }
            is ClientboundPlayerChatPacket -> {
                // Only messages without unsigned content are checked against the sender's session;
                // a message with unsigned content counts as unverified.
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
                // Each last-seen entry is resolved to its full signature, either directly or from
                // the cache by id, and then this message's signature is pushed. The check above
                // reads the cache as it was before this push.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
                // Unsigned content replaces the displayed text when the server provides it;
                // otherwise the signed text is shown as plain text.
                val message = packet.unsignedContent ?: Component.text(packet.content)
                // Non-empty signatures join the last-seen list as pending. Once the pending count
                // passes 64, an acknowledgement is sent and the count is reset; for example, the
                // 65th unacknowledged message sends 65.
                if (packet.messageSignature != null && packet.messageSignature!!.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!, true)
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id())
                else toTextDecoration(
                    packet.chatType.custom().chat.translationKey(),
                    packet.chatType.custom().chat.style(),
                    packet.chatType.custom().chat.parameters()
                );

                if (decoration != null) {
                    val withDecoration = Component.translatable().key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    val args = ArrayList<Component?>(3)

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) args.add(packet.targetName)
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) args.add(packet.name)
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) args.add(message)

                    withDecoration.args(args)

                    return WrappedServerChatPacket("PLAYER", withDecoration.build());
                }

                return WrappedServerChatPacket("PLAYER", message)
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages are labelled NOTIFICATION; all other system chat is labelled
                // OTHER.
                return WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Stores the key and session for each entry that has one, with session index 0 and
                // chain integrity true, replacing any earlier info for the same profile.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    for (entry in packet.entries) {
                        if (entry.sessionId != null) {
                            players[entry.profileId] = PlayerInfo(
                                entry.publicKey, entry.sessionId!!, 0, true
                            )
                        }
                    }
                }

                // ADD_PLAYER maps to 0 and UPDATE_DISPLAY_NAME to 1, and all other actions are
                // dropped. The skin URL is read from the Base64 JSON in the textures property, and
                // any decoding or lookup failure yields null.
                return WrappedServerPlayerListEntryPacket(
                    packet.actions.mapNotNull {
                        when (it) {
                            PlayerListEntryAction.ADD_PLAYER -> 0
                            PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                            else -> null
                        }
                    },
                    packet.entries.map {p ->
                        Entry(
                            p.profile?.id,
                            p.profile?.name,
                            p.displayName,
                            p.profile?.getProperty("textures")?.value?.let {
                                try {
                                    JSONObject(String(alneto.chatcraft.compat.Base64.decode(it, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                                } catch (ex: Exception) {
                                    null
                                }
                            },
                            p.publicKey
                        )
                    }
                )
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Forgets the session info and reports action code 2, with only the profile ids
                // filled in.
                for (entry in packet.profileIds) {
                    players.remove(entry)
                }

                return WrappedServerPlayerListEntryPacket(
                    2,
                    packet.profileIds.map { Entry(it, null, null) }
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are converted by enum name, so a name WrappedPositionElement
                // lacks makes valueOf throw. The teleport id is passed through for
                // sendClientTeleportConfirmPacket.
                return WrappedServerPlayerPositionRotationPacket(
                    packet.position.x,
                    packet.position.y,
                    packet.position.z,
                    packet.yRot,
                    packet.xRot,
                    packet.relatives.map { WrappedPositionElement.valueOf(it.name) },
                    packet.id,
                    Vec3D(
                        packet.deltaMovement.x,
                        packet.deltaMovement.y,
                        packet.deltaMovement.z
                    )
                )
            }
            is ClientboundHelloPacket -> {
                // Carries no encryption details; the wrapper only signals that the request
                // arrived.
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                return WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                // The generic grid containers and the 3x3 container become GENERIC_INVENTORY, and
                // every other type becomes UNUSED.
                return WrappedServerOpenWindowPacket(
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
                // The state id is stored before wrapping, so the next click echoes it.
                stateId = packet.stateId
                return WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map {
                        // Empty slots stay null rather than becoming empty stacks.
                        it?.let { createWrappedItemStack(it) }
                    }
                )
            }
            is ClientboundContainerSetSlotPacket -> {
                // As with full contents, a single-slot update also replaces the stored state id.
                stateId = packet.stateId
                return WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    packet.item?.let { createWrappedItemStack(it) }
                )
            }
            is ClientboundSetHeldSlotPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(
                    packet.containerId
                )
            }
            is ClientboundRespawnPacket -> {
                // Same index-to-key resolution as login, so a respawn into a different dimension
                // updates minY and sectionCount before that dimension's chunks arrive.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension))

                return WrappedServerRespawnPacket(
                    index,
                    currentUltraWarm
                )
            }
            is ClientboundSetHealthPacket -> {
                return WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }
            is ClientboundResourcePackPushPacket -> {
                return WrappedResourcePacketSend(
                    packet.url,
                    packet.hash,
                    packet.id
                );
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                return WrappedServerMultiBlockChangePacket(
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
                // Reads exactly sectionCount sections, taken from the dimension current at
                // arrival, so login or respawn must update it first. Bytes after the last section
                // are not read.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks = Array<ChunkSection>(sectionCount) { MinecraftCodecHelper.instance().readChunkSection(dataIn) }

                return WrappedChunkDataPacket(
                    packet.x,
                    packet.z,
                    ChunkWrapper_v1_19(packet.x, packet.z, chunks)
                );
            }
            is ClientboundForgetLevelChunkPacket -> {
                return WrappedUnloadChunkPacket(
                    packet.x,
                    packet.z
                )
            }
            is ClientboundMapItemDataPacket -> {
                // A map update without color data yields no wrapper.
                val data = packet.data
                if (data != null) {
                    return WrappedMapDataPacket(
                        packet.mapId,
                        data.columns,
                        data.rows,
                        data.x,
                        data.y,
                        data.data
                    )
                }

                return null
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
                return WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }
            is ClientboundUpdateAttributesPacket -> {
                // Modifier operations are passed as their enum ordinals.
                return WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        WrappedAttribute(
                            it.type.identifier.toString(),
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
                // Yields a wrapper only when the explosion pushes the player; otherwise it returns
                // null.
                return packet.playerKnockback?.let {
                    WrappedExplosionKnockbackPacket(
                        it.x,
                        it.y,
                        it.z
                    )
                }
            }
            is ClientboundSetEntityMotionPacket -> {
                return WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(
                        packet.motionX,
                        packet.motionY,
                        packet.motionZ
                    )
                )
            }
            is ClientboundPingPacket -> {
                return WrappedServerPingPacket(packet.id)
            }
            is ClientboundTickingStatePacket -> {
                return WrappedTickingStatePacket(
                    packet.isFrozen,
                    packet.tickRate
                )
            }
            is ClientboundChunkBatchStartPacket -> {
                chunkBatchStartTime = System.currentTimeMillis()
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Rate equals 50 ms per normal tick times batch size divided by the elapsed time,
                // with the elapsed time floored at 1 so it can never be zero. For example, 100
                // chunks in 250 ms gives 50 × 100 / 250 = 20 chunks per tick.
                val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)
                val desiredChunksPerTick = (50.0f * packet.batchSize) / timeElapsedMs

                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
            }
            else -> {}
        }
        return null
    }

    /**
     * Reads the handler's minY live rather than copying it, so its bounds follow the current
     * dimension. Maximum y is minY + sections × 16 - 1; for example, -64 + 24 × 16 - 1 = 319.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) :
        ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        /**
         * Shifts y by minY, then uses floorDiv so heights below the floor give a negative section
         * and getOrNull returns null. For example, y -60 with minY -64 reads section 0 at local y
         * 4. The raw id is then mapped through blockIdMap.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val y = y - minY
            val sectionY = Math.floorDiv(y, 16)
            return chunks.getOrNull(sectionY)?.getBlock(x, y % 16, z)
                ?.let { if (it in 0.rangeUntil(blockIdMap.size)) blockIdMap[it] else null }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            // The superclass receives the height already shifted by minY, not the world y.
            super.setBlock(x, y, z, id)

            val sectionY = y / 16

            chunks.getOrNull(sectionY)?.setBlock(x, y % 16, z, id)
        }
    }

    /**
     * Returns false for an unknown sender, and false from then on once integrity is lost, until a
     * new INITIALIZE_CHAT replaces the info. A differing signature with an index no greater than
     * the last one breaks the chain; for example, last index 4 and new index 4. Otherwise the
     * signature and index are recorded.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val player = players[sender]

        if (player != null && player.hasChainIntegrity) {
            if (player.lastSignature != null && !player.lastSignature.contentEquals(messageSignature) && index <= player.sessionIndex) {
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        if (player != null && player.hasChainIntegrity) {
            // Rebuilds the body in the same layout _sendMessage signs. The millisecond timestamp
            // is divided by 1000 to match the seconds used in signing.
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

            val strBytes = content.toByteArray()
            privateSignature.update(Ints.toByteArray(strBytes.size))
            privateSignature.update(strBytes)

            // The count written here is the full list size, followed by each signature that is
            // present. An entry the server gives by index is taken from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))

            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }
            }

            // A missing signature fails the check outright, and any failed check clears integrity
            // for this sender.
            player.hasChainIntegrity = messageSignature != null && privateSignature.verify(messageSignature)
        }

        return player?.hasChainIntegrity ?: false;
    }
}
