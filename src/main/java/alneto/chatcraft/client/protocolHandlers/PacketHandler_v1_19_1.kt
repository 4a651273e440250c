/*
 * Translates between the client's version-neutral calls and wrappers and the 1.19.1 protocol
 * packets. Outgoing actions come in through the BasePacketHandler overrides, which build
 * serverbound packets and pass them to send. Incoming packets go through getPacketWrapper, which
 * returns a wrapper for the client or null. Several fields carry state from one packet to the
 * next. The login registry fills chatTypes and dimensions, and updateDimensionType then sets minY
 * and sectionCount, which chunk decoding and ChunkWrapper_v1_19 read. Received player chat feeds
 * the last-seen list that outgoing chat signatures and acknowledgements are built from. Container
 * packets set the stateId that clicks echo back, and the commands packet supplies the tree used to
 * find signable command arguments.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_19_1.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_19_1.protocol.data.game.ArgumentSignature
import com.github.steveice10.mc.v1_19_1.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_19_1.protocol.data.game.LastSeenMessage
import com.github.steveice10.mc.v1_19_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_19_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_19_1.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_19_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_19_1.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_19_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_19_1.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_19_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_19_1.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_19_1.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_19_1.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_19_1.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_19_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_19_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundChatPreviewPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundPlayerChatHeaderPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundPlayerInfoPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundSetDisplayChatPreviewPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundChatPreviewPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import com.github.steveice10.mc.v1_19_1.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag
import com.github.steveice10.opennbt.common.tag.builtin.StringTag
import com.google.common.hash.Hashing
import com.google.common.hash.HashingOutputStream
import com.google.common.io.ByteStreams
import com.google.common.primitives.Longs
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import com.nukkitx.math.vector.Vector3i

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.bytes.ByteArrays
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.UUID

import kotlin.text.Charsets

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.BoundingBox
import alneto.chatcraft.client.data.MinecraftDimension
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.packetWrappers.Entry
import alneto.chatcraft.client.packetWrappers.GenericWrappedPacket
import alneto.chatcraft.client.packetWrappers.WrappedAttribute
import alneto.chatcraft.client.packetWrappers.WrappedAttributeModifier
import alneto.chatcraft.client.packetWrappers.WrappedBlockChangeRecord
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedClientboundChatPreviewPacket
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
import alneto.chatcraft.client.packetWrappers.WrappedServerSetPreview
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
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.geysermc.mcprotocollib.network.io.stream.StreamNetOutput
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * The handler for one protocol version; the block, collision and item tables are read from
 * resources once, when it is constructed.
 */
