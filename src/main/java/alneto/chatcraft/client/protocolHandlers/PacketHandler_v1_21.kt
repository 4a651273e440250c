/*
 * Translates between the client's version-neutral layer and the 1.21 protocol: the send methods
 * build serverbound packets, and getPacketWrapper turns clientbound packets into wrapped types or
 * absorbs them into handler state. That shared state includes the chat-type and dimension
 * registries, each sender's chat session keys, the window of recently seen message signatures, the
 * container state id and the server's command tree. Outgoing chat and command arguments are
 * RSA-signed over the same field layout that updateAndValidateSession uses to verify incoming
 * player chat. Registry data must arrive before login, respawn and chunk packets, because those
 * read the registries and the section count derived from them. Slash commands are sent only after
 * a command tree has been received. The last-seen list and its pending counter are touched only
 * while synchronized on the handler.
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
import java.util.Arrays
import java.util.BitSet
import java.util.EnumSet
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

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style

import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v1_21.protocol.codec.MinecraftCodecHelper
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.item.component.DataComponentType
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import org.geysermc.mcprotocollib.v1_21.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.json.JSONObject

/**
 * The three resource tables are read once at construction, so the RawResources passed in must be
 * able to open the blocks, collisions and items entries named below.
 */
class PacketHandler_v1_21(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_21"
    /**
     * Transaction id for command-suggestion requests; it is post-incremented, so the first request
     * carries 1.
     */
    private var tabRequests = 1

    /**
     * Maps block-state ids to Block; ChunkWrapper_v1_19 looks ids up with getOrNull, so an id
     * outside the table reads back as null instead of throwing.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_1"))
    /**
     * Collision shapes, each an array of bounding boxes, handed out as they are by getCollisions.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_1"))
    /**
     * Indexed by protocol item id in createWrappedItemStack, where each entry is destructured into
     * an id and a count multiple.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_1"))

    /**
     * Returns the same array instance on every call, so a caller that mutates it changes it for
     * all callers.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // The status-only packet takes just the ground flag, so only onGround reaches the server.
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Apart from viewDistance, every setting is a constant here: locale "en_GB", full chat
        // visibility, only the cape skin part and left-hand preference, plus three fixed boolean
        // flags.
        val settings = ServerboundClientInformationPacket(
            "en_GB", viewDistance, ChatVisibility.FULL, true,
            listOf(SkinPart.CAPE), HandPreference.LEFT_HAND, false, false
        )
        send(settings)
    }

    override fun sendPongPacket(id: Int) {
        // Replies with the same id so the server can match this pong to its ping.
        val pong = ServerboundPongPacket(id)
        send(pong)
    }

    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // The non-null assertion throws if the wrapped push packet carried no id. Both status
        // packets go to the same pack id, first ACCEPTED and then SUCCESSFULLY_LOADED, back to
        // back; no download happens between them.
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // The library constructor takes the ground flag first, then the coordinates.
        send(ServerboundMovePlayerPosPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        // The ground flag comes before yaw and pitch, matching the constructor order.
        send(ServerboundMovePlayerRotPacket(onGround, yaw, pitch))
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
        // The argument order is onGround, position, then yaw and pitch.
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Suggestions are requested only for slash-prefixed input; plain chat gets none. The text
        // goes out with its leading slash kept.
        if (!message.startsWith('/')) return

        send(ServerboundCommandSuggestionPacket(tabRequests++, message))
    }

    /**
     * Sequence number for block and item interactions; useItem and dropItemInHand post-increment
     * it, so each action gets a fresh value starting at 0.
     */
    var sequence = 0

    /**
     * Inner class so that it reads the handler's current minY and blockIdMap on every call, not
     * values captured at creation. If a dimension change moves minY, existing wrappers follow the
     * new value, which is why updateDimensionType signals onChunkDataChanged. x and z passed to
     * the block accessors are handed straight to the section, so they must already be chunk-local.
     */
    internal inner class ChunkWrapper_v1_19(
        override val x: Int,
        override val z: Int,
        val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {

        override val chunkMinY: Int get() {
            // Always the handler's current minY, not a per-chunk value.
            return minY
        }

        override val chunkMaxY: Int get() {
            // Top inclusive height: with minY -64 and 24 sections, -64 + 24 * 16 - 1 = 319.
            return minY + chunks.size * 16 - 1
        }

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Converts world height to a height relative to the bottom of the lowest section.
            // Example: with minY -64 and y = 5, relativeY is 69, so the lookup uses section 4 at
            // local height 5. floorDiv gives index -1 for any y below minY, and getOrNull then
            // returns null; heights above the top section also return null.
            val relativeY = y - minY
            return chunks.getOrNull(Math.floorDiv(relativeY, 16))?.run {
                blockIdMap.getOrNull(getBlock(x, relativeY % 16, z))
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class receives the minY-relative height, not the world y.
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            // Uses plain integer division to pick the section; an index past the last section
            // finds nothing through getOrNull and the write is dropped.
            chunks.getOrNull(relativeY / 16)?.run {
                setBlock(x, relativeY % 16, z, id)
            }
        }
    }

    /**
     * Null until a ClientboundCommandsPacket arrives, and replaced whenever a new one arrives.
     * While it is null, _sendMessage drops slash commands entirely.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Walks the parsed nodes of one context level and returns the name and raw input text of every
     * argument whose type is SignableMessageArgumentType_v1_21. The text is cut from the original
     * string by the argument's range, so it keeps the user's exact spacing. Example: if the input
     * is "msg someone hello there" and the last argument is signable, the result is that node's
     * name paired with "hello there". Arguments absent from the context's argument map are
     * skipped.
     */
    fun collectArguments(
        string: String,
        context: CommandContextBuilder<BasePacketHandler>
    ): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *>) {
                if (node.type is SignableMessageArgumentType_v1_21) {
                    val signableArgument = context.arguments[node.name]
                    if (signableArgument != null) {
                        val signableArgumentString = signableArgument.range.get(string)
                        list.add(Pair(node.name, signableArgumentString))
                    }
                }
            }
        }
        return list
    }

    /**
     * Holds the handler lock for the whole build-and-send, the same lock taken when chat is
     * deleted or received, so the last-seen slots, their pending flags and the pending counter
     * change together. Plain chat is always sent; slash commands are sent only once a command tree
     * is known.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            if (!message.startsWith('/') || commandNodes != null) {
                // One Instant feeds both uses: signatures hash its epoch seconds, while the
                // packets carry its milliseconds.
                val timestamp = Instant.now()
                // The upper bound is exclusive, so Long.MAX_VALUE is never drawn. The same salt
                // goes into every signature and into the packet.
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
                // Twenty bits, one for each slot of the 20-entry last-seen list.
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()

                // The count of messages received since the last acknowledgement; sending it here
                // acknowledges them, so the counter is reset below.
                val offset = lastSeenMessagesList.pending
                // Each occupied slot sets its bit and appends its signature in slot order, and
                // each empty slot clears its bit. The signatures are hashed in that same order, so
                // the bit order and the signature order must agree. Clearing a message's pending
                // flag marks it as acknowledged by this send.
                for ((i, lastSeenMessage) in lastSeenMessagesList.withIndex()) {
                    if (lastSeenMessage != null) {
                        bitset[i] = true
                        signatures.add(lastSeenMessage.signature)
                        lastSeenMessage.pending = false
                    } else {
                        bitset[i] = false
                    }
                }
                lastSeenMessagesList.pending = 0
                // Signing happens only when the uuid, the chat session id and the private key are
                // all present; otherwise the unsigned packet forms are used.
                val uuid = mc_client.uuid
                val sessionUUID = chatSessionUUID
                val privateKey = mc_client.privateKey
                if (message.startsWith('/')) {
                    // The server receives the command without its leading slash.
                    val commandStr = message.substring(1)
                    val commandSignatures: List<ArgumentSignature> =
                        if (uuid != null && sessionUUID != null && privateKey != null) {
                            if (commandNodes == null) return
                            // Parses with Brigadier against the received tree, using this handler
                            // as the command source.
                            val command = commandNodes!!.parse(StringReader(commandStr), this)
                            val string = command.reader.string
                            val context = command.context
                            val commands = collectArguments(string, context)
                            // Redirects make Brigadier chain child contexts; their signable
                            // arguments are gathered too. The walk stops at a child whose root
                            // node is the top context's root.
                            var curr = context.child
                            while (curr != null) {
                                if (curr.rootNode == context.rootNode) break
                                commands.addAll(collectArguments(string, curr))
                                curr = curr.child
                            }
                            // Each signable argument gets its own signature. chatSessionIndex is
                            // read and bumped once per argument, so a command with two signable
                            // arguments starting at index 5 signs them with 5 and 6, and the next
                            // message uses 7.
                            val argumentSignatures = commands.map { argument ->
                                val privateSignature = Signature.getInstance("SHA256withRSA")
                                privateSignature.initSign(mc_client.privateKey)
                                // Signed fields in order: version 1, sender uuid halves, session
                                // uuid halves, index, salt, epoch seconds, the byte length and
                                // UTF-8 bytes of the body, then the last-seen count followed by
                                // each signature. updateAndValidateSession verifies the same
                                // layout.
                                privateSignature.update(Ints.toByteArray(1))
                                privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                                privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                                privateSignature.update(Longs.toByteArray(sessionUUID.mostSignificantBits))
                                privateSignature.update(Longs.toByteArray(sessionUUID.leastSignificantBits))
                                val chatSessionIndex = chatSessionIndex
                                this.chatSessionIndex = chatSessionIndex + 1
                                privateSignature.update(Ints.toByteArray(chatSessionIndex))
                                privateSignature.update(Longs.toByteArray(salt))
                                privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                                // The signed body is only this argument's text, not the whole
                                // command line.
                                val strBytes = argument.second.toByteArray(Charsets.UTF_8)
                                privateSignature.update(Ints.toByteArray(strBytes.size))
                                privateSignature.update(strBytes)
                                privateSignature.update(Ints.toByteArray(signatures.size))
                                signatures.forEach {
                                    privateSignature.update(it)
                                }

                                val signature = privateSignature.sign()
                                ArgumentSignature(argument.first, signature)
                            }
                            argumentSignatures
                        } else {
                            emptyList()
                        }
                    // A signed command packet goes out whenever keys are present, even when no
                    // argument was signable and the list is empty. Without keys, the plain command
                    // packet carries no timestamp, salt or acknowledgements.
                    if (uuid != null && sessionUUID != null && privateKey != null) {
                        send(
                            ServerboundChatCommandSignedPacket(
                                commandStr,
                                timestamp.toEpochMilli(),
                                salt,
                                commandSignatures,
                                offset,
                                bitset
                            )
                        )
                    } else {
                        send(ServerboundChatCommandPacket(commandStr))
                    }
                } else {
                    // Plain chat is signed over the whole message. With no keys the signature is
                    // null, but timestamp, salt, offset and bitset are still sent.
                    val signature: ByteArray? = if (uuid != null && sessionUUID != null && privateKey != null) {
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        privateSignature.update(Longs.toByteArray(sessionUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(sessionUUID.leastSignificantBits))
                        val chatSessionIndex = chatSessionIndex
                        this.chatSessionIndex = chatSessionIndex + 1
                        privateSignature.update(Ints.toByteArray(chatSessionIndex))
                        privateSignature.update(Longs.toByteArray(salt))
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
                        // The length prefix counts UTF-8 bytes, not characters; "é" adds 2.
                        val strBytes = message.toByteArray(Charsets.UTF_8)
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)
                        privateSignature.update(Ints.toByteArray(signatures.size))
                        signatures.forEach {
                            privateSignature.update(it)
                        }
                        privateSignature.sign()
                    } else null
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
    }

    /**
     * Looks up the table entry by protocol item id. A custom name is preferred over the item name,
     * and each is serialized to a string with DefaultComponentSerializer; lore lines are
     * serialized one by one. Name and lore are null when their component is absent. The original
     * protocol id is kept as the last field so windowClick can rebuild the ItemStack.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val (id, countMultiple) = items[item.id]
        val name = (item.dataComponents?.get(DataComponentType.CUSTOM_NAME)
            ?: item.dataComponents?.get(DataComponentType.ITEM_NAME))?.let { DefaultComponentSerializer.get().serialize(it) }
        val lore = item.dataComponents?.get(DataComponentType.LORE)?.map { DefaultComponentSerializer.get().serialize(it) }?.toTypedArray()

        return WrappedItemStack(id, countMultiple, name, lore, item.amount, item.id)
    }

    override fun respawn() {
        // Asks the server to respawn the player after death.
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        // The channel string becomes an Adventure Key, so it must be a valid key; one without a
        // colon gets Adventure's default namespace.
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        // Accepts the teleport only when an id was given, then always echoes the position and
        // rotation with onGround false.
        if(teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand, with a fresh sequence number and yaw and pitch sent as 0.
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0f, 0f))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // singleDrop picks DROP_ITEM and otherwise DROP_ITEM_STACK. The position is fixed at the
        // origin and the face at DOWN.
        send(ServerboundPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Vector3i.from(0, 0, 0), Direction.DOWN, sequence++))
    }

    override fun setItemInHand(slot: Int) {
        // Selects the hotbar slot the server should treat as held.
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        // Tells the server the container with this id is closed.
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Last state id received with container contents or a slot update; clicks echo it so the
     * server can detect an out-of-date view.
     */
    var stateId = 0

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Rebuilds the clicked stack from its original protocol id and amount. item.nbt must be
        // null or a DataComponents, or the cast throws. No changed slots are reported.
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM, if(leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK, ItemStack(item.originalId, item.amount, item.nbt as DataComponents?), emptyMap()))
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // singleDrop picks DROP_FROM_SELECTED and otherwise DROP_SELECTED_STACK; no carried item
        // is sent.
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM, if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK, null, emptyMap()))
    }

    override fun sendChatSessionPacket() {
        // Registers the session id and public key that later signatures refer to. It throws if the
        // session id, certificates or public key is missing. The expiry goes out in milliseconds,
        // and the key signature is Base64-decoded with flags 0.
        send(ServerboundChatSessionUpdatePacket(chatSessionUUID!!, mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(), mc_client.publicKey!!, Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)))
    }

    /**
     * Chat decorations keyed by their index in the chat_type registry; chat packets that name a
     * type by id look it up here.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()

    /**
     * Window of the 20 most recent signatures shown to the server as seen; its size matches the
     * 20-bit set built in _sendMessage.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Resolves last-seen entries that arrive as ids instead of full signatures.
     */
    private val signatureCache = SignatureCache()
    /**
     * Bottom height of the current dimension, set by updateDimensionType and read by every chunk
     * wrapper.
     */
    var minY = 0
    /**
     * Number of 16-block sections in each chunk of the current dimension; chunk decoding reads
     * exactly this many.
     */
    var sectionCount = 0
    /**
     * Wall-clock time of the latest chunk batch start, used to measure how long the batch took.
     */
    private var chunkBatchStartTime: Long = 0
    private var currentUltraWarm = false

    /**
     * Applies a dimension's height range and returns its registry index. Example: minY -64 and
     * height 384 give (319 shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24 sections; minY 0 and height
     * 256 give 16. An unknown key leaves minY and sectionCount unchanged, sets ultrawarm to false
     * and returns -1. Chunk listeners are notified only when minY actually changes.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]
        if(dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            sectionCount = (minY + dimension.height - 1 shr 4) + 1 - (minY shr 4)
            if(oldMinY != minY)
                mc_client.onChunkDataChanged()

        }
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Chat session data for each sender, added on INITIALIZE_CHAT and removed when the player
     * leaves the list.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Returns true only for a known sender whose message chain is still intact and whose signature
     * verifies. The chain breaks if a different signature arrives with an index no higher than the
     * last one. Example: with last index 4, index 4 and a new signature breaks it, while index 5
     * updates it. A repeat of the last signature is accepted. Once broken, integrity stays false
     * until a new INITIALIZE_CHAT replaces the entry.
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
            if (player.lastSignature != null && !Arrays.equals(player.lastSignature, messageSignature) && index <= player.sessionIndex) {
                player.hasChainIntegrity = false
            } else {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        // Verifies over the same field layout that _sendMessage signs; the timestamp arrives in
        // milliseconds and is divided by 1000 to give seconds.
        if (player != null && player.hasChainIntegrity) {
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
            val strBytes = content.toByteArray(Charsets.UTF_8)
            privateSignature.update(Ints.toByteArray(strBytes.size))

            privateSignature.update(strBytes)
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))
            // A last-seen entry with no full signature falls back to the cache by id; an entry
            // that resolves to neither is left out of the hash.
            for (lastSeenMessage in lastSeenMessages) {
                (lastSeenMessage.messageSignature ?: signatureCache[lastSeenMessage.id])?.let { privateSignature.update(it) }
            }
            // A failed verification also breaks the chain for every later message from this
            // sender.
            player.hasChainIntegrity = privateSignature.verify(messageSignature)

        }
        return player?.hasChainIntegrity ?: false
    }

    /**
     * Dimension data keyed by registry key, filled from dimension_type registry data.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Login and respawn give a dimension by registry index, so this maps the index back to its
     * key.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()

    /**
     * Only the color, taken as a named color, and the italic flag are read; other style keys are
     * ignored. An unrecognised color name looks up as null, which leaves the style without a
     * color.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style{
        val builder = Style.style()
        if (styleTag != null) {
            if (styleTag.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }

            if (styleTag.containsKey("italic"))
                if (styleTag.getBoolean("italic"))
                    builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
        }
        return builder.build()
    }

    /**
     * Converts an inline chat type sent with a message; the NBT style parameter is shadowed by its
     * converted Style. Converting the parameters to a set collapses duplicates and drops their
     * order.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        val style = nbtMapToStyle(style)

        val set = parameters.map {
            when(it) {
                ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
                else -> TextDecoration.Parameter.valueOf(it.name)
            }
        }.toSet()

        return TextDecoration(translationKey, style, set)
    }

    /**
     * Returns a wrapper for packets the client layer handles. Some branches only update handler
     * state or reply to the server, and those fall through to null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when (packet) {
            is ClientboundGameProfilePacket -> {
                return WrappedClientboundGameProfilePacket(packet.profile.id)
            }
            is ClientboundRegistryDataPacket -> {
                // An entry's position in the list is the id that chat packets later use. Entries
                // without a "chat" compound are skipped, leaving gaps, and chat using those ids
                // shows undecorated. Parameter names are upper-cased into the enum, and an unknown
                // name throws from valueOf.
                if(packet.registry.value() == "chat_type") {
                    packet.entries.withIndex().forEach {
                        val tag = it.value.data?.getCompound("chat")

                        if(tag != null) {
                            val translationKey = tag.getString("translation_key")
                            val styleTag = tag.getCompound("style")
                            val style = nbtMapToStyle(styleTag)
                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            tag.getList("parameters", NbtType.STRING).forEach { param ->
                                parameters.add(TextDecoration.Parameter.valueOf(param.uppercase()))
                            }
                            chatTypes[it.index] = TextDecoration(translationKey, style, parameters)
                        }
                    }
                }
                if(packet.registry.value() == "dimension_type") {
                    packet.entries.withIndex().forEach {
                        val id = it.value.id
                        // A placeholder entry that is replaced a few lines below.
                        dimensions[id] = MinecraftDimension(0, 255, 0)
                        val min_y = it.value.data?.getInt("min_y") ?: 0
                        val height = it.value.data?.getInt("height", 256) ?: 256
                        // Ultrawarm defaults to true only when the part after ':' in the key's
                        // string form is "the_nether"; an explicit "ultrawarm" value overrides
                        // that. Missing min_y and height default to 0 and 256.
                        val isNether = id.toString().substringAfter(':') == "the_nether"
                        val ultraWarm = it.value.data?.getBoolean("ultrawarm", isNether) ?: isNether
                        dimensions[id] = MinecraftDimension(it.index, height, min_y, ultraWarm)
                        dimensionIdToName[it.index] = id
                    }
                }
            }
            is ClientboundLoginPacket -> {
                packet.commonPlayerSpawnInfo.apply {
                    // Throws if the login names a dimension index that the registry data did not
                    // define. The returned type is that registry index, or -1 for an unknown key.
                    val worldName = dimensionIdToName[dimension]!!
                    val type = updateDimensionType(worldName)
                    return WrappedServerJoinGamePacket(packet.entityId, type, currentUltraWarm)
                }
            }
            is ClientboundDisguisedChatPacket -> {
                // A chat type is either an id into the registry or sent inline with the message.
                // An unknown id yields null, and the raw message is shown instead.
                val decoration = if(packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    val translationKey = packet.chatType.custom().chat.translationKey()
                    val style = packet.chatType.custom().chat.style()
                    val parameters = packet.chatType.custom().chat.parameters()
                    toTextDecoration(translationKey, style, parameters)
                }

                if(decoration != null) {
                    val translatableBuilder = Component.translatable().key(decoration.translationKey).style(decoration.style)
                    val parameters = decoration.parameters
                    val args = java.util.ArrayList<Component>(3)

                    // Arguments are added in a fixed order, target, then sender, then content, and
                    // fill the translation's placeholders by position.
                    if(parameters.contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)
                    if(parameters.contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)
                    if(parameters.contains(TextDecoration.Parameter.CONTENT))
                        args.add(packet.message)

                    translatableBuilder.args(args)
                    val component = translatableBuilder.build()
                    return WrappedServerChatPacket("PLAYER", component)
                } else {
                    return WrappedServerChatPacket("PLAYER", packet.message)
                }
            }
            is ClientboundDeleteChatPacket -> {
                // Uses the lock _sendMessage holds, so a deletion cannot interleave with building
                // acknowledgements.
                synchronized(this) {
                    packet.messageSignature?.messageSignature?.let { lastSeenMessagesList.remove(it) }
                }
            }
            is ClientboundCommandsPacket -> {
                val children = packet.nodes
                children.let {
                    // Builds the Brigadier tree from the flat node list, starting at the root
                    // index; each new packet replaces the previous dispatcher.
                    val command = CommandResolver_v1_21(it).resolve(packet.firstNodeIndex)
                    commandNodes = CommandDispatcher(command as RootCommandNode<BasePacketHandler>)
                }
            }
            is ClientboundPlayerChatPacket -> {
                // Only messages without unsigned replacement content are checked, and the check
                // also advances the sender's chain state.
                val verified = if(packet.unsignedContent == null) updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp) else false
                // Last-seen ids are resolved before the new signature is pushed, so messages that
                // later refer to this one by id can be resolved.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
                // Shows the server-supplied unsigned content when present, otherwise the plain
                // signed text.
                val message = packet.unsignedContent ?: Component.text(packet.content)
                // Only non-empty signatures enter the last-seen window, marked pending. When more
                // than 64 are pending, an acknowledgement for all of them is sent and the counter
                // reset; for example, the 65th unacknowledged message triggers an ack of 65.
                if(packet.messageSignature?.isNotEmpty() == true){
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature, true)
                        if(lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Decoration is resolved as for disguised chat; here the content slot uses the
                // chosen display text.
                val decoration = if(packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    val translationKey = packet.chatType.custom().chat.translationKey()
                    val style = packet.chatType.custom().chat.style()
                    val parameters = packet.chatType.custom().chat.parameters()
                    toTextDecoration(translationKey, style, parameters)
                }

                if(decoration != null) {
                    val translatableBuilder = Component.translatable().key(decoration.translationKey).style(decoration.style)
                    val parameters = decoration.parameters
                    val args = java.util.ArrayList<Component>(3)

                    if(parameters.contains(TextDecoration.Parameter.TARGET))
                        args.add(packet.targetName)
                    if(parameters.contains(TextDecoration.Parameter.SENDER))
                        args.add(packet.name)
                    if(parameters.contains(TextDecoration.Parameter.CONTENT))
                        args.add(message)

                    translatableBuilder.args(args)
                    val component = translatableBuilder.build()
                    return WrappedServerChatPacket("PLAYER", component)
                } else {
                    return WrappedServerChatPacket("PLAYER", message)
                }
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages are tagged "NOTIFICATION" and all other system chat "OTHER".
                return WrappedServerChatPacket(if(packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                // Passes the matches together with the start and length of the input range they
                // replace.
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Creates fresh session state with index 0 and an intact chain. An entry without a
                // session id leaves any existing state for that player untouched.
                if(packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if(it.sessionId != null)
                            players[it.profileId] = PlayerInfo(it.publicKey, it.sessionId, 0, true)
                    }
                }

                // 0 = add player, 1 = update display name
                val actions = packet.actions.mapNotNull {
                    // Actions other than these two are dropped, so a packet carrying only other
                    // actions yields an empty list.
                    when(it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }

                val entries = packet.entries.map {
                    // The skin URL is read from the Base64 textures property as JSON at
                    // textures.SKIN.url; any decoding or lookup failure gives null.
                    val url = it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try {
                            JSONObject(String(Base64.decode(textureBase64, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url, it.publicKey)
                }

                return WrappedServerPlayerListEntryPacket(actions, entries)
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Dropping the session state makes that sender's later messages fail verification
                // until chat is initialized again.
                packet.profileIds.forEach { players.remove(it) }

                val entries = packet.profileIds.map { Entry(it, null, null) }
                // 2 = remove player
                return WrappedServerPlayerListEntryPacket(2, entries)
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are converted by enum name, so WrappedPositionElement must define
                // the same names, or valueOf throws.
                return WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relative.map { element -> WrappedPositionElement.valueOf(element.name) }, packet.teleportId)
            }
            is ClientboundHelloPacket -> {
                // The encryption request wrapper carries no fields from the packet.
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                // The channel key is passed on as its string form.
                return WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                val type = when(packet.type){
                    // The generic chest sizes and the 3x3 container map to GENERIC_INVENTORY;
                    // every other container type maps to UNUSED.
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
                return WrappedServerOpenWindowPacket(packet.containerId, type, component)
            }
            is ClientboundContainerSetContentPacket -> {
                // The state id is stored before wrapping, so the next click echoes it. Empty slots
                // stay null in the list.
                stateId = packet.stateId
                val items = packet.items.map { if(it != null) createWrappedItemStack(it) else null }
                return WrappedServerWindowItemsPacket(packet.containerId, items)
            }
            is ClientboundContainerSetSlotPacket -> {
                // Single-slot updates also refresh the state id that clicks echo.
                stateId = packet.stateId
                val item = if(packet.item != null) createWrappedItemStack(packet.item) else null
                return WrappedServerSetSlotPacket(packet.containerId, packet.slot, item)
            }
            is ClientboundSetCarriedItemPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                packet.commonPlayerSpawnInfo.apply {
                    // Same dimension switch as login, so minY and the section count follow the new
                    // world.
                    val worldName = dimensionIdToName[dimension]!!
                    val type = updateDimensionType(worldName)
                    return WrappedServerRespawnPacket(type, currentUltraWarm)
                }
            }
            is ClientboundSetHealthPacket -> {
                return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ClientboundResourcePackPushPacket -> {
                // The id passed on here is the one sendResourcePackStatusLoaded later reads.
                return WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // Positions and block-state ids are copied across as the packet gives them.
                val entries = packet.entries.map { entry ->
                    WrappedBlockChangeRecord(entry.position.x, entry.position.y, entry.position.z, entry.block)
                }
                return WrappedServerMultiBlockChangePacket(entries)
            }
            is ClientboundBlockUpdatePacket -> {
                return WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            }
            is ClientboundLevelChunkWithLightPacket -> {
                val buf = Unpooled.wrappedBuffer(packet.chunkData)
                // Reads exactly sectionCount sections from the start of the chunk data, so the
                // current dimension must match this chunk's world; any bytes after the last
                // section are not read.
                val chunk = Array(sectionCount) {
                    MinecraftCodecHelper.instance().readChunkSection(buf)
                }

                return WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunk))
            }
            is ClientboundForgetLevelChunkPacket -> {
                return WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // A map update without data returns null and is not wrapped.
                return packet.data?.run { WrappedMapDataPacket(packet.mapId, columns, rows, x, y, data) }
            }
            is ClientboundUpdateMobEffectPacket -> {
                // The effect is passed by enum name, together with amplifier and duration.
                return WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ClientboundRemoveMobEffectPacket -> {
                return WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ClientboundUpdateAttributesPacket -> {
                // Attributes are passed by identifier string and modifiers by amount and operation
                // ordinal.
                return WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                    WrappedAttribute(a.type.identifier.toString(), a.value, a.modifiers.map {
                        WrappedAttributeModifier(it.amount, it.operation.ordinal)
                    })
                })
            }
            is ClientboundExplodePacket -> {
                // Only the push applied to the player is wrapped.
                return WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ClientboundSetEntityMotionPacket ->{
                return WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            is ClientboundPingPacket -> {
                return WrappedServerPingPacket(packet.id)
            }
            is ClientboundTickingStatePacket -> {
                return WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            }
            is ClientboundChunkBatchStartPacket -> {
                // Marks the batch start so the finish handler can measure elapsed time.
                chunkBatchStartTime = System.currentTimeMillis()
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // maxOf(1, ...) avoids dividing by zero when a batch starts and finishes in the
                // same millisecond. The rate is chunks per 50 ms tick: a batch of 50 chunks over
                // 500 ms asks for 50 * 50 / 500 = 5 chunks per tick.
                val timeElapsedMs = maxOf(1, System.currentTimeMillis() - chunkBatchStartTime)
                val desiredChunksPerTick = packet.batchSize * 50f / timeElapsedMs
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
            }
        }
        // Reached for packets this handler does not translate and for the branches that only
        // update state.
        return null
    }
}
