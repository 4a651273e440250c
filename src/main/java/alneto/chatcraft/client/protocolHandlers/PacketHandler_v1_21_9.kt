/*
 * Translates the game's 1.21.9 network packets, as the protocol library models them, to and from
 * the client's version-neutral wrapper types, and builds the outgoing packets for movement,
 * inventory, chat and commands. Incoming packets pass through getPacketWrapper. It either returns
 * a wrapper for the rest of the client or returns null after updating local state: chat types,
 * dimensions, the command tree, known players' chat sessions and the last-seen message list. The
 * outgoing side reads that state. _sendMessage signs chat and command arguments from the last-seen
 * list and the command tree, and container clicks echo the latest container state id. Login and
 * respawn look up dimensions in the maps that registry data fills, and chunk decoding reads the
 * section count those lookups set.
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
import java.util.Arrays
import java.util.BitSet
import java.util.EnumSet
import java.util.UUID

import kotlin.Pair
import kotlin.math.max
import kotlin.random.Random
import kotlin.text.Charsets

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
import org.geysermc.mcprotocollib.v1_21_9.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerRotationPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_9.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Extends BasePacketHandler with this version's packet mapping. The block, item and collision
 * tables are read from the bundled resources when an instance is constructed.
 */
class PacketHandler_v1_21_9(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = PacketHandler_v1_21_9::class.java.simpleName
    /**
     * Transaction id for command-suggestion requests. It starts at 1 and goes up by one per
     * request, so each outgoing request carries a distinct id.
     */
    private var tabRequests = 1
    override fun getCollisions() = collisions
    /**
     * Collision shapes read once from this version's resource; getCollisions returns this same
     * array.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_21_9"))
    /**
     * Passed as the third argument of readChunkSection, next to the block state count, for every
     * section of every chunk.
     */
    val biomes = 1 + 64

    /**
     * Only the view distance varies. Locale, full chat visibility, the cape as the only skin part,
     * left main hand and minimal particles are fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket(
                "en_GB", viewDistance, ChatVisibility.FULL,
                true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND,
                false, false, ParticleStatus.MINIMAL))
    }

    /**
     * Echoes the id of the server ping so the reply can be matched to it.
     */
    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Answers a resource pack push with two statuses in order, accepted and then successfully
     * loaded, without downloading anything. The hash argument is not used, and a null id makes the
     * first send throw before either packet goes out.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        //TODO: handle hash
        send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))
        // The id is known to be non-null here because of the assertion on the line above.
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructors take the ground and collision flags first, so their argument order
     * differs from this method's signature.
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
     * Only text beginning with a slash produces a request; anything else is ignored and gets no
     * reply. The text is sent whole, slash included.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Gathers the name and raw text of each argument in one parsed context whose type is the
     * signable message type, in the order the nodes were parsed. For "msg Bob hi there" with a
     * signable last argument, the result holds that argument's name paired with "hi there", cut
     * from the input by the argument's range.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val signableArguments = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v1_21_9) {
                val arg = context.arguments[node.name]
                // Nodes matched without a stored argument value are skipped.
                if (arg != null) {
                    // The range indexes into the full input string, so the caller must pass the
                    // same string the parse was made from.
                    val argString = arg.range.get(string)
                    signableArguments.add(Pair(node.name, argString))
                }
            }
        }
        return signableArguments
    }

    /**
     * Sends the current movement key state as one packet, with each flag passed straight to the
     * matching input.
     */
    override fun sendPlayerInputPacket(forward: Boolean, backward: Boolean, left: Boolean, right: Boolean, jump: Boolean, shift: Boolean, sprint: Boolean) {
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    /**
     * Reports only the ground and collision flags, with no position or rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    /**
     * Signatures of recently seen player chat messages. Incoming chat adds to it, delete packets
     * remove from it, and each outgoing message drains it, all under the handler's lock.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Maps message ids to full signatures, so later references by id can be resolved during
     * verification and when new entries are pushed.
     */
    private val signatureCache = SignatureCache()
    /**
     * Sends chat or a slash command. When the player id, chat session id and private key are all
     * present, the message, or each signable command argument, is signed; otherwise an unsigned
     * packet is sent. The whole body is synchronized on the handler, so the last-seen snapshot and
     * the pending reset cannot interleave with the acknowledgements sent for incoming chat.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Plain chat always goes out. A command is sent only after a command tree has been
            // received; before that it is dropped and no packet is sent.
            if (!message.startsWith('/') || this.commandNodes != null) {
                val ts = Instant.now()
                // The salt is a random long drawn from the full range, excluding Long.MAX_VALUE
                // itself.
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)
                // One bit per slot of the last-seen list, set where a signature is held, so the
                // server can tell which of its messages this client acknowledges.
                val bitSet = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()
                // The pending count is read before the loop and before the reset after it, so the
                // offset sent with this message covers every signature received since the last
                // acknowledgement.
                val offset = lastSeenMessagesList.pending
                // Running 32-bit hash over every held signature. It starts at 1, so an empty list
                // still yields a defined value.
                var checksum = 1L
                // Slots are visited in index order. The bit set, the signature list and the order
                // in which signatures are fed into each signature below all follow it.
                lastSeenMessagesList.forEachIndexed { idx, msg ->
                    if (msg != null) {
                        bitSet.set(idx, true)
                        signatures.add(msg.signature)
                        // Marks the entry as acknowledged by this message.
                        msg.pending = false
                        // Each signature is hashed the way a Java array hash is: starting at 1,
                        // every signed byte is folded in as 31 * acc + byte, keeping only the low
                        // 32 bits.
                        val sigHash = msg.signature.fold(1L) { acc, byte -> (31 * acc + byte) and 0xFFFFFFFF }
                        // The per-signature hashes are combined with the same 31-multiplier step
                        // and masked to 32 bits again.
                        checksum = (31 * checksum + sigHash) and 0xFFFFFFFF
                    } else {
                        bitSet.set(idx, false)
                    }
                }
                // Only the low byte is sent, and a zero is replaced by 1, so the value is always
                // from 1 to 255. For a combined hash of 0x1200 the low byte is 0, so 1 is sent.
                checksum = checksum and 0xFF
                checksum = if (checksum == 0L) 1L else checksum;
                // The pending count was already captured in offset, so it restarts from zero for
                // the next message.
                lastSeenMessagesList.pending = 0

                // Read once, so the checks below and the signing all see the same values.
                val uuid = mc_client.uuid
                val chatUUID = chatSessionUUID
                val privateKey = mc_client.privateKey

                if (message.startsWith('/')) {
                    // The leading slash is dropped both for parsing and for the packet.
                    val commandStr = message.substring(1)
                    val commandSignatures = if (uuid != null && chatUUID != null
                            && privateKey != null) {

                        // Parses with this handler as the command source. The non-null assertion
                        // relies on the check at the top of the method.
                        val parsed = commandNodes!!.parse(StringReader(commandStr), this)
                        val string = parsed.reader.string
                        val context = parsed.context
                        val signableArguments = collectArguments(string, context)

                        // Follows the child contexts produced by redirects and stops when a child
                        // starts again at the root node or the chain ends, so arguments after a
                        // redirect are collected too.
                        var curr = context.child
                        while (curr != null && curr.rootNode != context.rootNode) {
                            signableArguments.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Every signable argument gets its own signature over the same salt,
                        // timestamp and last-seen list, and each one consumes the next chat
                        // session index.
                        signableArguments.map { arg ->
                            val signature =  Signature.getInstance("SHA256withRSA")
                            signature.initSign(mc_client.privateKey)
                            // The signed data is laid out as: the integer 1, the player UUID
                            // halves, the session UUID halves, the session index, the salt, the
                            // timestamp in whole seconds, the body as a 4-byte length followed by
                            // its UTF-8 bytes, then the count of last-seen signatures followed by
                            // each one. updateAndValidateSession rebuilds the same layout to
                            // verify.
                            signature.update(Ints.toByteArray(1))
                            signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            // Post-increment: the current index is signed and the counter moves
                            // on, so a command with two signable arguments uses two consecutive
                            // indices.
                            signature.update(Ints.toByteArray(chatSessionIndex++)) //index
                            signature.update(Longs.toByteArray(salt))
                            // Whole seconds here, while the packet carries the same instant in
                            // milliseconds.
                            signature.update(Longs.toByteArray(ts.epochSecond))
                            // For a command the body is only the argument's text, not the whole
                            // command line.
                            arg.second.encodeToByteArray().also {
                                signature.update(Ints.toByteArray(it.size))
                                signature.update(it)
                            }
                            signature.update(Ints.toByteArray(signatures.size))
                            signatures.forEach { signature.update(it) }

                            val signed = signature.sign()

                            // Pairs the argument name with its signed bytes, in the form the
                            // signed command packet carries.
                            ArgumentSignature(arg.first, signed)
                        }
                    } else emptyList()


                    // The signed packet is used only when all three values exist. Its signature
                    // list is empty if the command has no signable arguments.
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        // Offset, bit set and checksum travel with the command so the server can
                        // match the acknowledgement; here the checksum is narrowed to a byte.
                        send(
                            ServerboundChatCommandSignedPacket(
                                commandStr,
                                ts.toEpochMilli(),
                                salt,
                                commandSignatures,
                                offset,
                                bitSet,
                                checksum.toInt().toByte()
                            )
                        )
                    } else {
                        // Without a session the command goes out as plain text, carrying none of
                        // the acknowledgement data computed above.
                        send(
                            ServerboundChatCommandPacket(commandStr)
                        )
                    }
                } else {
                    val signed = if (uuid != null && chatUUID != null
                        && privateKey != null
                    ) {
                            // Same layout as the command signatures, with the whole chat message
                            // as the body.
                            val signature =  Signature.getInstance("SHA256withRSA")
                            signature.initSign(mc_client.privateKey)
                            signature.update(Ints.toByteArray(1))
                            signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            signature.update(Ints.toByteArray(chatSessionIndex++)) //index
                            signature.update(Longs.toByteArray(salt))
                            signature.update(Longs.toByteArray(ts.epochSecond))
                            message.encodeToByteArray().also {
                                signature.update(Ints.toByteArray(it.size))
                                signature.update(it)
                            };
                            signature.update(Ints.toByteArray(signatures.size))
                            signatures.forEach { signature.update(it) }

                            // The signature bytes become the value of the if-expression; null
                            // means the chat packet goes out unsigned.
                            signature.sign()
                    } else null

                    // Sent in both cases, with the checksum passed as an int here.
                    send(
                        ServerboundChatPacket(
                            message,
                            ts.toEpochMilli(),
                            salt,
                            signed,
                            offset,
                            bitSet,
                            checksum.toInt()
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds the client's view of an item. The item table entry for the id supplies the first two
     * fields, the display name and lore come from the data component patch, and the original id
     * and count are kept for later click packets.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]
        val dataComponentsPatch = item.dataComponentsPatch
        // A custom name takes precedence over the item name component, and the name is null if
        // neither is present. The chosen component is serialized to a string.
        val name = (dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME)
            ?: item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME))
            ?.let { DefaultComponentSerializer.get().serialize(it) }

        // Each lore line is serialized on its own; lore is null when the item has no patch or no
        // lore component.
        return WrappedItemStack(
            res.first,
            res.second,
            name,
            item.dataComponentsPatch?.get(DataComponentTypes.LORE)?.map { DefaultComponentSerializer.get().serialize(it) }?.toTypedArray(),
            item.amount,
            item.id
        )
    }

    override fun respawn() {
        // Asks the server to respawn the player.
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        // The channel string must be a valid namespaced key, because Key.key parses it.
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * Confirms a teleport only when the server supplied an id. It always follows with a position
     * and rotation packet that reports the player as not on the ground and not colliding.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendClientTickEnd() {
        // Marks the end of a client tick and carries no data.
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        // Tells the server the client has finished loading, with no data.
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    /**
     * Sequence counter shared by item-use and player-action packets. Each packet takes the current
     * value and then increments it.
     */
    var sequence = 0
    /**
     * Always uses the main hand with zero rotation; the item argument does not affect the packet.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0f ,0f))
    }

    /**
     * Chooses between dropping one item and dropping the whole stack. The coordinates passed in
     * are not used: the packet carries the origin and the downward direction.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ServerboundPlayerActionPacket(
            if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Vector3i.from(0, 0, 0),
            Direction.DOWN,
            sequence++
        ))
    }

    override fun setItemInHand(slot: Int) {
        // Selects the hotbar slot held in the main hand.
        send(ServerboundSetCarriedItemPacket(slot))
    }

    /**
     * Does nothing for this version; no packet is sent.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        // Closes the given container on the server side.
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * State id of the open container. It is copied from the latest content or slot packet and
     * echoed in every click.
     */
    var stateId = 0

    /**
     * Sends the item believed to be in the slot as a hashed stack holding only the id and count,
     * with no changed-slot map. The flag chooses a left or right click.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM, if(leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK, HashedStack(item.originalId, item.amount, mapOf(), setOf()), mapOf()))
    }

    /**
     * No packet is sent for preview requests in this version.
     */
    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * Drops from a container slot, either one item or the whole stack, with no carried item and no
     * changed slots.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM, if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK, null, mapOf()))
    }

    /**
     * Announces the chat session: its id, the key expiry in epoch milliseconds, the public key and
     * the key signature decoded from Base64. Because of the assertions, this throws unless the
     * session id, public key and certificates are already set.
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
     * Applies a dimension from the registry by key. It updates minY, the section count and the
     * ultra-warm flag, and returns the registry index, or -1 when the key is unknown. An unknown
     * key leaves minY and sectionCount as they were but still sets ultra-warm to false.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId]
        if (dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            val height = dimension.height
            // Number of 16-block sections between the lowest and highest block. With min_y -64 and
            // height 384: (319 shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24. The arithmetic shift
            // rounds negative values down.
            sectionCount = ((minY + height - 1) shr 4) + 1 - (minY shr 4)
            // Stored chunks read minY on every lookup, so the client is told when it changes.
            if (oldMinY != minY) mc_client.onChunkDataChanged()
        }
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Builds a style from an NBT tag, reading only the color and italic keys; a null tag gives an
     * empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()
        if (styleTag != null) {
            if (styleTag.containsKey("color")) {
                // The color must be one of the named colors; any other name looks up to null.
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }

            // Italic can only be switched on. A false or missing value leaves it unset rather than
            // explicitly off.
            if (styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
            }
        }

        return builder.build()
    }

    /**
     * Converts a chat type carried inline in a packet into the same decoration form as registry
     * chat types, so both kinds are rendered the same way.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        // Parameters other than the three listed are matched by enum name, which throws if the
        // decoration enum has no such constant.
        return TextDecoration(translationKey, nbtMapToStyle(style), parameters.map { when (it) {
            ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
            ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
            ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
            else -> TextDecoration.Parameter.valueOf(it.name)
        } } .toSet())
    }

    /**
     * Chat type decorations, keyed by their index in the chat_type registry.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Set on every dimension change and passed along in the login and respawn wrappers.
     */
    private var currentUltraWarm = false
    /**
     * Dimension data keyed by registry key, filled from the dimension_type registry.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Reverse lookup from registry index to key, because login and respawn packets name the
     * dimension by index.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()

    /**
     * Chat session state for each player who sent a session, keyed by profile id; used to verify
     * that player's signed messages.
     */
    private val players = HashMap<UUID, PlayerInfo>()
    /**
     * Maps one incoming packet to a wrapper for the client. It returns null when the packet only
     * updates state here or is not handled. Some branches also send replies, such as chat
     * acknowledgements and chunk batch rates.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundLoginFinishedPacket -> WrappedClientboundGameProfilePacket(packet.profile.id)

            is ClientboundRegistryDataPacket -> {
                // Registry entries are numbered by their position in the packet, and later packets
                // refer to a chat type by that position.
                if (packet.registry.value() == "chat_type") {
                    for ((idx, tag) in packet.entries.withIndex()) {
                        // Entries with no data or no chat compound are skipped but still use up
                        // their index, so the entries after them keep the right ids.
                        val chat = tag.data?.getCompound("chat") ?: continue

                        val translationKey = chat.getString("translation_key")
                        val styleTag = chat.getCompound("style")
                        val style = nbtMapToStyle(styleTag)

                        val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                        for (parameter in chat.getList("parameters", NbtType.STRING)) {
                            // Parameter names are upper-cased to match the enum constants, so
                            // "sender" becomes SENDER; an unknown name throws.
                            parameters.add(TextDecoration.Parameter.valueOf(parameter.uppercase()))
                        }

                        chatTypes.put(idx, TextDecoration(translationKey, style, parameters))
                    }
                }

                if (packet.registry.value() == "dimension_type") {
                    for ((idx, tag) in packet.entries.withIndex()) {
                        dimensions[tag.id] = MinecraftDimension(0, 255, 0)
                        // Missing values fall back to a minimum y of 0 and a height of 256.
                        val min_y = tag.data?.getInt("min_y") ?: 0
                        val height = tag.data?.getInt("height", 256) ?: 256
                        // When the tag has no ultrawarm key, only the_nether counts as ultra-warm,
                        // whatever the namespace.
                        val isNether = tag.id.toString().substringAfter(':') == "the_nether"
                        // Replaces the entry stored a few lines above with the full one.
                        dimensions[tag.id] = MinecraftDimension(idx, height, min_y, tag.data?.getBoolean("ultrawarm", isNether) ?: isNether)
                        dimensionIdToName.put(idx, tag.id)
                    }
                }

                // Registry packets only update state and yield no wrapper.
                null
            }

            is ClientboundLoginPacket -> {
                // The join wrapper gets the spawn dimension's registry index and the ultra-warm
                // flag. Arguments are evaluated left to right, so the flag is read after
                // updateDimensionType has set it.
                WrappedServerJoinGamePacket(packet.entityId, updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)), currentUltraWarm)
            }
            is ClientboundDisguisedChatPacket -> {
                // Uses the registry decoration when the chat type is given as an id; otherwise
                // builds one from the inline chat type.
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id()) else with (packet.chatType.custom() as ChatType) { toTextDecoration(chat().translationKey(), chat().style(), chat().parameters()) }
                // Returns from getPacketWrapper directly with the chosen wrapper.
                return if (decoration != null) {
                    val component = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    // Arguments are added in a fixed order, target, then sender, then content, and
                    // only for parameters the decoration lists. For a decoration with SENDER and
                    // CONTENT, the translation gets the sender name first and then the message.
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

                    component.args(args)

                    WrappedServerChatPacket("PLAYER", component.build())
                } else {
                    // An unknown chat type id shows the message without decoration.
                    WrappedServerChatPacket("PLAYER", packet.message)
                }
            }
            is ClientboundDeleteChatPacket -> {
                synchronized(this) {
                    // Removes the deleted message's signature from the last-seen list, under the
                    // same lock used when sending. A delete that refers only to a cached id leaves
                    // the list unchanged.
                    packet.messageSignature?.messageSignature?.let { lastSeenMessagesList.remove(it) }
                }
                null
            }
            is ClientboundCommandsPacket -> {
                // Rebuilds the whole command tree from the flat node list, starting at the root
                // index. _sendMessage parses commands with this dispatcher, and no command is sent
                // before it exists.
                this.commandNodes = CommandDispatcher(
                    CommandResolver_v1_21_9(packet.nodes)
                        .resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // Only messages without an unsigned replacement are checked against the sender's
                // chain. The check does not change what is shown.
                if (packet.unsignedContent == null) {
                    updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp)
                }
                // Stores the message signature with its last-seen list, resolving entries given
                // only by id from the cache, so later references by id can be looked up.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)


                // Unsigned content from the server takes precedence over the signed plain text for
                // display.
                val message = packet.unsignedContent ?: Component.text(packet.content)

                packet.messageSignature?.run {
                    // Empty signatures are not added to the last-seen list.
                    if (size > 0) {
                        synchronized(this@PacketHandler_v1_21_9) {
                            // Added as pending, which raises the count of messages not yet
                            // acknowledged.
                            lastSeenMessagesList.add(packet.messageSignature, true)
                            // Once more than 64 messages are unacknowledged, an explicit
                            // acknowledgement with that count is sent. The count is then reset, so
                            // the next outgoing chat starts from zero.
                            if (lastSeenMessagesList.pending > 64) {
                                send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                                lastSeenMessagesList.pending = 0
                            }
                        }
                    }
                }

                // Same decoration lookup and argument order as disguised chat, except that the
                // content argument is the display message chosen above.
                val decoration = if (packet.chatType.isId) chatTypes.get(packet.chatType.id()) else with (packet.chatType.custom() as ChatType) { toTextDecoration(chat().translationKey(), chat().style(), chat().parameters()) }
                return if (decoration != null) {
                    val component = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())

                    val parameters = decoration.parameters()
                    val args = ArrayList<Component>(3)

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                        args.add(packet.targetName)
                    }
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                        args.add(packet.name)
                    }
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        args.add(message)
                    }

                    component.args(args)

                    WrappedServerChatPacket("PLAYER", component.build())
                } else {
                    WrappedServerChatPacket("PLAYER", message)
                }
            }
            is ClientboundSystemChatPacket -> {
                // Overlay messages are reported as notifications and all others as plain system
                // text.
                WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                // Start and length give the span of the input that the suggestions replace.
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // A player who initializes chat gets a fresh record with index 0 and an intact
                // chain, replacing any earlier record. Entries without a session id are ignored.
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
                    packet.entries.map { playerEntry ->
                        Entry(
                            playerEntry.profile?.id,
                            playerEntry.profile?.name,
                            playerEntry.displayName,
                            playerEntry.profile?.run { getProperty("textures") }?.run {
                                // The textures property holds Base64-encoded JSON, and the skin
                                // URL is read from textures.SKIN.url. Any decoding or JSON error,
                                // including a missing key, yields null instead of failing the
                                // packet.
                                value?.run {
                                    try {
                                        JSONObject(String(Base64.decode(this, 0), Charsets.UTF_8))
                                            .getJSONObject("textures")
                                            .getJSONObject("SKIN")
                                            .getString("url")
                                    } catch (ex: Exception) {
                                        null
                                    }
                                }
                            },
                            playerEntry.publicKey
                        )
                    }
                )
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removed players lose their chat session record, so their later messages are not
                // verified.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                // Code 2 marks a removal; each entry carries only the profile id.
                WrappedServerPlayerListEntryPacket(
                    2,
                    packet.profileIds.map {
                        Entry(it, null, null)
                    }
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // yRot becomes the yaw and xRot the pitch; the teleport id is passed on for the
                // confirmation.
                WrappedServerPlayerPositionRotationPacket(
                    packet.position.x,
                    packet.position.y,
                    packet.position.z,
                    packet.yRot,
                    packet.xRot,
                    packet.relatives.map {
                        // Relative flags are matched by enum name, so every library flag needs a
                        // wrapper constant of the same name or valueOf throws.
                        WrappedPositionElement.valueOf(it.name)
                    },
                    packet.id,
                    Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
                )
            }
            is ClientboundPlayerRotationPacket -> {
                WrappedServerPlayerRotationPacket(packet.yRot, packet.xRot, packet.isRelativeY, packet.isRelativeX)
            }
            is ClientboundHelloPacket -> WrappedEncryptionRequestPacket()
            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                // Generic chest-like screens and the 3 by 3 screen count as inventories; every
                // other screen type is marked unused.
                WrappedServerOpenWindowPacket(packet.containerId,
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
                DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ClientboundContainerSetContentPacket -> {
                // Stored before the wrapper is built, so later clicks carry the id of this content
                // update.
                stateId = packet.stateId
                // Empty slots stay null in the list.
                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map { if (it != null) createWrappedItemStack(it) else null })
            }
            is ClientboundContainerSetSlotPacket -> {
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.run { createWrappedItemStack(this) })
            }
            is ClientboundSetHeldSlotPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // As at login, the dimension is applied first, so the ultra-warm argument is
                // current.
                WrappedServerRespawnPacket(updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)), currentUltraWarm)
            }
            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ClientboundResourcePackPushPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                WrappedServerMultiBlockChangePacket(packet.entries.map {
                    // The block is passed as its raw state id, resolved later through the block
                    // table.
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                })
            }
            is ClientboundBlockUpdatePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Sections are read one after another from the chunk data buffer. How many are
                // read comes from the current dimension, so decoding depends on the last login or
                // respawn having set sectionCount.
                val dataIn = Unpooled.wrappedBuffer(packet.chunkData)

                val chunks = Array(sectionCount) {
                    // The block state count passed here is the size of this version's block table.
                    MinecraftTypes.readChunkSection(
                        dataIn,
                        blockIdMap.size,
                        biomes
                    )
                }

                // The chunk wrapper is an inner class, so it reads minY and the block table from
                // this handler on every lookup.
                WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // No wrapper is produced when the map packet has no pixel data.
                packet.data?.run {
                    WrappedMapDataPacket(packet.mapId, columns, rows, x, y, data)
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ClientboundRemoveMobEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ClientboundUpdateAttributesPacket -> {
                // Attribute types are passed as identifier strings and modifier operations as
                // their ordinals.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                    WrappedAttribute(a.type.identifier.toString(), a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
                })
            }
            is ClientboundExplodePacket -> {
                // No wrapper is produced when the explosion carries no knockback for the player.
                packet.playerKnockback?.run { WrappedExplosionKnockbackPacket(x, y, z) }
            }
            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.movement.x, packet.movement.y, packet.movement.z))
            }
            is ClientboundPingPacket -> {
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundEntityPositionSyncPacket -> {
                // Because of the assertions, a packet without a position or movement throws here.
                WrappedSyncEntityPosition(packet.id, packet.position!!, packet.deltaMovement!!, packet.yRot, packet.xRot, packet.isOnGround)
            }
            is ClientboundTickingStatePacket -> {
                // The frozen flag and the tick rate are passed on unchanged.
                WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            }
            is ClientboundChunkBatchStartPacket -> {
                // Starts timing the batch; the matching finished packet measures against this
                // time.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }
            is ClientboundChunkBatchFinishedPacket -> {
                // Time since the batch started, at least 1 ms, so the division below is never by
                // zero.
                val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)
                // Chunks received per 50 ms, the length of one game tick: 10 chunks in 100 ms
                // gives 5.
                val desiredChunksPerTick = (packet.batchSize * 50f) / timeElapsedMs

                // Reports the measured rate back to the server when the batch ends.
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
                null
            }

            else -> null
        }
    }

    /**
     * Tracks the sender's message chain and verifies the signature. It returns whether the chain
     * is still intact, and false for a sender with no stored session.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val player = players[sender]
        if (player != null && player.hasChainIntegrity) {
            // A new signature is accepted when the sender has none stored yet, when it repeats the
            // stored one, or when the index is strictly higher than the last. Anything else marks
            // the chain broken. Only an INITIALIZE_CHAT player info entry resets it.
            if (player.lastSignature == null || Arrays.equals(player.lastSignature, messageSignature) || index > player.sessionIndex) {
                player.lastSignature = messageSignature
                player.sessionIndex = index
            } else {
                player.hasChainIntegrity = false
            }
        }

        // Verification runs only while the chain is intact, so a broken chain stays broken until
        // the player initializes chat again.
        if (player != null && player.hasChainIntegrity) {
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(player.publicKey)
            // Rebuilds the signed data in the same layout as outgoing messages, but with the
            // sender's session id and the index from the packet.
            signature.update(Ints.toByteArray(1))
            signature.update(Longs.toByteArray(sender.mostSignificantBits))
            signature.update(Longs.toByteArray(sender.leastSignificantBits))
            signature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            signature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
            signature.update(Ints.toByteArray(index))
            signature.update(Longs.toByteArray(salt))
            signature.update(Longs.toByteArray(timeStamp / 1000)) // milliseconds to seconds
            content.encodeToByteArray().also {
                signature.update(Ints.toByteArray(it.size))
                signature.update(it)
            };
            // The count written is the length of the list the server sent.
            signature.update(Ints.toByteArray(lastSeenMessages.size))
            // An entry the server gives by index is taken from the signature cache.
            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { signature.update(it) }
            }

            // A missing signature or a failed check marks the chain as broken.
            player.hasChainIntegrity = messageSignature != null && signature.verify(messageSignature)
        }

        return player?.hasChainIntegrity ?: false
    }


    /**
     * Block table indexed by block state id, used to decode chunk sections and to look blocks up.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_9"))
    /**
     * Item table indexed by item id; each entry supplies the first two fields of a wrapped item
     * stack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_9"))

    /**
     * Set when a command tree arrives and null until then.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Number of sections per chunk in the current dimension, derived in updateDimensionType.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension.
     */
    var minY = 0
    /**
     * Time the current chunk batch started, in epoch milliseconds.
     */
    private var chunkBatchStartTime = 0L

    /**
     * A chunk column whose sections are stored from the bottom up. The y values it receives are
     * world coordinates, shifted by the handler's current minY.
     */
    inner class ChunkWrapper_v1_19(
        override val x: Int,
        override val z: Int,
        val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {

        /**
         * Read from the handler on each access, so it follows the current dimension rather than
         * the one the chunk was decoded in.
         */
        override val chunkMinY: Int
            get() = minY
        /**
         * Highest block y the sections cover: with minY -64 and 24 sections, -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // The section index is (y - minY) floor-divided by 16, and the row within the section
            // is the remainder; y = -60 with minY -64 gives section 0, row 4. A y outside the
            // sections, or a state id outside the block table, returns null.
            return blockIdMap.getOrNull(
                chunks.getOrNull(Math.floorDiv(y - minY, 16))?.getBlock(x, (y - minY) % 16, z) ?: return null
            )
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // Converts y to a count from the bottom of the column before both the base class and
            // the section receive it; the section then gets the remainder modulo 16.
            val y = y - minY
            super.setBlock(x, y, z, id)
            chunks.getOrNull((y).div(16))?.setBlock(x, (y) % 16, z, id)
        }
    }
}