class PacketHandler_v1_19_1(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
): BasePacketHandler(client, mods, resources) {

    /**
     * One received message, kept as its sender's profile id and header signature. The generated
     * equals compares headerSignature by array reference, so add() matches entries by profileID
     * alone.
     */
    data class LastSeenMessages(
        val profileID: UUID,
        val headerSignature: ByteArray
    )

    /**
     * A bounded list ordered newest first, holding at most one entry per sender; iteration yields
     * slots 0 until size.
     */
    class LastSeenMessagesList(
        val capacity: Int
    ): Iterable<LastSeenMessages> {
        /**
         * Number of filled slots; slots 0 until size are non-null and slots past it stay null.
         */
        private var size: Int = 0
        /**
         * Allocated once at capacity and never reassigned, so iterators share it with later add
         * calls.
         */
        private var array: Array<LastSeenMessages?> = arrayOfNulls(capacity)

        // inserts at the front, shifting older entries back and dropping an older one from the same sender
        fun add(entry: LastSeenMessages) {
            // current is the entry being pushed into the next slot. Example: [A1, B1, C1] plus B2
            // gives array[0]=B2 with A1 carried, then array[1]=A1 with B1 carried; B1 shares the
            // sender, so it is dropped, leaving [B2, A1, C1] with size still 3.
            var current: LastSeenMessages? = entry

            for(i in 0 until size) {
                val tmp = array[i]!!
                array[i] = current
                current = tmp
                // The check is made on the displaced entry, so the older entry from the same
                // sender is the one removed. Entries after it keep their places, which is why the
                // loop stops here.
                if(tmp.profileID == entry.profileID) {
                    current = null
                    break
                }
            }

            // The entry pushed off the end is appended only while there is room. In a full list of
            // 5 with no matching sender, the oldest entry falls off.
            if(current != null && size < array.size) {
                array[size++] = current
            }
        }

        /**
         * The iterator takes the current size but shares the array, so an add made during
         * iteration shifts what it returns next.
         */
        override fun iterator(): Iterator<LastSeenMessages> {
            return LastSeenMessagesListIterator(array, size)
        }
    }

    /**
     * Walks indices upward from 0; curr and count advance together, and hasNext is bounded by the
     * size captured at creation.
     */
    class LastSeenMessagesListIterator(
        val array: Array<LastSeenMessages?>,
        val size: Int
    ): Iterator<LastSeenMessages> {
        var curr: Int = 0
        var count: Int = 0

        override fun hasNext(): Boolean {
            return count < size
        }

        override fun next(): LastSeenMessages {
            if(!hasNext()) return array[curr]!!
            count++
            return array[curr++]!!
        }
    }

    private val LOG_TAG = "PacketHandler_v1_19"
    /**
     * Transaction id for suggestion requests; it starts at 1 and is post-incremented, so the first
     * request carries 1.
     */
    private var tabRequests = 1

    /**
     * Indexed by block state id in ChunkWrapper_v1_19.getBlock; ids outside its range read as no
     * block.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_19_2"))
    /**
     * Read once at construction and returned unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_19_2"))
    /**
     * Looked up by item id when container contents arrive; each result is a pair whose first and
     * second values seed WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_19_2"))

    /**
     * Newest received player message that passed evaluateTrustLevel. It is sent as the
     * last-received field of chat, command and acknowledgement packets, and is null until one
     * arrives.
     */
    protected var lastUnackedReceivedMessage: LastSeenMessages? = null
    /**
     * Up to five recent messages, one per sender, sent as the last-seen list and also hashed into
     * every outgoing signature.
     */
    protected val lastSeenMessagesList = LastSeenMessagesList(5)
    /**
     * The signature this client produced last. signSHA256RSA feeds it into the next signature, so
     * each signed message depends on the one before it.
     */
    protected var previousSignature: ByteArray? = null
    /**
     * Player chat messages received since the last send or acknowledgement; the chat handler sends
     * an acknowledgement once it passes 64.
     */
    protected var unacknowledgedReceivedMessageCount: Int = 0

    /**
     * Sequence number for use-item and drop actions, incremented after each of those packets.
     */
    var sequence: Int = 0
    /**
     * Null until a commands packet has been resolved. While it is null, a command that would be
     * signed is dropped without being sent.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * Last container state id from the server, echoed in click and drop packets.
     */
    var stateId = 0
    /**
     * Number of 16-high chunk sections in the current dimension; chunk decoding reads exactly this
     * many sections.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension; ChunkWrapper_v1_19 subtracts it to find section
     * indices.
     */
    var minY = 0

    /**
     * Chat type id to decoration, filled from the login registry; an id whose entry has no chat
     * element maps to null.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Ultrawarm flag of the current dimension, passed with join and respawn wrappers.
     */
    private var currentUltraWarm: Boolean = false

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * This protocol's status-only packet carries onGround alone, so horizontalCollision is not
     * sent; the same holds for the position and rotation senders below.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Only the view distance comes from the caller. The locale en_GB, full chat visibility, the
     * cape as the only skin part, the left-hand preference and the remaining flags are fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ServerboundClientInformationPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND, false, false)
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports accepted and then successfully loaded back to back. No pack is downloaded here, and
     * packet and hash are not read.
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

    override fun sendPlayerPositionRotationPacket(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        onGround: Boolean, horizontalCollision: Boolean
    ) {
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only slash commands are sent for completion; any other text produces no packet.
     */
    override fun sendTabCompletePacket(message: String) {
        if(!message.startsWith('/')) return

        send(
            ServerboundCommandSuggestionPacket(tabRequests++, message)
        )
    }

    /**
     * Returns the name and covered input text of each argument in one context level whose type is
     * SignableMessageArgumentType_v1_19_3 and that has a parsed value. Example: for the input "say
     * hello world", a signable node named message parsed over characters 4 to 15 yields
     * ("message", "hello world").
     */
    fun collectArguments(
        string: String,
        context: CommandContextBuilder<BasePacketHandler>
    ): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        for(parsedNode in context.nodes) {
            val node = parsedNode.node
            if(node is ArgumentCommandNode<*, *>) {
                val type = node.type
                if(type is SignableMessageArgumentType_v1_19_3) {
                    context.arguments[node.name]?.let { signableArgument ->
                        val range = signableArgument.range
                        // The range indexes into the reader's string, which here is the command
                        // text without its leading slash.
                        val signableArgumentString = range.get(string)
                        list += node.name to signableArgumentString
                    }
                }
            }
        }

        return list
    }

    /**
     * The body runs under the handler's lock, the same one the player chat branch of
     * getPacketWrapper takes. The last-seen list and the counter therefore cannot change while a
     * packet is being built. signSHA256RSA locks the same object again, which is allowed because
     * the monitor is reentrant.
     */
    override fun _sendMessage(
        message: String,
        component: Component?
    ) {
        synchronized(this) {
            val now = Instant.now()
            val uuid = mc_client.uuid
            val signatureStorage = mc_client.privateKey

            if (message.startsWith('/')) {
                // The salt is fixed at 0 and is used both in the hash and in the packet, so the
                // two agree.
                val salt = 0L

                // The command is sent and parsed without its leading slash.
                val messageContent = message.substring(1)

                val timestamp = Instant.now()
                // Sending a command acknowledges the messages received so far through its
                // last-seen list, so the acknowledgement counter starts over.
                unacknowledgedReceivedMessageCount = 0

                // Arguments are signed only when the uuid, the chat session and the private key
                // are all present; otherwise the packet carries no argument signatures.
                val signatures =
                    if (uuid != null && chatSessionUUID != null && signatureStorage != null) {
                        // synchronized is inline, so this return leaves _sendMessage itself, and
                        // no command packet is sent while the tree is missing.
                        val dispatcher = commandNodes ?: return
                        val command = dispatcher.parse(StringReader(messageContent), this)
                        // calculate signatures
                        val string = command.reader.string
                        val context = command.context
                        val commands = collectArguments(string, context)
                        // Child contexts come from redirects or chained commands. Their signable
                        // arguments are collected too, stopping at a child that starts again from
                        // the top root node.
                        var curr: CommandContextBuilder<BasePacketHandler>? = context.child

                        while(curr != null && curr.rootNode != context.rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Each argument is signed on its own as plain text with the shared salt
                        // and timestamp. Every call replaces previousSignature, so later argument
                        // signatures chain on earlier ones.
                        commands.map { argument ->
                            ArgumentSignature(
                                argument.first,
                                signSHA256RSA(salt, uuid, timestamp, Component.text(argument.second), signatureStorage)
                            )
                        }
                    } else {
                        listOf()
                    }

                send(
                    ServerboundChatCommandPacket(
                        messageContent,
                        timestamp.toEpochMilli(),
                        salt,
                        signatures,
                        false,
                        lastSeenMessagesList.map { LastSeenMessage(it.profileID, it.headerSignature)},
                        lastUnackedReceivedMessage?.let { LastSeenMessage(it.profileID, it.headerSignature) },
                    )
                )
            } else { // chat message
                // A chat message also serves as an acknowledgement, since it carries the last-seen
                // list.
                unacknowledgedReceivedMessageCount = 0
                val timestamp = now.toEpochMilli()

                // Unlike commands, chat is signed without checking the chat session. A preview
                // component, when given, is signed in place of the plain text.
                val signature = if (uuid != null && signatureStorage != null) {
                    signSHA256RSA(
                        0L,
                        uuid,
                        now,
                        component ?: Component.text(message),
                        signatureStorage
                    )
                } else {
                    // Without a uuid or key the message goes out with an empty signature.
                    ByteArrays.EMPTY_ARRAY
                }

                // The boolean is true exactly when a component was supplied.
                send(
                    ServerboundChatPacket(
                        message,
                        timestamp,
                        0L, // salt
                        signature,
                        component != null,
                        lastSeenMessagesList.map { LastSeenMessage(it.profileID, it.headerSignature) },
                        lastUnackedReceivedMessage?.let { LastSeenMessage(it.profileID, it.headerSignature) },
                    )
                )
            }
        }
    }

    /**
     * Signs with SHA256withRSA over the previous signature if there is one, then the sender UUID
     * as two longs, then a SHA-256 digest of the message body. The body is the salt, the timestamp
     * in whole seconds, the plain text in UTF-8, an 'F' byte, the component JSON when it has
     * styling, and each last-seen entry as 'F', UUID and header signature. The packets carry the
     * timestamp in milliseconds, but only seconds are hashed.
     */
    @Synchronized
    private fun signSHA256RSA(salt: Long, uuid: UUID, timestamp: Instant, message: Component, privateKey: PrivateKey): ByteArray {
        val privateSignature = Signature.getInstance("SHA256withRSA")
        privateSignature.initSign(privateKey)
        previousSignature?.let { privateSignature.update(it) }
        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
        val plainText = PlainTextComponentSerializer.plainText().serialize(message)

        // The null stream discards the bytes, so only the running digest is kept.
        val hashingOutputStream = HashingOutputStream(Hashing.sha256(), ByteStreams.nullOutputStream())
        val out = StreamNetOutput(hashingOutputStream)
        out.writeLong(salt)
        out.writeLong(timestamp.epochSecond)
        out.writeBytes(plainText.toByteArray(Charsets.UTF_8))
        out.writeByte('F'.code)

        // The JSON is hashed only when the component differs from plain text. Component.text("hi")
        // serializes the same as its plain form and is skipped, while a bold "hi" differs and is
        // added.
        val json = GsonComponentSerializer.gson().serialize(message)
        val jsonPlain = GsonComponentSerializer.gson().serialize(Component.text(plainText))
        if(json != jsonPlain) {
            out.writeBytes(json.toByteArray(Charsets.UTF_8))
        }

        // Entries are hashed newest first, the same order the packets list them in.
        for(entry in lastSeenMessagesList) {
            val uuid = entry.profileID
            val signature = entry.headerSignature

            out.writeByte('F'.code)
            out.writeLong(uuid.mostSignificantBits)
            out.writeLong(uuid.leastSignificantBits)
            out.writeBytes(signature)
        }

        // The 32-byte digest, not the raw body, is what goes into the signature after the previous
        // signature and the UUID.
        privateSignature.update(hashingOutputStream.hash().asBytes())
        // Stored only after sign() returns, so a failed signing leaves the chain unchanged.
        return privateSignature.sign().also {
            previousSignature = it
        }
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * The teleport is confirmed only when the server gave an id. The given position and rotation
     * are then echoed with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float, teleportId: Int?
    ) {
        teleportId?.let {
            send(ServerboundAcceptTeleportationPacket(it))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The item argument is not read; the packet always names the main hand and the current
     * sequence, which is then advanced.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence))
        sequence++
    }

    /**
     * The coordinates are not sent; this protocol's drop action takes a zero position and the DOWN
     * face. A single drop maps to DROP_ITEM and otherwise to DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ServerboundPlayerActionPacket(
                if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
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
     * Rebuilds the clicked item from its protocol id and amount. Its NBT is kept only when it is a
     * CompoundTag, and the changed-slot map is left empty.
     */
    override fun windowClick(
        windowId: Int,
        slot: Int,
        item: WrappedItemStack,
        leftClick: Boolean
    ) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                emptyMap()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
        send(ServerboundChatPreviewPacket(id, message))
    }

    /**
     * A drop click names no carried item and, like windowClick, uses the latest stateId.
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
                emptyMap()
            )
        )
    }

    /**
     * Dimension name to its settings, rebuilt from the registry on each login.
     */
    private val dimensions = HashMap<String, MinecraftDimension>()

    /**
     * Looks up the namespaced form first and then the raw id. A hit sets minY and sectionCount and
     * returns the numeric id; a miss returns -1 and leaves both fields unchanged. Example for
     * sectionCount: minY -64 and height 384 give (319 shr 4) + 1 - (-4) = 24, while minY 0 and
     * height 256 give 16.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        val normalizedId = if (dimensionId.contains(":")) dimensionId else "minecraft:$dimensionId"

        val dimension = dimensions[normalizedId] ?: dimensions[dimensionId]
        if(dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            val height = dimension.height
            // ceil((min_y + height) / 16) - floor(min_y / 16)
            sectionCount = ((minY + height - 1) shr 4) + 1 - (minY shr 4)

            // ChunkWrapper_v1_19 reads minY live instead of storing it, so chunks already held
            // would be indexed against the new value; the client is told when it changes.
            if(oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }

        // An unknown dimension counts as not ultrawarm.
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * An inner class, so every chunk reads the handler's current minY and blockIdMap rather than
     * copies. The section array is ordered from the bottom of the world upward.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {

        override val chunkMinY: Int get() = minY

        /**
         * Example: 24 sections at minY -64 give a top block y of 319.
         */
        override val chunkMaxY: Int get() = minY + chunks.size * 16 - 1

        /**
         * The world y is turned into an offset from minY. The section is offset shr 4 and the row
         * inside it is offset and 15; for y -60 at minY -64 that is section 0, row 4. A y below
         * minY, a missing section or an id outside blockIdMap all give null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val y = y - minY
            return chunks.getOrNull(y shr 4)?.getBlock(x, y and 15, z)?.let { id ->
                if (id in 0 until blockIdMap.size) {
                    return blockIdMap[id]
                }
                null
            }
        }

        /**
         * super.setBlock receives the offset y, not the world y; the section is then chosen with y
         * / 16 and written at y % 16.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.setBlock(x, y % 16, z, id)
        }
    }

    /**
     * Returns true for the client's own messages and for senders not in the player list; a listed
     * sender also has its last header signature recorded.
     */
    fun evaluateTrustLevel(packet: ClientboundPlayerChatPacket): Boolean {
        val sender = packet.sender

        if(sender == mc_client.uuid) {
            return true
        }

        val players = mc_client.players

        // The player map is keyed by the UUID's string form.
        val uuid = packet.sender.toString()
        val player = players[uuid] ?: return true

        // remembers the sender's last header signature; every message is trusted
        player.lastSignature = packet.headerSignature

        return true
    }

    /**
     * Converts one clientbound packet into the client's wrapper, or null when nothing should reach
     * the client. Some branches update handler state first: login, respawn, chat, container and
     * commands packets.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
             is ClientboundGameProfilePacket -> {
                 WrappedClientboundGameProfilePacket(packet.profile.id)
             }
            is ClientboundLoginPacket -> {
                // Chat types are rebuilt on every login, so ids from an earlier session never
                // carry over.
                chatTypes.clear()
                // The registry key may appear with or without the minecraft namespace, so both are
                // checked, and the lookup prefers the bare key.
                if(packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                    for(tag in JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type"))) {
                        val id = (tag["id"] as IntTag).value
                        val element = tag["element"] as CompoundTag?
                        val chat = element?.get("chat") as CompoundTag?
                        val decoration = if (chat != null) TextDecoration(chat) else null

                        // An entry without a chat element is stored as null, so messages of that
                        // type later fall back to their raw text.
                        chatTypes.put(id, decoration)
                    }
                }

                dimensions.clear()

                // Unlike chat_type, this lookup is not guarded by a contains check.
                for(tag in JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type"))) {
                    val name = (tag["name"] as StringTag).value
                    val id = (tag["id"] as IntTag).value
                    val element = tag["element"] as CompoundTag?

                    if(element != null) {
                        // A dimension without min_y or height defaults to 0 and 256, which gives
                        // 16 sections.
                        val min_y = (element.get("min_y") as? IntTag)?.value ?: 0
                        val height = (element.get("height") as? IntTag)?.value ?: 256

                        val ultraWarm = element.get("ultrawarm") as? ByteTag
                        // An ultrawarm byte counts as true only when it is non-zero.
                        val ultraWarmValue = if(ultraWarm != null && ultraWarm.value != null) {
                            if((ultraWarm.value!!.toInt() != 0)) {
                                true
                            } else {
                                false
                            }
                        } else {
                            // without an ultrawarm tag only the nether counts as ultrawarm
                            val dimensionName = name.substringAfter(':')
                            if(dimensionName == "the_nether") {
                                true
                            } else {
                                false
                            }
                        }

                        // Stored under the full name exactly as the registry gives it;
                        // updateDimensionType tries the namespaced form and then the raw id.
                        dimensions[name] = MinecraftDimension(
                            id,
                            height,
                            min_y,
                            ultraWarmValue
                        )
                    }
                }

                // This must run after the dimension map is rebuilt above, or the login dimension
                // would be looked up in stale data.
                val dimensionId = packet.dimension
                val dimensionType = updateDimensionType(dimensionId)

                WrappedServerJoinGamePacket(packet.entityId, dimensionType, currentUltraWarm)
            }
            is ClientboundPlayerChatHeaderPacket -> {
                // A header-only packet updates the sender's last signature only when the player
                // already has a signature, and returns null so nothing reaches the client.
                val players = mc_client.players
                val player = players[packet.sender.toString()]

                if(player != null && player.signature != null) {
                    player.lastSignature = packet.headerSignature
                }

                null
            }
            is ClientboundPlayerChatPacket -> {
                // The unsigned content is shown in preference to the decorated message when the
                // server sent one.
                val text = packet.unsignedContent ?: packet.messageDecorated

                // Messages whose sender equals NIL_UUID skip all signature tracking but are still
                // displayed.
                if(packet.sender != NIL_UUID) {
                    synchronized(this) {
                        if(evaluateTrustLevel(packet)) {
                            // A trusted message becomes both the newest last-seen entry and the
                            // last-received message.
                            LastSeenMessages(
                                packet.sender,
                                packet.headerSignature
                            ).also {
                                lastSeenMessagesList.add(it)
                                lastUnackedReceivedMessage = it
                            }
                        } else {
                            lastUnackedReceivedMessage = null
                        }

                        // The comparison uses the value before the increment. From 0, messages 1
                        // to 65 only count up, and the 66th sees 65 > 64, sends the
                        // acknowledgement and resets the counter.
                        if(unacknowledgedReceivedMessageCount++ > 64) {
                            unacknowledgedReceivedMessageCount = 0

                            send(
                                ServerboundChatAckPacket(
                                    lastSeenMessagesList.map { LastSeenMessage(it.profileID, it.headerSignature) },
                                    lastUnackedReceivedMessage?.let { LastSeenMessage(it.profileID, it.headerSignature) }
                                )
                            )
                        }
                    }
                }

                // With a known chat type, the text is wrapped in the decoration's translation key
                // and style. Arguments are added in the fixed order target, sender, content, each
                // only if the decoration lists it; without a known type the text is passed on
                // bare.
                val chatPacket = chatTypes.get(packet.chatType)?.let {
                    val msgBuilder = Component.translatable()
                        .key(it.translationKey())
                        .style(it.style())
                    val args = ArrayList<Component>(3)
                    val parameters = it.parameters()

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                        args += packet.targetName
                    }

                    if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                        args += packet.name
                    }

                    if(parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        args += text
                    }

                    msgBuilder.args(args)

                    WrappedServerChatPacket("PLAYER", msgBuilder.build())
                } ?: WrappedServerChatPacket("PLAYER", text)

                chatPacket
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages are tagged NOTIFICATION and all other system messages OTHER.
                WrappedServerChatPacket(
                    if (packet.isOverlay) "NOTIFICATION" else "OTHER",
                    packet.content
                )
            }
            is ClientboundCommandSuggestionsPacket -> {
                WrappedServerTabCompletePacket(
                    packet.matches,
                    packet.start,
                    packet.length
                )
            }
            is ClientboundPlayerInfoPacket -> {
                // Add, display-name and remove actions map to 0, 1 and 2. Any other action returns
                // null from getPacketWrapper itself, so the whole packet is dropped.
                val action = when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER -> {
                        2
                    }
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> {
                        1
                    }
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> {
                        0
                    }
                    else -> return null
                }
                val entries = packet.entries.map {
                    // The textures property is base64 JSON; the skin URL is read from
                    // textures.SKIN.url, and any decoding or lookup failure leaves url null.
                    val base64 = it.profile?.getProperty("textures")?.value
                    var url: String? = null
                    if (base64 != null) {
                        try {
                            url = JSONObject(String(Base64.decode(base64, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (e: Exception) {
                            //Ignore
                        }
                    }

                    // A missing profile yields null id and name, but the entry is still kept.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url, it.publicKey)
                }

                WrappedServerPlayerListEntryPacket(action, entries)
            }
            is ClientboundPlayerPositionPacket -> {
                val x = packet.x
                val y = packet.y
                val z = packet.z
                val yaw = packet.yaw
                val pitch = packet.pitch


                // Relative flags are matched to WrappedPositionElement by enum name; a name
                // missing there makes valueOf throw IllegalArgumentException.
                val collection = packet.relative.map { flag ->
                    WrappedPositionElement.valueOf(flag.name)
                }

                val teleportId = packet.teleportId

                WrappedServerPlayerPositionRotationPacket(
                    x,
                    y,
                    z,
                    yaw,
                    pitch,
                    collection,
                    teleportId
                )
            }
            is ClientboundHelloPacket -> {
                WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                val windowId = packet.containerId

                // Every generic chest layout and the 3x3 grid map to the generic inventory; all
                // other screens are marked UNUSED.
                val type = when (packet.type) {
                    ContainerType.GENERIC_9X1,
                    ContainerType.GENERIC_9X2,
                    ContainerType.GENERIC_9X3,
                    ContainerType.GENERIC_9X4,
                    ContainerType.GENERIC_9X5,
                    ContainerType.GENERIC_9X6,
                    ContainerType.GENERIC_3X3 -> {
                        WrappedWindowType.GENERIC_INVENTORY
                    }
                    else -> {
                        WrappedWindowType.UNUSED
                    }
                }

                val title = DefaultComponentSerializer.get().deserialize(packet.name)

                WrappedServerOpenWindowPacket(windowId, type, title)
            }
            is ClientboundContainerSetContentPacket -> {
                // Stored before the items are mapped, so the next click echoes the state this
                // content belongs to.
                stateId = packet.stateId

                val windowItems = packet.items.map {
                    if(it != null) {
                        // The item table is looked up by protocol id; the id is also kept so
                        // windowClick can send it back unchanged.
                        val res = items[it.id]
                        WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                        )
                    } else {
                        null
                    }
                }

                WrappedServerWindowItemsPacket(
                    packet.containerId,
                    windowItems
                )
            }
            is ClientboundContainerSetSlotPacket -> {
                // A single-slot update also replaces the stored state id.
                stateId = packet.stateId

                val item = if(packet.item != null) {
                    // The item is read into a local once so the rest of the branch works on a
                    // non-null value.
                    val item = packet.item!!
                    val res = items[item.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        item.amount,
                        item.nbt,
                        item.id
                    )
                } else {
                    null
                }

                WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    item
                )
            }
            is ClientboundSetCarriedItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(
                    packet.containerId
                )
            }
            is ClientboundRespawnPacket -> {
                val dimensionId = packet.dimension
                // Respawning can change dimension, and with it minY and sectionCount, before later
                // chunks are decoded.
                val dimensionType = updateDimensionType(dimensionId)

                WrappedServerRespawnPacket(
                    dimensionType,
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
            is ClientboundResourcePackPacket -> {
                WrappedResourcePacketSend(
                    packet.url,
                    packet.hash
                )
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                val records = packet.entries.map {
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        it.block
                    )
                }

                WrappedServerMultiBlockChangePacket(records)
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
                // The buffer wraps the packet's bytes without copying them. Exactly sectionCount
                // sections are read, bottom first, so chunks decoded before any login or respawn
                // produce an empty array.
                val buf = Unpooled.wrappedBuffer(packet.chunkData)

                val array = Array(sectionCount) {
                    MinecraftCodecHelper.instance().readChunkSection(buf, 4)
                }

                WrappedChunkDataPacket(
                    packet.x,
                    packet.z,
                    ChunkWrapper_v1_19(packet.x, packet.z, array)
                )
            }
            is ClientboundCommandsPacket -> {
                // The node list is resolved into a tree from the root index and installed as the
                // dispatcher used by _sendMessage. On failure the error is printed and the
                // previous dispatcher stays.
                try {
                    val nodes = packet.nodes

                    val resolver = CommandResolver_v1_19_1(nodes)
                    val resolved = resolver.resolve(packet.firstNodeIndex)

                    commandNodes =
                        CommandDispatcher(resolved as RootCommandNode<BasePacketHandler>)
                } catch(e: Exception) {
                    System.out.println("HEEEEEERE")
                    e.printStackTrace()
                }

                // The command tree is kept here and is not passed on to the client.
                null
            }
            is ClientboundForgetLevelChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ClientboundMapItemDataPacket -> {
                // A map packet without pixel data produces no wrapper.
                packet.data?.let {
                    WrappedMapDataPacket(
                        packet.mapId,
                        it.columns,
                        it.rows,
                        it.x,
                        it.y,
                        it.data
                    )
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }
            is ClientboundRemoveMobEffectPacket -> {
                WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }
            is ClientboundUpdateAttributesPacket -> {
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map { a ->
                        WrappedAttribute(
                            a.type.identifier,
                            a.value,
                            a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }
                        )
                    }
                )
            }
            is ClientboundExplodePacket -> {
                // Only the knockback applied to the player is passed on.
                WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
                )
            }
            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(
                        packet.motionX,
                        packet.motionY,
                        packet.motionZ
                    )
                )
            }
            is ClientboundPingPacket -> {
                // The id is what sendPongPacket echoes back.
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundSetDisplayChatPreviewPacket -> {
                WrappedServerSetPreview(packet.isEnabled)
            }
            is ClientboundChatPreviewPacket -> {
                WrappedClientboundChatPreviewPacket(packet.queryId, packet.preview)
            }
            else -> null
        }
    }
}
