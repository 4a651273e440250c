/*
 * Translates between the client's version-neutral handler interface and the 1.21.4 protocol packet
 * classes. Outgoing actions become serverbound packets, and getPacketWrapper turns clientbound
 * packets into wrapper objects or absorbs them into handler state. Registry data fills the
 * chat-type and dimension tables that later login, respawn, chat and chunk packets read, so those
 * registries must be handled first. Chat signing and verification share one byte layout, fed by
 * the last-seen message list, the signature cache and per-player session records. Container clicks
 * reuse the state id from the latest inventory packet, and chunk decoding depends on the section
 * count set by the current dimension.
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
import org.geysermc.mcprotocollib.v1_21_4.protocol.codec.MinecraftCodecHelper
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.item.component.DataComponentType
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_4.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

class PacketHandler_v1_21_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_21_4"
    /**
     * Transaction id for command suggestion requests; starts at 1 and grows by one per request
     * sent.
     */
    private var tabRequests = 1
    override fun getCollisions() = collisions
    /**
     * Collision shapes are read from bundled resources once, when the handler is built, and
     * getCollisions hands out this same array.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_4"))
    /**
     * Block table indexed by numeric block state id; ChunkWrapper_v1_19.getBlock checks ids
     * against its size and yields null outside it.
     */
    private val blockIdMap =
        ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_4"))
    /**
     * Item table indexed by protocol item id; createWrappedItemStack destructures each entry into
     * a legacy id and a legacy data value.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_4"))
    /**
     * Holds the signatures of up to 20 recently seen chat messages plus a pending count. Sending
     * reads and resets it, and receiving adds to or removes from it; every access in this class is
     * inside synchronized(this).
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Lets last-seen entries that the server gives only by id be turned back into signature bytes,
     * both when recording a message and when verifying one.
     */
    private val signatureCache = SignatureCache()
    /**
     * Sequence number attached to item use and drop actions; each of those methods increments it
     * after sending.
     */
    var sequence = 0
    /**
     * Brigadier dispatcher built from the server's command tree; stays null until a
     * ClientboundCommandsPacket is handled, and until then _sendMessage sends no slash commands.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * State id from the latest container content or slot packet, echoed in every container click
     * and drop this handler sends.
     */
    var stateId = 0

    /**
     * Number of 16-block sections per chunk column in the current dimension; chunk decoding reads
     * exactly this many sections from each column.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension; ChunkWrapper_v1_19 reads it on each call to map
     * world y to a section index.
     */
    var minY = 0

    /**
     * Wall-clock time of the last chunk batch start, used to measure how long the batch took to
     * arrive.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Only view distance varies; locale, full chat visibility, the cape as the sole skin part,
     * left hand preference and minimal particles are fixed.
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

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED for the same pack id. The !! makes a pack
     * without an id throw before either packet is sent.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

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
     * Plain text gets no request; each slash-command request takes the current tabRequests value
     * as its id and then increments it.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Returns the node name and raw input text of every argument in this context whose parser is
     * SignableMessageArgumentType_v1_21_4, in node order. The text is cut from the full input by
     * the range the parser recorded, so it is exactly what was typed; e.g. input "say hi there"
     * with a signable node named message covering "hi there" yields ("message", "hi there").
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        for(node in context.nodes) {
            val node = node.node
            // Arguments of any other type are not signed and add nothing to the list.
            if(node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_21_4) {
                val signableArgument = context.arguments[node.name]
                // A signable node in the path that recorded no parsed value adds no entry.
                if (signableArgument != null) {
                    val signableArgumentString = signableArgument.range.get(string)
                    list += Pair(node.name, signableArgumentString)
                }
            }
        }
        return list
    }

    /**
     * Sends chat or a command, signed only when the user id, chat session id and private key are
     * all present. The whole body runs under the handler's lock so that reading and clearing the
     * last-seen list cannot interleave with incoming chat acknowledgements or deletions.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Plain chat is always sent; a slash command is dropped without notice while
            // commandNodes is null, because it must be parsed against the server's tree to find
            // its signable arguments.
            if(!message.startsWith('/') || commandNodes != null) {
                val timestamp = Instant.now()
                // One random salt is drawn per send and used in every signature and in the packet;
                // nextLong's upper bound is exclusive, so MAX_VALUE itself never occurs.
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
                // One bit per slot of the 20-entry last-seen list, set where that slot holds a
                // signature.
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()
                // Captured before the loop and the reset below clear it, so the packet carries the
                // pending count as it stood when sending began.
                val offset = lastSeenMessagesList.pending
                // Collects the held signatures in list order, which is the order they are hashed
                // into each signature below, and marks each one as no longer pending.
                lastSeenMessagesList.forEachIndexed { i, msg ->
                    if(msg != null) {
                        bitset.set(i, true)
                        signatures.add(msg.signature)
                        msg.pending = false
                    } else {
                        bitset.set(i, false)
                    }
                }
                // After this reset, the messages just listed no longer count toward the threshold
                // that triggers a ServerboundChatAckPacket.
                lastSeenMessagesList.pending = 0

                val uuid = mc_client.uuid
                val chatUUID = getChatSessionUUID()
                val privateKey = mc_client.privateKey

                // The command text that is parsed, signed and sent omits the leading slash.
                if(message.startsWith('/')) {
                    val commandStr = message.substring(1)
                    val commandSignatures = if(uuid != null && chatUUID != null && privateKey != null) {
                        // Brigadier returns a parse result even for input the tree cannot fully
                        // match, so an unrecognised command still proceeds, with fewer or no
                        // signable arguments found.
                        val command = commandNodes!!.parse(StringReader(commandStr), this)
                        val string = command.reader.string
                        val rootCommandContext = command.context
                        val commands = collectArguments(string, rootCommandContext)
                        // Follows child contexts produced by redirects and gathers signable
                        // arguments from each, stopping when a child is rooted at the same root
                        // node as the top context.
                        var curr = rootCommandContext.child
                        while(curr != null && curr.rootNode != rootCommandContext.rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }
                        // Produces one signature per signable argument. Each consumes its own
                        // chatSessionIndex value, so a command with two signable arguments
                        // advances the index by two.
                        commands.map { argument ->
                            val privateSignature = Signature.getInstance("SHA256withRSA").apply {
                                initSign(mc_client.privateKey)
                                // Payload layout: the int 1, sender UUID as two longs, chat
                                // session UUID as two longs, session index, salt, timestamp in
                                // whole seconds, length-prefixed UTF-8 text, then the count and
                                // bytes of every last-seen signature. updateAndValidateSession
                                // rebuilds the same layout to verify incoming messages.
                                update(Ints.toByteArray(1))
                                update(Longs.toByteArray(uuid.mostSignificantBits))
                                update(Longs.toByteArray(uuid.leastSignificantBits))
                                update(Longs.toByteArray(chatUUID.mostSignificantBits))
                                update(Longs.toByteArray(chatUUID.leastSignificantBits))
                                update(Ints.toByteArray(chatSessionIndex++))
                                update(Longs.toByteArray(salt))
                                // Seconds here but milliseconds in the packet, both from the same
                                // Instant; the verifier divides the packet's milliseconds by 1000
                                // to match.
                                update(Longs.toByteArray(timestamp.epochSecond))
                                // Only the argument's own text is signed, not the whole command
                                // string.
                                val strBytes = argument.second.toByteArray(StandardCharsets.UTF_8)
                                update(Ints.toByteArray(strBytes.size))
                                update(strBytes)

                                update(Ints.toByteArray(signatures.size))
                                for (signature in signatures) {
                                    update(signature)
                                }
                            }.sign()
                            ArgumentSignature(argument.first, privateSignature)
                        }
                    } else {
                        emptyList()
                    }

                    // Same three-way condition as above: the signed packet carries timestamp,
                    // salt, argument signatures, offset and bitset, while the unsigned one carries
                    // only the command text.
                    if(uuid != null && chatUUID != null && privateKey != null) {
                        send(ServerboundChatCommandSignedPacket(commandStr, timestamp.toEpochMilli(), salt,
                            commandSignatures,
                            offset,
                            bitset))
                    } else { // No signature
                        send(ServerboundChatCommandPacket(commandStr))
                    }
                } else {
                    // A plain message gets one signature over its full text, or null when any of
                    // the three values is absent; the packet is sent either way with the same
                    // offset and bitset.
                    val signature = if(uuid != null && chatUUID != null && privateKey != null) {
                        val privateSignature = Signature.getInstance("SHA256withRSA").apply {
                            initSign(mc_client.privateKey)
                            update(Ints.toByteArray(1))
                            update(Longs.toByteArray(uuid.mostSignificantBits))
                            update(Longs.toByteArray(uuid.leastSignificantBits))
                            update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            // Advances the shared chatSessionIndex once per signed chat message.
                            update(Ints.toByteArray(chatSessionIndex++))
                            update(Longs.toByteArray(salt))
                            update(Longs.toByteArray(timestamp.epochSecond))
                            val strBytes = message.toByteArray(StandardCharsets.UTF_8)
                            update(Ints.toByteArray(strBytes.size))
                            update(strBytes)

                            update(Ints.toByteArray(signatures.size))
                            for(signature in signatures) {
                                update(signature)
                            }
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
     * Converts a protocol item to the client's wrapper: legacy id and data come from the item
     * table entry for the protocol id, the display name from CUSTOM_NAME or else ITEM_NAME, and
     * lore from LORE, each serialized with the default component serializer. The protocol id and
     * amount pass through unchanged.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val (legacyId, legacyData) = items[item.id]
        val component = item.dataComponents?.get(DataComponentType.CUSTOM_NAME)
            ?: item.dataComponents?.get(DataComponentType.ITEM_NAME)
        // Name stays null when the item has neither name component or no components at all.
        val name = if (component != null) {
            DefaultComponentSerializer.get().serialize(component as Component)
        } else {
            null
        }
        // Lore is null without a LORE component, otherwise one serialized string per line in the
        // same order.
        val lore = (item.dataComponents?.get(DataComponentType.LORE)?.map { DefaultComponentSerializer.get().serialize(it as Component) })?.toTypedArray()
        return WrappedItemStack(legacyId, legacyData, name, lore, item.amount, item.id)
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * Confirms the teleport only when the server gave an id, then always reports the new position
     * and rotation as not on ground and not colliding.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ServerboundAcceptTeleportationPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Always uses the main hand with zero rotation; the sequence number advances after every use.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence, 0.0f, 0.0f))
        sequence++
    }

    /**
     * The action carries a zero position and the DOWN face; only the action type changes with
     * singleDrop. Shares the sequence counter with useItem.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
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

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // A left or right click on one slot, stamped with the latest stateId. The wrapper's nbt is
        // cast to DataComponents, so it must hold that type or null for the cast to succeed.
        send(
            ServerboundContainerClickPacket(
                windowId, stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if(leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as DataComponents?),
                emptyMap()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * Drops from a container slot: one item when singleDrop, otherwise the whole stack. No carried
     * item is sent with the drop.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(
            windowId, stateId,
            slot,
            ContainerActionType.DROP_ITEM,
            if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null,
            emptyMap()
        ))
    }

    /**
     * Announces the chat session with its UUID, certificate expiry in epoch milliseconds, public
     * key and the decoded key signature. Any of these being null throws at its !! before anything
     * is sent.
     */
    override fun sendChatSessionPacket() {
        val chatSessionUUID = getChatSessionUUID()!!
        send(
            ServerboundChatSessionUpdatePacket(
                chatSessionUUID,
                mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
                mc_client.publicKey!!,
                Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)
            )
        )
    }

    /**
     * Set by the dimension chosen on login or respawn and passed on in the join and respawn
     * wrappers.
     */
    private var currentUltraWarm: Boolean = false
    /**
     * Dimension settings keyed by registry key, filled from dimension_type registry data.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Registry index to key, so the numeric dimension in login and respawn packets can be looked
     * up in dimensions.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()

    /**
     * Switches the handler to a dimension: updates minY and sectionCount, notifies the client only
     * when minY changed, and sets currentUltraWarm. Returns the dimension's registry index, or -1
     * for an unknown key; in that case minY and sectionCount keep their old values and ultra-warm
     * becomes false.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]
        if(dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            val height = dimension.height
            // Counts sections from the one holding minY to the one holding the top block. Example:
            // minY -64 and height 384 give ((319 shr 4) + 1) - (-64 shr 4) = 20 - (-4) = 24; the
            // arithmetic shift floors negatives, so -64 shr 4 is -4.
            sectionCount = (((height + minY - 1) shr 4) + 1) - (minY shr 4)

            if(oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Builds an Adventure style from a chat-type style tag, reading only color and italic; other
     * keys are ignored and a null tag gives an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()
        if(styleTag != null) {
            if(styleTag.containsKey("color")) {
                // Color is looked up by name among the named colors; an unknown name yields null,
                // which leaves the color unset.
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }
            // Only italic true adds the decoration; false is treated the same as absent.
            if (styleTag.containsKey("italic")) {
                val italic = styleTag.getBoolean("italic")
                if(italic) {
                    builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
                }
            }
        }
        return builder.build()
    }

    /**
     * Converts a chat-type decoration from the protocol library into the client's TextDecoration,
     * with its style converted by nbtMapToStyle.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        val style = nbtMapToStyle(style)
        // Target, sender and content map directly; any other parameter is matched by enum name,
        // and valueOf throws if TextDecoration.Parameter has no such name. Collecting into a set
        // drops duplicates and the listed order.
        val set = parameters.map { parameter ->
            when(parameter) {
                ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT

                else -> TextDecoration.Parameter.valueOf(parameter.name)
            }
        }.toSet()
        return TextDecoration(translationKey, style, set)
    }

    /**
     * Chat decorations keyed by their position in the chat_type registry, which is the id that
     * player and disguised chat packets refer to.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Chat session data per player UUID, created on INITIALIZE_CHAT and removed on player info
     * removal; read when verifying signed chat.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Maps one clientbound packet to a wrapper for the client, updating handler state along the
     * way. Returns null for packet types not listed, for packets that only change state here
     * (registries, commands, chat deletion, chunk batches) and for map or explosion packets
     * lacking the data the wrapper needs.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when (packet) {
            is ClientboundEntityPositionSyncPacket -> {
                return WrappedSyncEntityPosition(packet.id, packet.position, packet.deltaMovement,
                    packet.yRot, packet.xRot, packet.isOnGround)
            }
            is ClientboundLoginPacket -> {
                // The !! throws if this dimension index was not registered by earlier
                // dimension_type registry data.
                val index = updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]!!)
                return WrappedServerJoinGamePacket(
                    packet.entityId,
                    index,
                    currentUltraWarm
                )
            }
            is ClientboundRespawnPacket -> {
                // Same dimension switch as on login, so minY and sectionCount follow the player
                // into the new dimension before its chunks are decoded.
                val index = updateDimensionType(dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]!!)
                return WrappedServerRespawnPacket(index, currentUltraWarm)
            }
            is ClientboundPlayerChatPacket -> {
                var verified = false

                // Messages with unsigned content aren't validated
                if(packet.unsignedContent == null) {
                    val sender = packet.sender
                    val content = packet.content
                    val messageSignature = packet.messageSignature
                    val index = packet.index
                    val lastSeenMessages = packet.lastSeenMessages
                    val salt = packet.salt
                    val timeStamp = packet.timeStamp

                    // Besides returning the result, this updates the sender's chain state in
                    // players, which later messages from that sender are checked against.
                    verified = updateAndValidateSession(sender, content, messageSignature, index, lastSeenMessages, salt, timeStamp)
                }
                // Records this message's signature together with the signatures it lists as seen,
                // resolving entries given only by id through the cache; this runs for messages
                // with unsigned content too.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Unsigned content, when present, is shown in place of the signed text.
                val message = packet.unsignedContent ?: Component.text(packet.content)

                // Acknowledge the messages
                val messageSignature = packet.messageSignature
                // Only messages with a non-empty signature enter the last-seen list, each added as
                // pending.
                if (messageSignature != null && messageSignature.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(messageSignature, true)
                        // Once more than 64 messages are pending they are acknowledged together
                        // and the count restarts; e.g. the 65th pending message sends an ack of
                        // 65. Sending chat also clears the count.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // A registry id is looked up in chatTypes; an inline chat type is converted on the
                // spot.
                val decoration: TextDecoration? = if(packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    toTextDecoration((packet.chatType.custom() as ChatType).chat.translationKey(),
                    (packet.chatType.custom() as ChatType).chat.style(),
                    (packet.chatType.custom() as ChatType).chat.parameters())
                }

                // Arguments are added in the fixed order target, sender, content for whichever
                // parameters the decoration lists; with no decoration for this id the bare message
                // is returned.
                if (decoration != null) {
                    val builder = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    val arguments = ArrayList<Component>(3)
                    if(parameters.contains(TextDecoration.Parameter.TARGET)) {
                        arguments.add(packet.targetName)
                    }
                    if(parameters.contains(TextDecoration.Parameter.SENDER)) {
                        arguments.add(packet.name)
                    }
                    if(parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        arguments.add(message)
                    }
                    builder.args(arguments)

                    val component = builder.build()

                    return WrappedServerChatPacket("PLAYER", component)
                }

                return WrappedServerChatPacket("PLAYER", message)
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages go to the notification position, all others to OTHER.
                val position = if (packet.isOverlay) "NOTIFICATION" else "OTHER"
                return WrappedServerChatPacket(position, packet.content)
            }
            is ClientboundCommandSuggestionsPacket ->
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ClientboundPlayerInfoRemovePacket -> {
                // Removed players lose their chat session, so their later messages return false
                // from verification until a new INITIALIZE_CHAT arrives.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                // Action code 2, with entries carrying only the UUID.
                return WrappedServerPlayerListEntryPacket(2, packet.profileIds.map {
                    Entry(
                        it,
                        null,
                        null
                    )
                })
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // An entry with a session id replaces any earlier record for that profile; entries
                // without one leave the old record as it was.
                if(packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if(it.sessionId != null) {
                            players[it.profileId] = PlayerInfo(
                                it.publicKey,
                                it.sessionId!!,
                            0,
                                true
                            )
                        }
                    }
                }

                // Only ADD_PLAYER and UPDATE_DISPLAY_NAME are passed on, as codes 0 and 1; other
                // actions are left out of the list while their entries are still sent.
                val actions = packet.actions.mapNotNull {
                    when(it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }

                return WrappedServerPlayerListEntryPacket(actions,
                    packet.entries.map {
                        // The skin URL is read from the base64 JSON of the textures property at
                        // textures.SKIN.url; undecodable data or an absent key gives null instead
                        // of failing the whole packet.
                        val value = it.profile?.getProperty("textures")?.value
                        val url = if (value != null) {
                            try {
                                JSONObject(String(Base64.decode(value, 0)))
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            } catch (ex: Exception) {
                                null
                            }
                        } else {
                            null
                        }

                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            url,
                            it.publicKey
                        )
                    })
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are mapped by enum name, so each flag name must exist in
                // WrappedPositionElement or valueOf throws.
                return WrappedServerPlayerPositionRotationPacket(packet.position.x, packet.position.y, packet.position.z,
                packet.yRot, packet.xRot,
                packet.relatives.map { WrappedPositionElement.valueOf(it.name) },
                packet.id, Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z))
            }
            is ClientboundHelloPacket -> {
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                return WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                // All generic 9-wide containers and the 3x3 container map to the generic inventory
                // type; every other container type becomes UNUSED.
                return WrappedServerOpenWindowPacket(packet.containerId, when(packet.type) {
                    ContainerType.GENERIC_9X1 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_9X2 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_9X3 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_9X4 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_9X5 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_9X6 -> WrappedWindowType.GENERIC_INVENTORY
                    ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ClientboundContainerSetContentPacket -> {
                // Stored so later clicks and drops carry the server's current state id.
                stateId = packet.stateId
                // Empty slots stay null in the list, keeping slot positions aligned.
                return WrappedServerWindowItemsPacket(packet.containerId, packet.items.map { item -> if(item != null) createWrappedItemStack(item) else null })
            }
            is ClientboundContainerSetSlotPacket -> {
                // A slot update also refreshes the state id used by later clicks.
                stateId = packet.stateId
                return WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let { createWrappedItemStack(it) })
            }
            is ClientboundSetHeldSlotPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundSetHealthPacket -> {
                return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ClientboundResourcePackPushPacket -> {
                return WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                return WrappedServerMultiBlockChangePacket(packet.entries.map {
                    WrappedBlockChangeRecord(
                        it.position.x, it.position.y, it.position.z,
                        it.block)
                })
            }
            is ClientboundBlockUpdatePacket -> {
                return WrappedServerBlockChangePacket(WrappedBlockChangeRecord(
                    packet.entry.position.x, packet.entry.position.y, packet.entry.position.z,
                    packet.entry.block
                ))
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // The section count comes from the current dimension, so login or respawn must
                // have set it before a column is decoded; sections are read back to back from one
                // buffer.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks = Array<ChunkSection>(sectionCount) {
                    MinecraftCodecHelper.instance().readChunkSection(dataIn)
                }
                return WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> {
                return WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // A map packet without pixel data falls through to the final return null.
                if (packet.data != null) {
                    return WrappedMapDataPacket(
                        packet.mapId,
                        packet.data!!.columns,
                        packet.data!!.rows,
                        packet.data!!.x,
                        packet.data!!.y,
                        packet.data!!.data
                    )
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                return WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ClientboundRemoveMobEffectPacket -> {
                return WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ClientboundUpdateAttributesPacket -> {
                val list = packet.attributes.map { attribute ->
                    WrappedAttribute(
                        attribute.type.identifier.toString(),
                        attribute.value,
                        attribute.modifiers.map { modifier ->
                            WrappedAttributeModifier(
                                modifier.amount,
                                modifier.operation.ordinal
                            )
                        }
                    )
                }
                return WrappedUpdateAttributesPacket(packet.entityId, list)
            }
            is ClientboundExplodePacket -> {
                // Only explosions carrying player knockback produce a wrapper.
                return if (packet.playerKnockback != null) {
                    WrappedExplosionKnockbackPacket(
                        packet.playerKnockback!!.x,
                        packet.playerKnockback!!.y,
                        packet.playerKnockback!!.z
                    )
                } else {
                    null
                }
            }
            is ClientboundSetEntityMotionPacket -> {
                return WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            is ClientboundLoginFinishedPacket -> {
                return WrappedClientboundGameProfilePacket(packet.profile.id)
            }
            is ClientboundDisguisedChatPacket -> {
                // Same decoration lookup and argument order as player chat, but the message is
                // shown as sent, with no verification, signature recording or acknowledgement.
                val decoration: TextDecoration? = if(packet.chatType.isId) {
                    chatTypes[packet.chatType.id()]
                } else {
                    toTextDecoration((packet.chatType.custom() as ChatType).chat.translationKey(),
                        (packet.chatType.custom() as ChatType).chat.style(),
                        (packet.chatType.custom() as ChatType).chat.parameters())
                }

                if (decoration != null) {
                    val builder = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    val arguments = ArrayList<Component>(3)
                    if(parameters.contains(TextDecoration.Parameter.TARGET)) {
                        arguments.add(packet.targetName)
                    }
                    if(parameters.contains(TextDecoration.Parameter.SENDER)) {
                        arguments.add(packet.name)
                    }
                    if(parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        arguments.add(packet.message)
                    }
                    builder.args(arguments)

                    val component = builder.build()

                    return WrappedServerChatPacket("PLAYER", component)
                }

                return WrappedServerChatPacket("PLAYER", packet.message)
            }
            is ClientboundPingPacket -> {
                return WrappedServerPingPacket(packet.id)
            }
            is ClientboundTickingStatePacket -> {
                return WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            }
            is ClientboundRegistryDataPacket -> {
                // chat_type entries become decorations keyed by position; entries without data or
                // a chat compound leave that index empty, so messages of that type show the bare
                // text.
                if(packet.registry.value() == "chat_type") {
                    packet.entries.forEachIndexed { idx, tag ->
                        tag.data?.getCompound("chat")?.let { chat ->
                            chatTypes[idx] = TextDecoration(
                                chat.getString("translation_key"),
                                nbtMapToStyle(chat.getCompound("style")),
                                EnumSet.noneOf(TextDecoration.Parameter::class.java).apply {
                                    // Parameter names are upper-cased to match
                                    // TextDecoration.Parameter, e.g. "sender" becomes SENDER; an
                                    // unknown name throws.
                                    chat.getList("parameters", NbtType.STRING).forEach {
                                        this += TextDecoration.Parameter.valueOf(it.uppercase())
                                    }
                                }
                            )
                        }
                    }
                }
                if(packet.registry.value() == "dimension_type") {
                    // Each dimension is stored by key with its registry position as id, and the
                    // position is mapped back to the key for login and respawn.
                    packet.entries.forEachIndexed { idx, tag ->
                        val id = tag.id
                        dimensions[id] = MinecraftDimension(0, 255, 0)

                        // Absent data defaults to min_y 0 and height 256.
                        val minY = tag.data?.getInt("min_y") ?: 0
                        val height = tag.data?.getInt("height", 256) ?: 256
                        // Without an explicit ultrawarm flag, the default is true only for a key
                        // whose path is "the_nether"; e.g. "minecraft:the_nether" yields path
                        // "the_nether".
                        val isNether = id.toString().substringAfter(':') == "the_nether"
                        val ultraWarm = tag.data?.getBoolean("ultrawarm", isNether) ?: isNether

                        dimensions[id] = MinecraftDimension(
                            idx,
                            height,
                            minY,
                            ultraWarm
                        )

                        dimensionIdToName[idx] = id
                    }
                }
                return null
            }
            is ClientboundDeleteChatPacket -> {
                // Drops the deleted message's signature from the last-seen list under the same
                // lock as sending; a deletion given only by id has no signature here and changes
                // nothing.
                packet.messageSignature?.messageSignature?.let {
                    synchronized(this) {
                        lastSeenMessagesList.remove(it)
                    }
                }

                return null
            }
            is ClientboundCommandsPacket -> {
                // Each commands packet replaces the whole dispatcher, so command parsing and
                // signing use the most recent tree.
                val node = CommandResolver_v1_21_4(packet.nodes).resolve(packet.firstNodeIndex)
                commandNodes = CommandDispatcher(node as RootCommandNode<BasePacketHandler>)
                return null
            }
            is ClientboundChunkBatchStartPacket -> {
                // Stamped when a batch starts and read when it finishes.
                chunkBatchStartTime = System.currentTimeMillis()
                return null
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Clamped to at least 1 ms so a batch finishing within the same millisecond does
                // not divide by zero. Example: 16 chunks in 200 ms report 16 * 50 / 200 = 4.0.
                val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)

                // Chunks per tick (50 ms) at the rate this batch arrived
                send(ServerboundChunkBatchReceivedPacket(packet.batchSize * 50f / timeElapsedMs))
                return null
            }
        }
        // Any packet type not matched above yields no wrapper.
        return null
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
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
        send(ServerboundPlayerInputPacket(
            forward, backward, left, right,
            jump, shift, sprint
        ))
    }

    override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    /**
     * Chunk column whose sections come from one chunk packet, stacked upward from minY at 16
     * blocks each; block ids translate through the handler's block table.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>): ChunkWrapper() {

        /**
         * Reads the handler's minY on every call, so after a dimension switch it reflects the new
         * dimension rather than the one the chunk arrived in.
         */
        override val chunkMinY: Int get() = minY
        /**
         * Example: minY -64 with 24 sections gives -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int get() = minY + chunks.size * 16 - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // floorDiv keeps heights below chunkMinY negative so the range check rejects them;
            // e.g. y -60 with chunkMinY -64 gives section 0 at local y 4.
            val chunkIndex = Math.floorDiv(y - chunkMinY, 16)

            if(chunkIndex < 0 || chunkIndex >= chunks.size) {
                return null
            }

            chunks[chunkIndex].run {
                val blockId = this.getBlock(x, (y - chunkMinY) % 16, z)
                // Ids outside the block table give null rather than throwing.
                return if (blockId >= 0 && blockId < blockIdMap.size) blockIdMap[blockId] else null
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class receives y relative to minY; the section index and local y here are
            // derived from the same offset.
            super.setBlock(x, y - minY, z, id)

            // getOrNull leaves heights outside the stored sections unchanged.
            chunks.getOrNull((y - minY) / 16)?.run {
                setBlock(x, (y - minY) % 16, z, id)
            }
        }
    }

    /**
     * Tracks whether a sender's signed chain is still intact and verifies this message's
     * signature. Returns true only when the sender has a session record, the chain is intact and
     * the signature checks out. Once integrity is false it stays false until INITIALIZE_CHAT
     * replaces the player's record, because both steps below run only while it is true.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val playerSession = players[sender]

        if(playerSession != null && playerSession.hasChainIntegrity) {
            // A signature that differs from the previous one while its index does not exceed the
            // previous index breaks the chain. Example: previous index 5, new index 5 with a
            // different signature sets integrity false; index 6 is recorded instead.
            if (playerSession.lastSignature != null &&
                !playerSession.lastSignature.contentEquals(messageSignature)
                && index <= playerSession.sessionIndex) {
                playerSession.hasChainIntegrity = false
            } else {
                playerSession.lastSignature = messageSignature
                playerSession.sessionIndex = index
            }
        }

        if(playerSession != null && playerSession.hasChainIntegrity) {
            val verify = Signature.getInstance("SHA256withRSA").apply {
                initVerify(playerSession.publicKey)
                update(Ints.toByteArray(1))
                update(Longs.toByteArray(sender.mostSignificantBits))
                update(Longs.toByteArray(sender.leastSignificantBits))
                update(Longs.toByteArray(playerSession.sessionId.mostSignificantBits))
                update(Longs.toByteArray(playerSession.sessionId.leastSignificantBits))
                update(Ints.toByteArray(index))
                update(Longs.toByteArray(salt))
                // The packet timestamp is in milliseconds; dividing by 1000 gives the whole
                // seconds the sender signed.
                update(Longs.toByteArray(timeStamp / 1000))
                val strBytes = content.toByteArray(StandardCharsets.UTF_8)
                update(Ints.toByteArray(strBytes.size))
                update(strBytes)

                // Signs the number of listed entries, then each resolvable signature in order;
                // entries that cannot be resolved add no bytes.
                update(Ints.toByteArray(lastSeenMessages.size))
                for(signature in lastSeenMessages) {
                    // An entry the server gives by index is taken from the signature cache.
                    (signature.messageSignature ?: signatureCache[signature.id])?.let { update(it) }
                }
            }
            // A null signature fails verification without calling verify.
            playerSession.hasChainIntegrity = messageSignature != null && verify.verify(messageSignature)
        }

        // Senders with no session record return false.
        return playerSession?.hasChainIntegrity ?: false
    }

}
