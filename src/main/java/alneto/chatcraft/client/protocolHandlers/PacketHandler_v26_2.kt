/*
 * Adapts the client's packet-handler calls to one set of mcprotocollib packet classes, in both
 * directions. Outgoing actions such as movement, inventory clicks, chat and commands become
 * serverbound packets passed to send, while getPacketWrapper turns each clientbound packet into a
 * GenericWrappedPacket, or updates local state and returns null. That state ties the two
 * directions together: registry data fills chatTypes and dimensions, login and respawn pick the
 * dimension whose minY and sectionCount drive chunk decoding, the commands tree lets _sendMessage
 * sign command arguments, and container packets supply the stateId that clicks echo.
 * lastSeenMessagesList is only touched inside synchronized(this) blocks.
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
import java.util.ArrayList
import java.util.BitSet
import java.util.EnumSet
import java.util.HashMap
import java.util.UUID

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
import net.kyori.adventure.text.format.Style

import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v26_2.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerRotationPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v26_2.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

class PacketHandler_v26_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG: String = "PacketHandler_v26_2"
    /**
     * Id for the next command-suggestion request. It starts at 1 and is post-incremented in
     * sendTabCompletePacket, so each request sent gets a fresh id.
     */
    private var tabRequests = 1
    /**
     * Passed as the last argument of MinecraftTypes.readChunkSection, next to the block table
     * size, whenever chunk sections are decoded.
     */
    val biomes: Int = 66
    /**
     * Block lookup table read from the bundled resource. getBlock treats a section's stored value
     * as an index into it and returns null for any value outside 0 until its size; its size is
     * also handed to readChunkSection.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v26_2"))
    /**
     * Exposes the collision shape table loaded from the bundled collisions resource.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v26_2"))
    /**
     * Item table indexed by item id; createWrappedItemStack copies the pair it holds for an id
     * into the first two fields of each WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v26_2"))
    /**
     * Window of other players' message signatures, sized 20 to match the BitSet built in
     * _sendMessage. The player-chat handler adds to it, delete-chat packets remove from it, and
     * sending a message acknowledges its pending entries.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Remembers signatures from incoming chats so that last-seen entries the server sends only by
     * id can be resolved, both when pushing new entries and in updateAndValidateSession.
     */
    private val signatureCache = SignatureCache()
    /**
     * Shared sequence number for useItem and dropItemInHand; each sends the current value and then
     * increments it, so consecutive actions never reuse a number.
     */
    var sequence = 0
    /**
     * Command tree rebuilt from each commands packet. While it is null, _sendMessage drops any
     * message that starts with a slash.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * Latest container state id from set-content or set-slot packets, echoed in every click or
     * drop built by windowClick and windowDropItem.
     */
    var stateId = 0
    /**
     * Number of 16-block sections per chunk column, set in updateDimensionType. The chunk handler
     * reads exactly this many sections, so with the default 0 no sections are read until a login
     * or respawn has selected a known dimension.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension. ChunkWrapper_v1_19 reads it on every call, so all
     * wrappers follow the latest value.
     */
    var minY = 0
    /**
     * Wall-clock time of the latest chunk-batch start, used to measure how long the batch took to
     * arrive.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Sends the client settings with fixed values apart from the view distance: en_GB as locale,
     * full chat visibility, only the cape skin part, left hand and minimal particles.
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
                false,
                ParticleStatus.MINIMAL
            )
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports the pack as accepted and then as loaded, in that order, using the push packet's id;
     * packet.id must be set or the first line throws.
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

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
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
     * Only slash-prefixed text is sent for suggestions; other input is ignored and uses up no
     * request id.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Walks the parsed nodes of one command context and returns (argument name, raw text) for each
     * argument whose type is SignableMessageArgumentType_v26_2. The text is cut from the full
     * input by the argument's parsed range, so it is exactly what was typed for that argument;
     * nodes without a parsed argument are skipped. _sendMessage calls this for the top context and
     * each child context and signs every returned pair.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val commands = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v26_2) {
                val signableArgument = context.arguments[node.name]
                if (signableArgument != null) {
                    // StringRange.get returns the substring between the range's start and end; for
                    // the input 'msg Bob hi there' with the argument spanning 8 to 16 it yields
                    // 'hi there'.
                    val signableArgumentString = signableArgument.range.get(string)
                    commands.add(Pair(node.name, signableArgumentString))
                }
            }
        }
        return commands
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
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }


    /**
     * Sends chat text or, when it starts with a slash, a command, signing it when the account has
     * a UUID, a chat session and a private key. The whole method holds this handler's monitor, the
     * same one the player-chat and delete-chat branches take, so the last-seen list cannot change
     * between collecting its signatures and reporting its offset.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            if (message.startsWith('/')) {
                // Commands need the server's command tree to find signable arguments, so they are
                // dropped silently until a commands packet has arrived; plain chat is not affected
                // by this check.
                if (commandNodes == null) return
            }

            val timestamp = Instant.now()
            // One salt is shared by the main signature and every argument signature of this call.
            // The upper bound of nextLong is exclusive, so Long.MAX_VALUE itself is never drawn.
            val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
            // One bit per last-seen slot, set for slots that hold a signature; the size 20 matches
            // the list's capacity.
            val bitset = BitSet(20)
            val signatures = ObjectArrayList<ByteArray>()
            // Count of received messages not yet acknowledged. Sending it with this message
            // acknowledges them, which is why pending is reset to 0 further down.
            val offset = lastSeenMessagesList.pending
            // Running checksum over the included signatures, seeded with 1, mixed with a factor of
            // 31 and cut to 32 bits after each step.
            var checksum = 1L
            var index = 0

            // Slots are visited in the list's order and numbered from 0, so the bitset positions
            // and the order of the signatures, which are also signed, line up.
            for (msg in lastSeenMessagesList) {
                val bitIndex = index++
                if (msg != null) {
                    bitset[bitIndex] = true
                    signatures.add(msg.signature)
                    // Each included entry stops counting as pending once it is part of an outgoing
                    // message.
                    msg.pending = false
                    // Each signature is hashed byte by byte from 1 as acc*31+byte, where bytes are
                    // signed so 0xFF adds -1, and that hash is folded into the running checksum
                    // the same way. E.g. a single signature of the one byte 2: hash = 31+2 = 33,
                    // checksum = 31*1+33 = 64.
                    checksum = (31 * checksum + msg.signature.fold(1L) { acc, next -> (31 * acc + next) and 0xffffffffL }) and 0xffffffffL
                } else {
                    bitset.set(bitIndex, false)
                }
            }

            // Only the low 8 bits are sent; e.g. 0x1234 becomes 0x34.
            checksum = checksum and 0xffL
            // A zero result is sent as 1, so the sent checksum is never zero; an empty list leaves
            // the seed 1, which stays 1.
            checksum = if (checksum == 0L) 1 else checksum

            // Clears the unacknowledged count now that offset carries it to the server.
            lastSeenMessagesList.pending = 0
            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey

            // For commands, builds one ArgumentSignature per signable argument; without keys it is
            // an empty list and the unsigned command packet is used instead. Plain chat leaves it
            // null.
            val commandSignatures = if (message.startsWith('/')) {
                val commandStr = message.substring(1)

                if (uuid != null && chatUUID != null && privateKey != null) {
                    // Parses the text after the slash with this handler as the source.
                    // commandNodes was checked non-null at the top and is only ever assigned
                    // non-null values.
                    val command = commandNodes!!.parse(StringReader(commandStr), this)
                    val string = command.reader.string
                    val context = command.context
                    val commands = collectArguments(string, context)

                    // Follows the chain of child contexts and collects their signable arguments
                    // too, stopping at the end of the chain or at a child whose root node is the
                    // top context's root.
                    var curr = context.child
                    while (curr != null && curr.rootNode != context.rootNode) {
                        commands.addAll(collectArguments(string, curr))
                        curr = curr.child
                    }

                    // Every argument gets its own signature over the same header, salt and
                    // last-seen list, but with its own text and its own session index.
                    commands.map { argument ->
                        val signature = Signature.getInstance("SHA256withRSA")
                        signature.initSign(mc_client.privateKey)
                        signature.update(Ints.toByteArray(1))
                        signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        // also passes the current index and then increments it, so each signature,
                        // argument or chat message, consumes one index; a command with two
                        // signable arguments uses two in a row.
                        signature.update(Ints.toByteArray(chatSessionIndex.also { chatSessionIndex += 1 }))
                        signature.update(Longs.toByteArray(salt))
                        // The timestamp is signed in whole seconds while the packet carries
                        // milliseconds; updateAndValidateSession applies the same division to
                        // incoming messages.
                        signature.update(Longs.toByteArray(timestamp.epochSecond))
                        val string = argument.second
                        val strBytes = string.toByteArray(Charsets.UTF_8)
                        // Text is prefixed with its UTF-8 byte count, so 'é' counts 2 bytes, not 1
                        // character.
                        signature.update(Ints.toByteArray(strBytes.size))
                        signature.update(strBytes)
                        // The count and then each last-seen signature, in the same order as the
                        // bitset, close the signed data.
                        signature.update(Ints.toByteArray(signatures.size))
                        signatures.forEach(signature::update)
                        ArgumentSignature(argument.first, signature.sign())
                    }
                } else {
                    emptyList()
                }
            } else null

            // Generate main signature
            val signature = if (!message.startsWith('/') && uuid != null && chatUUID != null && privateKey != null) {
                // Plain chat is signed with the same layout as command arguments, over the whole
                // message text; commands leave this null.
                val signature = Signature.getInstance("SHA256withRSA")
                signature.initSign(mc_client.privateKey)
                signature.update(Ints.toByteArray(1))
                signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                signature.update(Ints.toByteArray(chatSessionIndex.also { chatSessionIndex += 1 }))
                signature.update(Longs.toByteArray(salt))
                signature.update(Longs.toByteArray(timestamp.epochSecond))
                val strBytes = message.toByteArray(Charsets.UTF_8)
                signature.update(Ints.toByteArray(strBytes.size))
                signature.update(strBytes)
                signature.update(Ints.toByteArray(signatures.size))
                signatures.forEach(signature::update)
                signature.sign()
            } else null

            // The signed command packet carries the acknowledgement offset, bitset and checksum
            // along with the argument signatures; without keys only the command text is sent.
            if (message.startsWith('/')) {
                if (uuid != null && chatUUID != null && privateKey != null) {
                    // commandSignatures is non-null here because the text starts with a slash and
                    // the keys exist.
                    send(
                        ServerboundChatCommandSignedPacket(
                            message.substring(1),
                            timestamp.toEpochMilli(),
                            salt,
                            commandSignatures!!,
                            offset,
                            bitset,
                            checksum.toByte()
                        )
                    )
                } else {
                    send(ServerboundChatCommandPacket(message.substring(1)))
                }
            } else {
                // Chat always goes through ServerboundChatPacket, with a null signature when keys
                // are missing. The checksum is sent as an Int here but as a Byte for commands, so
                // e.g. 200 stays 200 here and becomes -56 there.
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
     * Converts a protocol item into the client's WrappedItemStack: the items table gives the first
     * two fields, the display name prefers CUSTOM_NAME over ITEM_NAME and is serialized to a
     * string, lore lines are serialized one by one, and the raw id is kept as originalId for later
     * clicks.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]

        val component = when {
            item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME) != null -> item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME) as Component
            else -> item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME)
        }

        // Null when the item has no component patch or carries neither name component.
        val parsedName = component?.let { DefaultComponentSerializer.get().serialize(it) }

        // Lore becomes null, not an empty array, when the component is absent.
        val lore = if (item.dataComponentsPatch?.get(DataComponentTypes.LORE) != null) {
            (item.dataComponentsPatch!!.get(DataComponentTypes.LORE) as List<Component>).map { DefaultComponentSerializer.get().serialize(it) }.toTypedArray()
        } else {
            null
        }

        return WrappedItemStack(
            res.first,
            res.second,
            parsedName,
            lore,
            item.amount,
            item.id,
        )
    }


    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.PERFORM_RESPAWN))
    }

    /**
     * Key.key parses 'namespace:value'; a channel name without a colon gets the default namespace.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // The acceptance packet is only sent for a known teleport id, but the position and
        // rotation are echoed in every case, with onGround and horizontalCollision both false.
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    /**
     * Always uses the main hand with zero rotation values and the current sequence number.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence, 0f, 0f))
        sequence++
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Sent with the origin and DOWN as position and face; singleDrop chooses between dropping
        // one item and the whole stack.
        send(ServerboundPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Vector3i.from(0, 0, 0), Direction.DOWN, sequence))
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
     * Builds a left or right click on the slot, tagged with the latest stateId and a HashedStack
     * of the item's original id and count with no component data, and with no changed slots
     * listed.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                HashedStack(item.originalId, item.amount, emptyMap(), emptySet()),
                emptyMap()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // A drop click on the slot with no carried item; singleDrop drops one item from the slot,
        // otherwise the whole stack.
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.DROP_ITEM,
                if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
                null,
                emptyMap()
            )
        )
    }

    /**
     * Announces the chat session used in signing: the session UUID, the certificate expiry in
     * milliseconds, the public key and the decoded key signature. Each !! throws if the session,
     * user info, certificates or public key are missing, so this can only run after all of them
     * are set.
     */
    override fun sendChatSessionPacket() {
        send(
            ServerboundChatSessionUpdatePacket(
                chatSessionUUID!!,
                mc_client.userInfo!!.certificates!!.certificatesExpiresAt.toEpochMilli(),
                mc_client.publicKey!!,
                Base64.decode(mc_client.userInfo!!.certificates!!.publicKeySignatureV2, 0)
            )
        )
    }

    /**
     * Switches to the dimension named by dimensionId. On a match it updates minY and sectionCount
     * and reports a changed chunk layout; in every case it sets currentUltraWarm and returns the
     * dimension's registry index, giving -1 and false for an unknown key.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]

        if (dimension != null) {
            val oldMinY = minY

            minY = dimension.min_y
            // sectionCount spans from the section holding minY to the one holding the top block:
            // with min_y -64 and height 384, ((384-64-1) shr 4)+1-(-64 shr 4) = 19+1+4 = 24; with
            // 0 and 256 it is 16.
            val height = dimension.height

            // the number of chunk sections in each chunk column
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)

            // Only a change of minY triggers the callback, since chunk wrappers map y through
            // minY; a new height with the same minY does not.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }

        // Callers read this right after the call, as the login and respawn wrappers do.
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    private var currentUltraWarm: Boolean = false
    /**
     * Builds an Adventure style from a chat-type style tag, reading only color, by named color,
     * and italic; other keys are ignored and a null tag gives an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()

        if(styleTag != null) {
            if(styleTag.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }
            // Italic is only ever switched on here, never set to false explicitly.
            if(styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
            }
        }

        return builder.build()
    }

    /**
     * Converts an inline chat type from a chat packet into the same TextDecoration form stored for
     * registry chat types, mapping the three known parameters directly and any other by name.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        return TextDecoration(translationKey, nbtMapToStyle(style), parameters.map {
            when (it) {
                ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
                else -> TextDecoration.Parameter.valueOf(it.name)
            }
        }.toSet())
    }

    /**
     * Chat type decorations keyed by their index in the chat_type registry packet, which is the id
     * chat packets refer to.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Dimension records by registry key, filled from dimension_type registry data.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Registry index to dimension key, used to turn the numeric dimension of login and respawn
     * packets into a key.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()
    /**
     * Chat sessions of other players by profile UUID: created by INITIALIZE_CHAT updates, removed
     * by info-remove packets and used to verify signatures.
     */
    private val players = HashMap<UUID, PlayerInfo>()
    /**
     * Turns one clientbound packet into the wrapper the client understands. Several branches also
     * update state here (registries, commands, stateId, player sessions, the last-seen list), and
     * packets that only change state, or have no mapping, give null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundDisguisedChatPacket -> {
                // A chat type comes either as a registry id, looked up in chatTypes, or inline; an
                // unknown id gives null and the plain message is shown.
                val decoration = if (packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    val chatType = packet.chatType.custom() as ChatType
                    toTextDecoration(chatType.chat().translationKey(), chatType.chat().style(), chatType.chat().parameters())
                }

                if (decoration != null) {
                    val component = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()

                    // Arguments are added in the fixed order target, sender, content, keeping only
                    // those the decoration lists; e.g. a decoration with SENDER and CONTENT gets
                    // [name, message].
                    component.args(ArrayList<Component?>(3).apply {
                        if (parameters.contains(TextDecoration.Parameter.TARGET)) add(packet.targetName)
                        if (parameters.contains(TextDecoration.Parameter.SENDER)) add(packet.name)
                        if (parameters.contains(TextDecoration.Parameter.CONTENT)) add(packet.message)
                    })
                    WrappedServerChatPacket(
                        "PLAYER",
                        component.build()
                    )
                } else {
                    // Without a decoration only the message itself is forwarded, without the
                    // sender's name.
                    WrappedServerChatPacket(
                        "PLAYER",
                        packet.message
                    )
                }
            }

            is ClientboundEntityPositionSyncPacket -> {
                // Position, motion, yaw, pitch and ground flag pass through unchanged.
                WrappedSyncEntityPosition(
                    packet.id,
                    packet.position,
                    packet.deltaMovement,
                    packet.yRot,
                    packet.xRot,
                    packet.isOnGround,
                )
            }

            is ClientboundLoginFinishedPacket -> {
                // Only the profile UUID is forwarded; the name is not.
                val id = packet.profile.id
                WrappedClientboundGameProfilePacket(
                    id
                )
            }

            is ClientboundRegistryDataPacket -> {
                // Only the chat_type and dimension_type registries are read; entries of other
                // registries are ignored, and this branch forwards nothing.
                if (packet.registry.value() == "chat_type") {
                    // An entry's index in this packet becomes its chat type id, so positions
                    // matter; entries without a chat compound leave that id unset.
                    packet.entries.forEachIndexed { index, tag ->
                        val chat = tag.data?.getCompound("chat")
                        if (chat != null) {
                            val translationKey = chat.getString("translation_key")
                            val styleTag = chat.getCompound("style")
                            val style = nbtMapToStyle(styleTag)

                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            chat.getList("parameters", NbtType.STRING).forEach {
                                // Parameter names such as 'sender' are upper-cased to match the
                                // enum constants.
                                parameters.add(TextDecoration.Parameter.valueOf(it.uppercase()))
                            }

                            chatTypes[index] = TextDecoration(translationKey, style, parameters)
                        }
                    }
                }

                if (packet.registry.value() == "dimension_type") {
                    packet.entries.forEachIndexed { index, tag ->
                        val id = tag.id
                        dimensions[id] = MinecraftDimension(0, 255, 0)

                        val minY: Int = tag.data?.getInt("min_y") ?: 0
                        // Missing data defaults to min_y 0 and height 256; ultrawarm defaults to
                        // true only for a key whose path is the_nether.
                        val height: Int = tag.data?.getInt("height", 256) ?: 256

                        dimensions[id] = MinecraftDimension(
                            index,
                            height,
                            minY,
                            tag.data?.getBoolean("ultrawarm", id.toString().substringAfter(':') == "the_nether") ?: (id.toString().substringAfter(':') == "the_nether")
                        )
                        // Kept in both directions so the numeric dimension of login and respawn
                        // packets can reach the full record.
                        dimensionIdToName[index] = id
                    }
                }
                null
            }

            is ClientboundLoginPacket -> WrappedServerJoinGamePacket(packet.entityId, updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]), currentUltraWarm)

            is ClientboundDeleteChatPacket -> {
                // Removing a deleted message's signature keeps it out of the signatures that later
                // outgoing messages list and sign; deletions that name the message only by id
                // leave the list unchanged.
                packet.messageSignature?.messageSignature?.let { signature ->
                    synchronized(this) {
                        lastSeenMessagesList.remove(signature)
                    }
                }

                null
            }

            is ClientboundCommandsPacket -> {
                val nodes = packet.nodes

                // Rebuilds the whole dispatcher from the node list, starting at the root index;
                // _sendMessage uses it to find signable arguments.
                commandNodes = CommandDispatcher(CommandResolver_v26_2(nodes).resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // Validate signature
                val verified = if (packet.unsignedContent == null) {
                    // Checks and advances the sender's chain state only when no unsigned
                    // replacement content is present.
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
                // Caches the message's own signature together with its last-seen list, by-id
                // entries resolved from the cache itself, so later references by id can be looked
                // up.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Shows the server's unsigned replacement when present, otherwise the signed plain
                // text.
                val message = packet.unsignedContent ?: Component.text(packet.content)

                // Only messages with a non-empty signature enter the last-seen list and count as
                // pending.
                if (packet.messageSignature != null && packet.messageSignature!!.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!, true)

                        // Acknowledges once more than 64 messages are pending, e.g. at the 65th,
                        // then clears the count; smaller backlogs are acknowledged by the offset
                        // of the next outgoing message.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Same decoration lookup as for disguised chat, but the content argument is the
                // displayed message chosen above.
                val decoration = if (packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    val chatType = packet.chatType.custom() as ChatType
                    toTextDecoration(chatType.chat().translationKey(), chatType.chat().style(), chatType.chat().parameters())
                }

                if (decoration != null) {
                    val component = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()

                    component.args(ArrayList<Component?>(3).apply {
                        if (parameters.contains(TextDecoration.Parameter.TARGET)) add(packet.targetName)
                        if (parameters.contains(TextDecoration.Parameter.SENDER)) add(packet.name)
                        if (parameters.contains(TextDecoration.Parameter.CONTENT)) add(message)
                    })
                    WrappedServerChatPacket(
                        "PLAYER",
                        component.build()
                    )
                } else {
                    WrappedServerChatPacket(
                        "PLAYER",
                        message
                    )
                }
            }

            is ClientboundSystemChatPacket -> WrappedServerChatPacket(if(packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            is ClientboundCommandSuggestionsPacket -> WrappedServerTabCompletePacket(
                packet.matches,
                packet.start,
                packet.length
            )

            is ClientboundPlayerInfoUpdatePacket -> {
                // Only entries with a chat session are recorded; a later INITIALIZE_CHAT for the
                // same player replaces the record with a fresh one.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if (it.sessionId != null) {
                            players[it.profileId] = PlayerInfo(it.publicKey, it.sessionId, 0, true)
                        }
                    }
                }

                WrappedServerPlayerListEntryPacket(
                    packet.actions.mapNotNull {
                        when (it) {
                            PlayerListEntryAction.ADD_PLAYER -> 0
                            PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                            else -> null
                        }
                    },
                    packet.entries.map {
                        // Entry fields come from the profile when present, so an update without a
                        // profile gives null id and name.
                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                                try {
                                    // The textures property holds Base64 JSON; the skin URL is
                                    // read from textures.SKIN.url.
                                    JSONObject(
                                        String(
                                            Base64.decode(
                                                textureBase64,
                                                0
                                            ),
                                            Charsets.UTF_8
                                        )
                                    ).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                                } catch (ex: Exception) {
                                    // Any decoding or missing-key failure gives a null skin URL
                                    // instead of failing the whole packet.
                                    null
                                }
                            },
                            it.publicKey
                        )
                    }
                )
            }

            is ClientboundPlayerInfoRemovePacket -> {
                // Removed players lose their chat session record, so later messages from them give
                // false in updateAndValidateSession.
                packet.profileIds.forEach {
                    players.remove(it)
                }

                // Code 2 marks removal; each entry carries only the UUID.
                WrappedServerPlayerListEntryPacket(2, packet.profileIds.map { Entry(it, null, null) })
            }

            is ClientboundPlayerPositionPacket -> WrappedServerPlayerPositionRotationPacket(
                packet.position.x,
                packet.position.y,
                packet.position.z,
                packet.yRot,
                packet.xRot,
                packet.relatives.map { WrappedPositionElement.valueOf(it.name) },
                packet.id,
                Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
            )

            is ClientboundPlayerRotationPacket -> WrappedServerPlayerRotationPacket(
                packet.yRot,
                packet.xRot,
                packet.isRelativeY,
                packet.isRelativeX
            )

            is ClientboundHelloPacket -> WrappedEncryptionRequestPacket()
            is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(
                packet.channel.asString(),
                packet.data
            )

            is ClientboundOpenScreenPacket -> WrappedServerOpenWindowPacket(
                packet.containerId,
                when (packet.type) {
                    // Only the generic grid containers are recognised; every other screen type is
                    // passed on as UNUSED.
                    ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6, ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                },
                packet.title
            )

            is ClientboundContainerSetContentPacket -> {
                // Stores the state id before wrapping so the next click or drop echoes it.
                stateId = packet.stateId

                WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map {
                        // Empty slots stay null in the list, so each item keeps its slot position.
                        if (it != null) {
                            createWrappedItemStack(it)
                        } else null
                    }
                )
            }

            is ClientboundContainerSetSlotPacket -> {
                stateId = packet.stateId

                WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    if (packet.item != null) {
                        createWrappedItemStack(packet.item!!)
                    } else null
                )
            }

            is ClientboundSetHeldSlotPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ClientboundContainerClosePacket -> WrappedServerCloseWindowPacket(packet.containerId)

            is ClientboundRespawnPacket -> {
                // Kotlin evaluates arguments left to right, so currentUltraWarm is read after
                // updateDimensionType has set it for the new dimension; the login wrapper relies
                // on the same order.
                WrappedServerRespawnPacket(updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]), currentUltraWarm)
            }

            is ClientboundSetHealthPacket -> WrappedServerPlayerHealthPacket(
                packet.health,
                packet.food,
                packet.saturation
            )

            is ClientboundResourcePackPushPacket -> WrappedResourcePacketSend(packet.url, packet.hash, packet.id)

            is ClientboundSectionBlocksUpdatePacket -> WrappedServerMultiBlockChangePacket(packet.entries.map {
                // Each changed block keeps its absolute position and new block state id.
                WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
            })

            is ClientboundBlockUpdatePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.entry.position.x,
                    packet.entry.position.y,
                    packet.entry.position.z,
                    packet.entry.block
                )
            )

            is ClientboundLevelChunkWithLightPacket -> {
                // The buffer wraps the packet's byte array, so reading moves only the buffer's
                // reader index.
                val buf = Unpooled.wrappedBuffer(packet.chunkData)
                val dataIn = buf

                // Reads exactly sectionCount sections in order; the first one read becomes index
                // 0, which the wrapper treats as the section at minY, so sectionCount must match
                // the current dimension for the data to line up.
                val chunks = Array(sectionCount) {
                    MinecraftTypes.readChunkSection(dataIn, blockIdMap.size, biomes)
                }

                // The wrapper is an inner class, so its y mapping follows later changes to minY.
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
                // Map packets without pixel data give null.
                val data = packet.data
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

            is ClientboundUpdateMobEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ClientboundRemoveMobEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ClientboundUpdateAttributesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map { a ->
                    WrappedAttribute(
                        a.type.identifier.toString(),
                        a.`value`,
                        a.modifiers.map {
                            // The modifier operation is passed by ordinal, so the order of its
                            // enum constants matters.
                            WrappedAttributeModifier(it.amount, it.operation.ordinal)
                        }
                    )
                }
            )

            is ClientboundExplodePacket -> {
                // Only the player's knockback is forwarded; explosions without it give null.
                val knockback = packet.playerKnockback
                if (knockback != null) {
                    WrappedExplosionKnockbackPacket(
                        knockback.x,
                        knockback.y,
                        knockback.z
                    )
                } else null
            }

            is ClientboundSetEntityMotionPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(
                packet.movement.x,
                packet.movement.y,
                packet.movement.z
            ))
            is ClientboundPingPacket -> WrappedServerPingPacket(packet.id)
            is ClientboundTickingStatePacket -> WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)

            is ClientboundChunkBatchStartPacket -> {
                // Marks the start; the matching finish packet measures the batch from here.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // At least 1 ms, which avoids dividing by zero when the batch finishes within the
                // same millisecond.
                val timeElapsedMs = (System.currentTimeMillis() - chunkBatchStartTime).coerceAtLeast(1)
                // E.g. 10 chunks over 100 ms give 50*10/100 = 5; the same batch over 1 ms gives
                // 500.
                val desiredChunksPerTick = 50.0f * packet.batchSize / timeElapsedMs
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
                null
            }

            else -> null
        }
    }

    /**
     * Chunk column view over the decoded sections, mapping an absolute y to a section by
     * subtracting the handler's current minY and dividing by 16.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {

        /**
         * Read from the handler on each access rather than stored per wrapper.
         */
        override val chunkMinY: Int
            get() = minY

        /**
         * E.g. minY -64 with 24 sections: -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val relativeY = y - minY
            // floorDiv gives any y below minY a negative index, and getOrNull turns that, or a y
            // above the top section, into null. E.g. y 70 with minY -64: relative 134, section 8,
            // local y 6.
            val chunk = chunks.getOrNull(Math.floorDiv(relativeY, 16))

            return if (chunk != null) {
                // Stored values outside the block table give null instead of throwing.
                chunk.getBlock(x, relativeY % 16, z).let { id ->
                    if (id >= 0 && id < blockIdMap.size) blockIdMap[id] else null
                }
            } else {
                null
            }
        }

        /**
         * Applies a block change to both the base wrapper and the matching section; the base
         * receives the y relative to minY.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY

            super.setBlock(x, relativeY, z, id)
            val chunk = chunks.getOrNull(Math.floorDiv(relativeY, 16))
            // A change outside the loaded sections only reaches the base wrapper.
            chunk?.setBlock(x, relativeY % 16, z, id)
        }
    }

    /**
     * Returns whether an incoming signed message from sender checks out, updating that sender's
     * chain state; unknown senders give false. The chain check runs first and may clear
     * hasChainIntegrity; only then is the RSA signature verified over the same field layout
     * _sendMessage signs. Its result is stored as the new flag, so one failed check makes every
     * later message from that player false until a new chat session record replaces it.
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
        (players[sender])?.let { player ->
            if (player.hasChainIntegrity) {
                // If the last signature differs from the received one and the message received has not an higher index mark this session as invalid
                if (player.lastSignature != null && !player.lastSignature.contentEquals(messageSignature) && index <= player.sessionIndex) {
                    // E.g. stored index 5 with signature A, and a new message with index 5 or
                    // lower but signature B, ends the chain; the same signature A again, or index
                    // 6, keeps it.
                    player.hasChainIntegrity = false
                } else {
                    // The first message, with no stored signature, always passes this step and
                    // sets the baseline.
                    player.lastSignature = messageSignature
                    player.sessionIndex = index
                }
            }

            if (player.hasChainIntegrity) {
                // Uses the public key from the sender's INITIALIZE_CHAT record.
                val signature = Signature.getInstance("SHA256withRSA")
                signature.initVerify(player.publicKey)

                signature.update(Ints.toByteArray(1))
                signature.update(Longs.toByteArray(sender.mostSignificantBits))
                signature.update(Longs.toByteArray(sender.leastSignificantBits))
                signature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
                signature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
                signature.update(Ints.toByteArray(index))
                signature.update(Longs.toByteArray(salt))
                // The packet timestamp is in milliseconds and is signed in seconds, so it is
                // divided by 1000.
                signature.update(Longs.toByteArray(timeStamp / 1000))

                val strBytes = content.toByteArray(Charsets.UTF_8)
                signature.update(Ints.toByteArray(strBytes.size))
                signature.update(strBytes)

                // An entry the server gives by index is taken from the signature cache.
                signature.update(Ints.toByteArray(lastSeenMessages.size))
                // An entry missing from both the packet and the cache is skipped, while the count
                // written above still includes it.
                lastSeenMessages.forEach {
                    (it.messageSignature ?: signatureCache[it.id])?.let { signature.update(it) }
                }

                // If the provided signature is null always return false
                player.hasChainIntegrity = messageSignature != null && signature.verify(messageSignature)
            }

            // Returns the stored flag, so a player already marked broken gives false without a new
            // verification.
            return player.hasChainIntegrity
        }

        // If we cannot find a player, return false
        return false
    }
}
