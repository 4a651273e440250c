/*
 * Translates between the client's version-neutral packet model and the 1.21.5 protocol. Outgoing
 * calls inherited from BasePacketHandler build serverbound packets and pass them to send. Incoming
 * packets go through getPacketWrapper, which either returns a wrapper for the rest of the client
 * or returns null after updating state held here. Outgoing chat signing and incoming chat
 * verification use the same field layout, and every access to the shared last-seen list happens
 * inside synchronized(this). Registry data has to arrive before login and respawn, because
 * dimension and chat-type lookups depend on it, and the chosen dimension then decides how many
 * sections each chunk decode reads.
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
import org.geysermc.mcprotocollib.v1_21_5.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v1_21_5.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Handler for protocol 1.21.5. It keeps per-connection state in its fields: the command tree,
 * dimension geometry, chat types, the container state id, the action sequence counter, and the
 * signing state of other players. The block, collision and item tables are read from the bundled
 * resources once, when the object is constructed.
 */
class PacketHandler_v1_21_5(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_21_5"

    /**
     * Id for the next suggestion request. It starts at 1 and goes up by one with each request
     * sent, so responses can be told apart by id.
     */
    private var tabRequests: Int = 1
    /**
     * Maps a network block state id to a Block. ChunkWrapper_v1_19.getBlock checks ids against
     * this table's size, and an id outside it reads back as null.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_21_5"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_21_5"))
    private val items = ProtocolUtils.readItems(resources.open("items_v1_21_5"))

    /**
     * Returns the collision shapes loaded in the constructor, the same array on every call.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Only the view distance varies. Locale, chat visibility, skin parts, main hand, text
     * filtering, server listing and particle level are fixed here.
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
     * Reports the pack as accepted and then as loaded, in that order, without downloading
     * anything. If packet.id is null, the !! throws before either packet is sent.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(packet.id!!, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * Only the position is reported; rotation is left unchanged. Ground and horizontal collision
     * flags are passed through as given.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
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
            ServerboundMovePlayerPosRotPacket(onGround, horizontalCollision, x, y, z, yaw, pitch)
        )
    }

    /**
     * Suggestions are requested only for text starting with a slash; plain chat sends nothing. The
     * post-increment gives the first request id 1, the next 2, and so on.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Finds the raw text of every signable-message argument parsed in one command context. For
     * each node of the SignableMessageArgumentType_v1_21_5 type, it cuts the argument's range out
     * of the full input string, giving a pair of argument name and text. Nodes without a parsed
     * argument under their name are skipped, so the result may be empty. _sendMessage calls this
     * for the top context and for each child, then signs each pair separately.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()

        context.nodes.forEach {
            val node = it.node

            if (node is ArgumentCommandNode<*, *>) {
                if (node.type is SignableMessageArgumentType_v1_21_5) {
                    val signableArgument = context.arguments[node.name];

                    if (signableArgument != null) {
                        val signableArgumentString = signableArgument.range.get(string)
                        list.add(Pair(node.name, signableArgumentString));
                    }
                }
            }
        }

        return list;
    }

    /**
     * Signatures of chat messages seen recently, with a capacity of 20. Incoming chat adds to it,
     * deletion packets remove from it, and each outgoing message reads it and clears its pending
     * count. All of this happens under synchronized(this).
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    private val signatureCache = SignatureCache()
    /**
     * Sequence number for block and item actions. useItem and dropItemInHand share it and each
     * takes the next value.
     */
    var sequence = 0
    /**
     * Dispatcher built from the latest commands packet. It stays null until that packet arrives,
     * and commands are needed to find which arguments to sign.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    /**
     * Signs and sends a chat message or a slash command. The whole body holds the handler lock, so
     * the last-seen snapshot, the offset reset and the session index increments cannot interleave
     * with incoming chat updates on another thread.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Commands are only sent once the server's command tree is known.
            if(!message.startsWith('/') || commandNodes != null) {
                // One timestamp and one salt are shared by every signature this call makes, so
                // each command argument signature and the packet carry the same values.
                val timestamp = Instant.now()
                val salt = Random.nextLong(Long.Companion.MIN_VALUE, Long.Companion.MAX_VALUE);

                // One bit per slot of the last-seen list, sized to the same 20 passed to the
                // list's constructor. A set bit means that slot's signature is included in the
                // signed data.
                val bitset = BitSet(20);
                val signatures = ObjectArrayList<ByteArray?>();

                // The count of messages received since the last acknowledgement. It is read here,
                // before pending is reset to 0 below, and sent as the packet's offset.
                val offset = lastSeenMessagesList.pending;

                // Rolling hash of the included signatures, built in the same order as the
                // signatures list. Example: one signature with bytes 1 and 2 gives a sigHash of
                // 31*1+1 = 32, then 31*32+2 = 994. The checksum is then 31*1+994 = 1025, and 1025
                // and 0xff leaves 1.
                var checksum: Long = 1;

                // Walks the slots in index order, so the bitset, the signatures list and the
                // checksum all follow that order. Including a message also clears its pending
                // flag.
                lastSeenMessagesList.forEachIndexed { index, msg ->
                    if(msg != null) {
                        bitset.set(index, true)
                        signatures.add(msg.signature)
                        msg.pending = false;

                        var sigHash: Long = 1;

                        for(b in msg.signature) {
                            // The infix `and` binds more loosely than the arithmetic, so the sum
                            // is masked to 32 bits at each step. Signed bytes are widened with
                            // their sign before the mask.
                            sigHash = 31 * sigHash + b.toLong() and 0xffffffff
                        }

                        checksum = 31 * checksum + sigHash and 0xffffffff
                    }else {
                        bitset.set(index, false);
                    }
                }

                // Only the low byte is sent. A result of 0 is turned into 1, so the checksum sent
                // is always between 1 and 255.
                checksum = checksum and 0xffL
                checksum = if (checksum == 0L) 1L else checksum

                lastSeenMessagesList.pending = 0

                // Signing needs the player UUID, the chat session UUID and the private key. If any
                // of them is null, the message goes out unsigned.
                val uuid = mc_client.uuid;
                val chatUUID = chatSessionUUID;
                val privateKey = mc_client.privateKey;

                if(message.startsWith('/')) {
                    val commandStr = message.substring(1)
                    var commandSignatures = listOf<ArgumentSignature>()

                    if(uuid != null && chatUUID != null && privateKey != null) {
                        // Parses against the server's command tree, with this handler as the
                        // source. Only the parse result is used, and nothing is executed locally.
                        val parseResults = commandNodes!!.parse(StringReader(commandStr), this);
                        val string = parseResults.reader.string;
                        val context = parseResults.context;
                        val commands = collectArguments(string, context);

                        // Redirected or forked parts of the command are in child contexts, and
                        // their arguments are signed as well. The walk ends at the chain's end or
                        // at the first child whose root node matches the top-level context's root.
                        var curr: CommandContextBuilder<BasePacketHandler>? =context.child;
                        while (curr != null && curr.rootNode != context.rootNode) {
                            commands.addAll(collectArguments(string, curr));
                            curr = curr.child;
                        }

                        // Each argument gets its own signature, and each takes a fresh
                        // chatSessionIndex. A command with two signable arguments therefore moves
                        // the index up by two.
                        commandSignatures = commands.map { argument ->
                            val privateSignature = Signature.getInstance("SHA256withRSA")
                            privateSignature.initSign(mc_client.privateKey)
                            // Signed data, in order: version 1, player UUID, session UUID, session
                            // index, salt, timestamp in seconds, length-prefixed UTF-8 text, count
                            // of last-seen signatures, then each signature.
                            // updateAndValidateSession checks incoming messages against the same
                            // layout.
                            privateSignature.update(Ints.toByteArray(1));
                            privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits));
                            privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits));
                            privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits));
                            privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits));
                            privateSignature.update(Ints.toByteArray(chatSessionIndex++));
                            privateSignature.update(Longs.toByteArray(salt))
                            privateSignature.update(Longs.toByteArray(timestamp.epochSecond))

                            val strBytes = argument.second.toByteArray(StandardCharsets.UTF_8);
                            privateSignature.update(Ints.toByteArray(strBytes.size))
                            privateSignature.update(strBytes)
                            privateSignature.update(Ints.toByteArray(signatures.size))

                            for(sig in signatures) {
                                privateSignature.update(sig)
                            }

                            val signature = privateSignature.sign();

                            ArgumentSignature(argument.first, signature)
                        }
                    }

                    if(uuid != null && chatUUID != null && privateKey != null) {
                        // The checksum is already within 1..255, but toByte makes it signed, so
                        // 200 is sent as -56. The packet carries the timestamp in milliseconds,
                        // while the signed data used seconds.
                        send(ServerboundChatCommandSignedPacket(commandStr, timestamp.toEpochMilli(), salt, commandSignatures, offset, bitset, checksum.toByte()))
                    }else {
                        // Without keys, the command goes out with no signatures, offset, bitset or
                        // checksum.
                        send(ServerboundChatCommandPacket(commandStr))
                    }
                }else {
                    // Stays null when keys are missing. The chat packet is sent in both cases, and
                    // only the signature field differs.
                    var signature: ByteArray? = null;

                    if(uuid != null && chatUUID != null && privateKey != null) {
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
                        privateSignature.update(Ints.toByteArray(1));
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits));
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits));
                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits));
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits));
                        // Post-increment: this message is signed with the current index, and the
                        // next message or argument gets one more.
                        privateSignature.update(Ints.toByteArray(chatSessionIndex++));
                        privateSignature.update(Longs.toByteArray(salt))
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))

                        val strBytes = message.toByteArray(StandardCharsets.UTF_8);
                        privateSignature.update(Ints.toByteArray(strBytes.size))
                        privateSignature.update(strBytes)
                        privateSignature.update(Ints.toByteArray(signatures.size))

                        for(sig in signatures) {
                            privateSignature.update(sig)
                        }

                        signature = privateSignature.sign();
                    }

                    // Plain chat sends the checksum as an Int, while the command path above
                    // narrows it to a byte.
                    send(ServerboundChatPacket(message, timestamp.toEpochMilli(), salt, signature, offset, bitset, checksum.toInt()))
                }
            }
        }
    }

    /**
     * State id from the most recent container content or slot packet. windowClick and
     * windowDropItem send it back so the server can match the click to the inventory state the
     * client last saw.
     */
    var stateId: Int = 0
    /**
     * Converts a protocol item into the client's item model. The legacy id and data come from the
     * items table, indexed by the network item id.
     */
    private fun createWrappedItemStack(item: ItemStack) : WrappedItemStack {
        val res = items[item.id]
        val legacyId = res.first
        val legacyData = res.second

        // A custom name takes precedence over the item name. With no component patch, both lookups
        // give null, and so the name is null too.
        var component = item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME);

        if(component == null) {
            component = item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME);
        }

        val name = component?.let { DefaultComponentSerializer.get().serialize(it) };

        // Each lore line is turned into a string with the same serializer as the name. The lore
        // array is null when the patch or the lore component is missing.
        val components = item.dataComponentsPatch?.get(DataComponentTypes.LORE) as List<Component>?;

        val lore = components?.map { it: Component ->
            DefaultComponentSerializer.get().serialize(it);
        }?.toTypedArray()

        // The network id is kept alongside the legacy values, because windowClick sends it back in
        // the hashed stack.
        return WrappedItemStack(legacyId, legacyData, name, lore, item.amount, item.id);
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    /**
     * The channel string has to be a valid key for Key.key; otherwise that call rejects it before
     * anything is sent.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * Confirms the teleport only when the server gave an id. The position and rotation packet is
     * always sent afterwards, with the ground and collision flags set to false.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand, with zero rotation. Each use takes the next value of
        // sequence.
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0.0f, 0.0f))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Drop actions send the origin as the position and DOWN as the face. singleDrop picks
        // dropping one item rather than the whole stack.
        send(ServerboundPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Vector3i.from(0, 0, 0), Direction.DOWN, sequence++))
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // No-op for this protocol version.
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Sends a plain left or right click on the slot. The carried item is described by its network
     * id and count, with empty component maps, and no changed slots are listed.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        val action = if(leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK;

        send(ServerboundContainerClickPacket(windowId, this@PacketHandler_v1_21_5.stateId, slot, ContainerActionType.CLICK_ITEM,
            action,
            HashedStack(item.originalId, item.amount, mapOf(), setOf()), mapOf()
        ))
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * singleDrop picks dropping one item rather than the whole stack. No carried item is sent.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(windowId, this@PacketHandler_v1_21_5.stateId, slot, ContainerActionType.DROP_ITEM,
            if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null, mapOf()
        ));
    }

    /**
     * Announces this client's chat session key to the server. The session UUID, certificates and
     * public key must all be set; otherwise one of the !! operators throws before sending. The key
     * signature is Base64-decoded with flags 0.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(this.chatSessionUUID!!, mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(), mc_client.publicKey!!,
            Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)));
    }

    /**
     * Number of 16-block sections in a chunk column of the current dimension. Chunk decoding reads
     * exactly this many sections.
     */
    var sectionCount = 0
    /**
     * Lowest block y of the current dimension. Chunk wrappers read it on every call, so a
     * dimension change also shifts wrappers that already exist.
     */
    var minY = 0

    /**
     * When the current chunk batch started, in milliseconds since the epoch. It is 0 until the
     * first batch start packet arrives.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Chat decorations, keyed by their position in the chat_type registry. Packets that refer to a
     * chat type by id are looked up here.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>();

    private var currentUltraWarm = false;

    /**
     * Switches the current dimension's geometry and ultraWarm flag, then returns the dimension's
     * registry index. For an unknown key, minY and sectionCount keep their old values, ultraWarm
     * becomes false, and the result is -1.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val dimension = dimensions[dimensionId];
        if (dimension != null) {
            val oldMinY = minY;
            minY = dimension.min_y;

            // Counts the sections from the lowest one to the one holding the top block. Example:
            // minY -64 and height 384 give 1 + (319 shr 4) - (-64 shr 4) = 1 + 19 + 4 = 24. minY 0
            // and height 256 give 16.
            sectionCount = 1 + ((dimension.height + minY - 1) shr 4) - (minY shr 4)
            // Chunk data is reported as changed only when minY moves, because stored chunks are
            // read relative to minY.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged();
            }
        }

        currentUltraWarm = dimension?.ultraWarm ?: false;

        return dimension?.id ?: -1;
    }

    /**
     * Builds an Adventure style from a chat type's NBT style tag, reading only color and italic. A
     * null tag gives an empty style. A color name that NamedTextColor does not know gives a null
     * color.
     */
    fun nbtMapToStyle(styleTag: NbtMap?) : Style {
        var builder = Style.style();

        if(styleTag != null) {
            if(styleTag.containsKey("color")) {
                builder = builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")));
            }

            if(styleTag.containsKey("italic") && styleTag.getBoolean("italic")) {
                builder = builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC);
            }
        }

        return builder.build();
    }

    /**
     * Builds a decoration from an inline chat type. The three known parameters are mapped
     * directly, and any other is looked up by name, which throws if the name does not exist.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
        return TextDecoration(translationKey, nbtMapToStyle(style),
            parameters.map {
                when (it) {
                    ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET;
                    ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER;
                    ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT;

                    else -> TextDecoration.Parameter.valueOf(it.name);
                }
            }.toSet()
        )
    }

    /**
     * Chunk column backed by decoded sections, with section 0 at minY. Since it is an inner class,
     * minY is read from the handler at call time rather than copied in. Example: minY -64 with 24
     * sections gives chunkMaxY = -64 + 384 - 1 = 319.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        /**
         * Turns y into an offset from minY. y shr 4 picks the section and y and 0xF the row inside
         * it. Example: y 5 with minY -64 gives an offset of 69, so section 4, row 5. A y outside
         * the sections, or a state id outside blockIdMap, gives null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            var y = y
            y -= minY
            return chunks.getOrNull(y shr 4)?.getBlock(x, y and 0xF, z)?.takeIf{ it >= 0 && it < blockIdMap.size }?.let{ blockIdMap[it] }
        }

        /**
         * The offset y, not the world y, is passed to both the superclass and the section. A y
         * outside the sections changes no section.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y shr 4)?.setBlock(x, y and 0xF, z, id)
        }
    }

    /**
     * Dimension types by registry key. They are filled from registry data and read by
     * updateDimensionType.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>();
    /**
     * Maps a dimension's registry index to its key. Login and respawn packets name the dimension
     * by that index.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>();

    /**
     * Chat signing state of other players, keyed by profile UUID. Entries are added when a
     * player's chat session is initialized and removed when the player leaves the list.
     */
    private val players = HashMap<UUID, PlayerInfo>();

    /**
     * Turns one incoming packet into the client's wrapper type. Packets that only update state
     * here, such as registry data, command trees, chat deletion and chunk batches, return null, as
     * do packet types not listed.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ClientboundEntityPositionSyncPacket -> {
                WrappedSyncEntityPosition(packet.id, packet.position, packet.deltaMovement, packet.yRot, packet.xRot, packet.isOnGround);
            }
            is ClientboundLoginFinishedPacket -> {
                WrappedClientboundGameProfilePacket(packet.profile.id);
            }
            is ClientboundRegistryDataPacket -> {
                // A chat type's id is its position in this registry's entry list. An entry with no
                // data or no chat compound leaves a gap at that id, and messages using it are
                // shown without decoration.
                if(packet.registry.value() == "chat_type") {
                    for (iv in packet.entries.withIndex()) {
                        iv.value.data?.let { tag ->
                            tag.getCompound("chat")?.let {
                                val translationKey = it.getString("translation_key");
                                val styleTag = it.getCompound("style");

                                val style = nbtMapToStyle(styleTag);

                                val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java);

                                val parameters2 = it.getList("parameters", NbtType.STRING) as List<String>
                                for (i in parameters2) {
                                    // Parameter names are upper-cased to match the enum constants.
                                    // A name with no matching constant makes valueOf throw.
                                    val s = i.uppercase(Locale.ROOT);
                                    parameters.add(TextDecoration.Parameter.valueOf(s));
                                }

                                chatTypes.put(iv.index, TextDecoration(translationKey, style, parameters));
                            }
                        }
                    }
                }

                if (packet.registry.value() == "dimension_type") {
                    for (iv in packet.entries.withIndex()) {
                        dimensions.put(iv.value.id, MinecraftDimension(0, 255, 0));

                        val tag = iv.value.data
                        // Without data, the dimension gets min_y 0 and height 256. ultrawarm
                        // defaults to whether the key's path is the_nether.
                        val min_y = tag?.getInt("min_y") ?: 0;
                        val height = tag?.getInt("height", 256) ?: 256;

                        val isNether = iv.value.id.toString().substringAfter(':') == "the_nether";

                        dimensions.put(iv.value.id, MinecraftDimension(iv.index, height, min_y, tag?.getBoolean("ultrawarm", isNether) ?: isNether));
                        // The index is stored both ways, so later login and respawn packets can
                        // find the key from the index.
                        dimensionIdToName.put(iv.index, iv.value.id)
                    }
                }

                null
            }
            is ClientboundLoginPacket -> {
                // updateDimensionType has to run first: it sets currentUltraWarm, which is read on
                // the next line, and sectionCount, which chunk decoding uses.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension));
                WrappedServerJoinGamePacket(packet.entityId, index, currentUltraWarm);
            }
            is ClientboundDisguisedChatPacket -> {
                // A chat type comes either as a registry id, looked up in chatTypes, or inline, in
                // which case it is converted here. An id that is not registered gives null, and
                // the message is shown without decoration.
                val decoration = if (packet.chatType.isId) {
                    chatTypes.get(packet.chatType.id())
                } else {
                    toTextDecoration(
                        (packet.chatType.custom() as ChatType).chat.translationKey(),
                        (packet.chatType.custom() as ChatType).chat.style(),
                        (packet.chatType.custom() as ChatType).chat.parameters()
                    );
                }

                if (decoration != null) {
                    var withDecoration = Component.translatable().key(decoration.translationKey()).style(decoration.style())

                    val parameters = decoration.parameters();

                    // Arguments are always added as target, then sender, then content, and only
                    // for the parameters the decoration lists. The translation key is filled in
                    // that order.
                    val args = ArrayList<Component>(3);

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) args.add(packet.targetName);
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) args.add(packet.name);
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) args.add(packet.message);

                    withDecoration = withDecoration.args(args);

                    WrappedServerChatPacket("PLAYER", withDecoration.build());
                }else {
                    WrappedServerChatPacket("PLAYER", packet.message)
                }
            }
            is ClientboundDeleteChatPacket -> {
                // The deleted message is taken out of the last-seen list so it is neither
                // acknowledged nor included in later signatures. Deletions that give no full
                // signature change nothing.
                packet.messageSignature?.messageSignature?.let {
                    synchronized(this) {
                        lastSeenMessagesList.remove(it)
                    }
                }

                null;
            }
            is ClientboundCommandsPacket -> {
                // Replaces any earlier dispatcher with the tree resolved from the packet's nodes,
                // starting at the root index. From then on, _sendMessage can send commands.
                commandNodes = CommandDispatcher<BasePacketHandler>(CommandResolver_v1_21_5(packet.nodes).resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>);
                null;
            }
            is ClientboundPlayerChatPacket -> {
                // Because of the short circuit, chain state and verification are only touched for
                // messages without unsigned content.
                val verified = packet.unsignedContent == null && updateAndValidateSession(
                    packet.sender,
                    packet.content,
                    packet.messageSignature,
                    packet.index,
                    packet.lastSeenMessages,
                    packet.salt,
                    packet.timeStamp
                )
                // Runs after validation, which may look up earlier signatures by id in this cache.
                // Last-seen entries are resolved to full signatures before being pushed, together
                // with this message's signature.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Unsigned content, when present, is displayed in place of the plain text.
                val message = packet.unsignedContent ?: Component.text(packet.content);

                // Only messages with a non-empty signature go into the last-seen list. Once more
                // than 64 are pending, an acknowledgement with that count is sent, and the counter
                // goes back to 0.
                if (packet.messageSignature != null && packet.messageSignature!!.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!, true)

                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                val decoration = if (packet.chatType.isId) {
                    chatTypes.get(packet.chatType.id())
                } else {
                    toTextDecoration(
                        (packet.chatType.custom() as ChatType).chat.translationKey(),
                        (packet.chatType.custom() as ChatType).chat.style(),
                        (packet.chatType.custom() as ChatType).chat.parameters()
                    );
                }

                if (decoration != null) {
                    var withDecoration = Component.translatable().key(decoration.translationKey()).style(decoration.style())

                    val parameters = decoration.parameters();

                    val args = ArrayList<Component>(3);

                    if (parameters.contains(TextDecoration.Parameter.TARGET)) args.add(packet.targetName);
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) args.add(packet.name);
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) args.add(message);

                    withDecoration = withDecoration.args(args);

                    WrappedServerChatPacket("PLAYER", withDecoration.build());
                }else {
                    WrappedServerChatPacket("PLAYER", message);
                }
            }

            is ClientboundSystemChatPacket -> {
                // Overlay messages are passed on as NOTIFICATION and all others as OTHER.
                WrappedServerChatPacket((if(packet.isOverlay) "NOTIFICATION" else "OTHER"), packet.content)
            }

            is ClientboundCommandSuggestionsPacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length);
            }

            is ClientboundPlayerInfoUpdatePacket -> {
                // Only entries that start a chat session get signing state. A player without a
                // session id is not recorded, so their messages fail verification.
                if(packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if(it.sessionId != null)
                            players.put(it.profileId,PlayerInfo(it.publicKey, it.sessionId, 0, true));
                    }
                }

                // Only the add and display-name actions are passed on, as 0 and 1. Other actions
                // are left out of the list.
                WrappedServerPlayerListEntryPacket(packet.actions.mapNotNull {
                    when (it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }, packet.entries.map {
                    // The textures property is Base64-encoded JSON. The skin URL sits under
                    // textures.SKIN.url. Any decoding or lookup failure gives a null URL instead
                    // of an error.
                    val url: String? = it.profile?.getProperty("textures")?.value?.let {
                        try {
                            val json = JSONObject(String(Base64.decode(it,
                                0)))

                            json.getJSONObject("textures").getJSONObject("SKIN")
                                .getString("url");
                        } catch (ex: java.lang.Exception) {
                            null
                        }
                    };

                    Entry(it.profile?.id, it.profile?.name, it.displayName, url, it.publicKey);
                });
            }

            is ClientboundPlayerInfoRemovePacket -> {
                // Removing players also drops their signing state, so messages from that UUID stop
                // verifying until a new session is initialized.
                for(uuid in packet.profileIds) {
                    players.remove(uuid);
                }

                // Action id 2 marks the entries as removed.
                WrappedServerPlayerListEntryPacket(2, packet.profileIds.map {
                    Entry(it, null, null)
                });
            }

            is ClientboundPlayerPositionPacket -> {
                // Each relative flag is matched to the wrapper enum by name. A name the wrapper
                // lacks makes valueOf throw.
                WrappedServerPlayerPositionRotationPacket(packet.position.x, packet.position.y, packet.position.z, packet.yRot, packet.xRot,
                    packet.relatives.map {
                        WrappedPositionElement.valueOf(it.name)
                    }, packet.id, Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z));
            }

            is ClientboundHelloPacket -> {
                WrappedEncryptionRequestPacket();
            }

            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data);
            }

            is ClientboundOpenScreenPacket -> {
                val type = when(packet.type) {
                    // The generic chest sizes and the 3x3 container count as a generic inventory.
                    // All other container types are passed on as UNUSED.
                    ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6, ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY;
                    else -> WrappedWindowType.UNUSED
                };

                WrappedServerOpenWindowPacket(packet.containerId, type, DefaultComponentSerializer.get().deserialize(packet.name));
            }

            is ClientboundContainerSetContentPacket -> {
                // The state id is saved before wrapping, so the next click echoes the state of
                // this update. Empty slots stay null in the list.
                stateId = packet.stateId

                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map { if (it != null) createWrappedItemStack(it) else null })
            }

            is ClientboundContainerSetSlotPacket -> {
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let { createWrappedItemStack(it) });
            }

            is ClientboundSetHeldSlotPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }

            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }

            is ClientboundRespawnPacket -> {
                // As for login, the dimension is switched first, and currentUltraWarm is read
                // afterwards.
                val index = updateDimensionType(dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension))

                WrappedServerRespawnPacket(index, currentUltraWarm)
            }

            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation);
            }

            is ClientboundResourcePackPushPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }

            is ClientboundSectionBlocksUpdatePacket -> {
                val map = packet.entries.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block);
                }

                WrappedServerMultiBlockChangePacket(map);
            }

            is ClientboundBlockUpdatePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            }

            is ClientboundLevelChunkWithLightPacket -> {
                val buf = Unpooled.wrappedBuffer(packet.chunkData)
                // Reads exactly sectionCount sections from the start of the chunk data. This count
                // comes from the dimension chosen at the last login or respawn.
                val chunkMap = Array(sectionCount) { MinecraftTypes.readChunkSection(buf) };
                WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunkMap))
            }

            is ClientboundForgetLevelChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }

            is ClientboundMapItemDataPacket -> {
                packet.data?.let {
                    // Map packets without pixel data give no wrapper.
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }

            is ClientboundUpdateMobEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration);
            }

            is ClientboundRemoveMobEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name);
            }

            is ClientboundUpdateAttributesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                    WrappedAttribute(a.type.identifier.toString(), a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
                })
            }

            is ClientboundExplodePacket -> {
                // Explosions that do not push the player give no wrapper.
                packet.playerKnockback?.let {
                    WrappedExplosionKnockbackPacket(it.x, it.y, it.z)
                }
            }

            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ));
            }

            is ClientboundPingPacket -> {
                WrappedServerPingPacket(packet.id);
            }

            is ClientboundTickingStatePacket -> {
                WrappedTickingStatePacket(packet.isFrozen, packet.tickRate);
            }

            is ClientboundChunkBatchStartPacket -> {
                // The start time is kept so that the finish packet can measure how long the batch
                // took.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }

            is ClientboundChunkBatchFinishedPacket -> {
                // The elapsed time is never less than 1 ms, so the division cannot be by zero. The
                // requested rate is batchSize*50 divided by the elapsed time. Example: 8 chunks in
                // 40 ms gives 8*50/40 = 10.0. Without a start packet, the elapsed time is measured
                // from 0 and the rate comes out very small.
                val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)
                val desiredChunksPerTick = packet.batchSize * 50.0f / timeElapsedMs
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick));

                null
            }
            else -> null
        }
    }

    override fun sendClientTickEnd() {
        send(ServerboundClientTickEndPacket.INSTANCE);
    }

    override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE);
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision));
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
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint));
    }

    /**
     * Checks a player's chat message against their session key and the chain of earlier messages,
     * and returns whether the sender is still trusted. An unknown sender always gives false. Once
     * a player's integrity is lost it stays false, until a new INITIALIZE_CHAT entry replaces
     * their PlayerInfo.
     */
    private fun updateAndValidateSession(
        sender: UUID, content: String,
        messageSignature: ByteArray, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long
    ): Boolean {
        val player = players.get(sender);

        if (player != null) {
            if (player.hasChainIntegrity) {
                // The chain breaks when a new, different signature comes with an index no greater
                // than the last one. Example: last index 5 and an incoming index 5 with another
                // signature lose integrity. A repeated identical signature is still accepted, and
                // its index is recorded.
                if(player.lastSignature != null && !player.lastSignature.contentEquals(messageSignature) && index <= player.sessionIndex) {
                    player.hasChainIntegrity = false;
                }else {
                    player.lastSignature = messageSignature;
                    player.sessionIndex = index;
                }
            }
        }

        if (player != null && player.hasChainIntegrity) {
            // Checks the same field layout that _sendMessage signs, using the sender's UUID,
            // session and index. The packet timestamp is in milliseconds, so it is divided by 1000
            // to get the seconds that were signed.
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

            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }
            }

            // A failed check also clears integrity, so one bad signature means every later message
            // from that player is unverified.
            player.hasChainIntegrity = privateSignature.verify(messageSignature);
        }

        return if (player != null ) {
            player.hasChainIntegrity
        }else {
            false
        }
    }

}
