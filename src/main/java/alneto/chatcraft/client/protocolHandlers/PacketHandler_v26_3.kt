/*
 * Translates between the client's version-neutral packet wrappers and the protocol library's
 * packet classes for one protocol version. Outgoing actions build serverbound library packets and
 * hand them to send, while getPacketWrapper turns each clientbound packet into a wrapper or
 * returns null after updating handler state. Registry data fills the dimension and chat-type
 * tables, which later login, respawn and chat packets look up by index. Received message
 * signatures go into the last-seen list and signature cache, and _sendMessage later reads them to
 * sign and acknowledge outgoing chat. The chunk wrapper reads minY and the block table live, so
 * chunk parsing depends on the dimension set by the latest login or respawn.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.google.common.primitives.Ints
import com.google.common.primitives.Longs
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import io.netty.buffer.Unpooled
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList
import java.security.Signature
import java.time.Instant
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
import org.geysermc.mcprotocollib.v26_3.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerRotationPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket
import org.json.JSONObject

/**
 * Handler for this protocol version; the constructor loads the block, shape and item tables from
 * bundled resources, and all other state starts empty and is filled as packets arrive.
 */
class PacketHandler_v26_3(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v26_3"
    /**
     * Transaction id for command suggestion requests; it is post-incremented, so the first request
     * carries 1 and each later one carries the next number.
     */
    private var tabRequests = 1

    /**
     * Passed as the biome count to readChunkSection for every section read from a chunk packet.
     */
    val biomes: Int = 67
    /**
     * Indexed by the block ids stored in chunk sections; its size is also the block count given to
     * readChunkSection, and getBlock maps ids outside it to null.
     */
    private val blockIdMap: Array<Block>
    private val collisions: Array<Array<BoundingBox>>
    /**
     * Indexed by protocol item id in createWrappedItemStack; the two ints of each pair become the
     * first two arguments of WrappedItemStack.
     */
    private val items: Array<Pair<Int, Int>>

    /**
     * Holds up to 20 tracked message signatures, matching the 20-bit set built in _sendMessage;
     * every read or change in this handler happens inside synchronized(this).
     */
    private val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Remembers signatures of received messages, so that last-seen entries the server later sends
     * only as ids can be resolved, both when caching and when verifying.
     */
    private val signatureCache = SignatureCache()

    /**
     * Returns the live list rather than a copy, so changes made through it are seen by
     * _sendMessage.
     */
    protected fun getLastSeenMessagesList(): LastSeenMessagesListWithInvalidation = lastSeenMessagesList

    /**
     * Each resource name carries the version suffix, and each table is read once here before any
     * packet is handled.
     */
    init {
        blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v26_3"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v26_3"))
        items = ProtocolUtils.readItems(resources.open("items_v26_3"))
    }

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions;

    /**
     * Only the view distance varies; locale, full chat visibility, cape-only skin parts, left hand
     * and minimal particles are fixed values sent every time.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ServerboundClientInformationPacket(
                "en_GB", viewDistance, ChatVisibility.FULL,
                true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND, false,
                false, ParticleStatus.MINIMAL
            )
        )
    }

    override fun sendPongPacket(id: Int) = send(ServerboundPongPacket(id))
    /**
     * Reports two statuses for the same pack id, ACCEPTED and then SUCCESSFULLY_LOADED; a null id
     * throws at the !! before either packet is sent.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes the two flags before the coordinates, so the order differs
     * from this method's parameters.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) =
        send(ServerboundMovePlayerPosPacket(onGround, horizontalCollision, x, y, z))

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) =
        send(ServerboundMovePlayerRotPacket(onGround, horizontalCollision, yaw, pitch))

    override fun sendPlayerPositionRotationPacket(
        x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean
    ) = send(ServerboundMovePlayerPosRotPacket(onGround, horizontalCollision, x, y, z, yaw, pitch))

    /**
     * Only slash-prefixed text produces a request; other text is dropped without any packet, and
     * each request takes the next tabRequests id.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Scans the parsed nodes of one context level and, for each argument node of type
     * SignableMessageArgumentType_v26_3 with a parsed value, takes the part of the input its range
     * covers. Pairs come out in node order; for example, a signable node named text spanning "hi
     * there" in "say hi there" yields ("text", "hi there"). Nodes with no parsed argument are
     * skipped, so the list may be empty.
     */
    fun collectArguments(
        string: String,
        context: CommandContextBuilder<BasePacketHandler>
    ): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v26_3) {
                val signableArgument =
                    context.arguments[node.name]
                if (signableArgument != null) {
                    val signableArgumentString = signableArgument.range.get(string)
                    list.add(Pair(node.name, signableArgumentString))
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
        // The seven flags are passed through unchanged and in the same order.
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    /**
     * Carries only the ground and collision flags, with no position or rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) =
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))

    /**
     * The whole send runs under the handler lock, so taking the last-seen snapshot, clearing
     * pending and advancing chatSessionIndex cannot interleave with incoming chat or delete
     * packets. It builds the acknowledgment data once, then sends a signed or unsigned command or
     * chat packet, depending on whether the player UUID, chat session UUID and private key are all
     * present.
     */
    override fun _sendMessage(message: String, component: net.kyori.adventure.text.Component?) { synchronized(this) {
        // Commands can only be sent once the command tree is known
        if (message.startsWith('/') && commandNodes == null) {
            // The message is dropped without an error or queueing; the caller gets no sign that
            // nothing was sent.
            return
        }
        // One instant serves both uses: its epoch seconds go into the signed data, while the
        // packets carry its epoch milliseconds.
        val timestamp = Instant.now()
        // A fresh random salt per message; the same salt is used for every argument signature of
        // one command.
        val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

        // Bit i is set when the i-th tracked entry in iteration order holds a message and cleared
        // when it is empty.
        val bitset = java.util.BitSet(20)
        // Signatures are collected in the same order as the bits, and every signature built below
        // hashes them in that order after their count.
        val signatures = ObjectArrayList<ByteArray>()
        // Read before the loop and before pending is cleared, so the packet reports how many
        // messages arrived since the last acknowledgment.
        val offset = lastSeenMessagesList.pending
        // Starts at 1 and folds in each entry's signature hash with factor 31, masking to 32 bits
        // at every step. Example: a single signature of bytes 1 and 2 gives sigHash 31*1+1 = 32,
        // then 31*32+2 = 994, and checksum 31*1+994 = 1025.
        var checksum: Long = 1
        var i = 0
        for (msg in lastSeenMessagesList) {
            // Each non-empty entry is marked as no longer pending, so it counts as acknowledged by
            // this message.
            msg?.let {
                bitset.set(i, true)
                signatures.add(it.signature)
                it.pending = false
                var sigHash: Long = 1
                // Bytes are signed, so a negative byte lowers the running value before the 32-bit
                // mask is applied.
                for (b in it.signature) {
                    sigHash = (31L * sigHash + b).and(0xFFFFFFFF
                    )
                }
                checksum = (31L * checksum + sigHash).and(0xFFFFFFFF
                )
            } ?: bitset.set(i, false)
            i += 1
        }
        // Keeps only the low 8 bits and turns 0 into 1, so the result is always in 1..255; the
        // 1025 from the example above becomes 1025 and 255 = 1.
        checksum = (checksum and 255
                ).let { if (it == 0L) 1L else it }

        // Cleared before the packet is built; the offset captured earlier still carries the old
        // count.
        lastSeenMessagesList.pending = 0

        // Values read once here choose the path: all three non-null gives signed packets, and any
        // null gives the unsigned command packet or a chat packet with no signature.
        val uuid = mc_client.uuid
        val chatUUID = chatSessionUUID
        val privateKey = mc_client.privateKey
        if (message.startsWith('/')) {
            // The early return leaves this non-null, since the shown code only ever assigns a new
            // dispatcher to commandNodes.
            val commandNodes = commandNodes!!
            // The command goes out without its leading slash, and parsing works on this same
            // string.
            val commandStr = message.substring(1)
            val commandSignatures: List<ArgumentSignature> = if (uuid != null && chatUUID != null && privateKey != null) {
                // Parses with this handler as the command source, then gathers signable arguments
                // from each child context as well, stopping at the end of the chain or at a child
                // whose root node is the top context's root.
                val parseResults = commandNodes.parse(StringReader(commandStr), this)
                val string = parseResults.reader.string
                val context = parseResults.context
                val commands = collectArguments(string, context)
                var curr: CommandContextBuilder<BasePacketHandler>? = context.child
                while (curr != null && curr.rootNode != context.rootNode) {
                    commands.addAll(collectArguments(string, curr))
                    curr = curr.child
                }
                // Builds one signature per signable argument, over: the int 1, the player UUID
                // halves, the chat session UUID halves, the session index, the salt, the epoch
                // seconds, the argument's UTF-8 byte length and bytes, and then the last-seen
                // count and signatures. chatSessionIndex advances once per argument, so a command
                // with two signable arguments uses two indices.
                commands.map {
                    val signature = Signature.getInstance("SHA256withRSA")
                    signature.initSign(mc_client.privateKey)
                    signature.update(Ints.toByteArray(1))
                    signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                    signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                    signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                    signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                    signature.update(Ints.toByteArray(chatSessionIndex++))
                    signature.update(Longs.toByteArray(salt))
                    signature.update(Longs.toByteArray(timestamp.epochSecond))
                    val strBytes = it.second.toByteArray()
                    signature.update(Ints.toByteArray(strBytes.size))
                    signature.update(strBytes)
                    signature.update(Ints.toByteArray(signatures.size))
                    signatures.forEach { stream -> signature.update(stream) }
                    ArgumentSignature(it.first, signature.sign())
                }
            } else {
                emptyList()
            }
            // The signed command packet carries the millisecond timestamp, the acknowledgment
            // offset and bit set, and the checksum narrowed to a byte; its 1..255 value fits the
            // unsigned byte range.
            if (uuid != null && chatUUID != null && privateKey != null) {
                send(
                    ServerboundChatCommandSignedPacket(
                        commandStr,
                        timestamp.toEpochMilli(),
                        salt,
                        commandSignatures,
                        offset,
                        bitset,
                        checksum.toInt().toByte()
                    )
                )
            } else {
                // The unsigned command packet carries only the command text.
                send(ServerboundChatCommandPacket(commandStr))
            }
        } else {
            // Plain chat signs the whole message with the same field layout as command arguments
            // and advances chatSessionIndex once. When credentials are missing the signature is
            // null, but the acknowledgment data is still sent.
            val sigBytes = if (uuid != null && chatUUID != null && privateKey != null) {
                val signature = Signature.getInstance("SHA256withRSA")
                signature.initSign(mc_client.privateKey)
                signature.update(Ints.toByteArray(1))
                signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                signature.update(Ints.toByteArray(chatSessionIndex++))
                signature.update(Longs.toByteArray(salt))
                signature.update(Longs.toByteArray(timestamp.epochSecond))
                val strBytes = message.toByteArray()
                signature.update(Ints.toByteArray(strBytes.size))
                signature.update(strBytes)
                signature.update(Ints.toByteArray(signatures.size))
                signatures.forEach { stream -> signature.update(stream) }
                signature.sign()
            } else {
                null
            }
            // Here the checksum travels as an Int, whereas the signed command packet takes it as a
            // byte.
            send(
                ServerboundChatPacket(
                    message, timestamp.toEpochMilli(), salt, sigBytes, offset, bitset,
                    checksum.toInt()
                )
            )
        }
    } }

    /**
     * Looks up the item table by protocol id, and an id beyond the table throws. The name prefers
     * CUSTOM_NAME over ITEM_NAME, and a null component patch gives no name and no lore. Both are
     * serialized with DefaultComponentSerializer, and the original id is passed last so
     * windowClick can rebuild a HashedStack from it.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]
        val name: Component? =
            (item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME) ?: item.dataComponentsPatch?.get(
                DataComponentTypes.ITEM_NAME
            ))
        val lore = (item.dataComponentsPatch?.get(DataComponentTypes.LORE) as List<Component>?)
        return WrappedItemStack(res.first, res.second,
            name?.let { DefaultComponentSerializer.get().serialize(it) },
            lore?.map { DefaultComponentSerializer.get().serialize(it) }?.toTypedArray(), item.amount, item.id)
    }

    override fun respawn() = send(ServerboundClientCommandPacket(ClientCommand.PERFORM_RESPAWN))
    /**
     * Key.key parses the channel string, so a channel without a namespace takes the default one,
     * and an invalid key string throws before anything is sent.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) =
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))

    /**
     * With a teleport id the teleport is accepted at the given position; without one, a plain
     * position-and-rotation move is sent with both flags false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) =
        teleportId?.let { send(ServerboundAcceptTeleportationPacket(it, x, y, z, yaw, pitch)) } ?: run {
            sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
        }

    /**
     * Both packets have no fields, so shared singleton instances are sent.
     */
    override fun sendClientTickEnd() = send(ServerboundClientTickEndPacket.INSTANCE)
    override fun sendPlayerLoaded() = send(ServerboundPlayerLoadedPacket.INSTANCE)

    /**
     * Always the main hand with zero yaw and pitch; sequence is post-incremented, and it shares
     * one counter with dropItemInHand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence++, 0f, 0f))
    }

    /**
     * The position is fixed at the origin and the face at DOWN; only the drop action and the
     * sequence number change between calls.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ServerboundPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Vector3i.from(0, 0, 0), Direction.DOWN, sequence++
            )
        )
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {

    }

    override fun closeWindow(windowId: Int) = send(ServerboundContainerClosePacket(windowId))

    /**
     * Echoes the latest stateId from container content or slot packets. The carried stack is a
     * HashedStack built only from the original item id and amount, with empty component maps, and
     * the changed-slots map is empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) =
        send(
            ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                HashedStack(item.originalId, item.amount, emptyMap(), emptySet()), emptyMap()))

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // DROP_FROM_SELECTED is used for a single item and DROP_SELECTED_STACK for the whole
        // stack, and the carried stack is null.
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM,
            if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
            null, emptyMap()))
    }

    /**
     * Requires a chat session UUID, certificates and a public key; any of them being null throws
     * at its !! before the packet is sent. The expiry is sent in epoch milliseconds, and the key
     * signature is Base64-decoded with flags 0.
     */
    override fun sendChatSessionPacket() {
        val chatSessionUUID = chatSessionUUID!!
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
     * Keyed by dimension type id; filled from dimension_type registry entries and read by
     * updateDimensionType.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Maps registry index to dimension key, because login and respawn packets name the dimension
     * only by index.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()
    /**
     * Set when a chunk batch starts and read when it finishes to measure the batch duration.
     */
    private var chunkBatchStartTime: Long = 0
    /**
     * Sequence counter shared by item use and item drop packets; each packet takes the current
     * value and then advances it.
     */
    var sequence = 0

    /**
     * Null until the first commands packet arrives, and replaced as a whole by each later one;
     * while null, _sendMessage drops slash-prefixed messages.
     */
    var commandNodes: com.mojang.brigadier.CommandDispatcher<BasePacketHandler>? = null

    /**
     * For a known dimension, sets minY and derives the section count. With height 384 and minY -64
     * that gives ((384-64-1) shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24; with height 256 and minY
     * 0 it gives 16. The client is told chunk data changed only when minY moved. An unknown
     * dimension leaves minY and sectionCount unchanged, clears ultraWarm and returns -1.
     */
    private fun updateDimensionType(dimensionId: Key): Int {
        val info = dimensions[dimensionId]
        if (info != null) {
            val oldMinY = minY
            minY = info.min_y
            val height = info.height
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }
        currentUltraWarm = info?.ultraWarm ?: false
        return info?.id ?: -1
    }

    /** Last container state id received from the server. */
    var stateId = 0

    /**
     * Number of 16-block sections per chunk column; every chunk packet is parsed as exactly this
     * many sections.
     */
    var sectionCount = 0
    /**
     * Lowest block height of the current dimension; chunk wrappers read it on each call instead of
     * copying it, so existing wrappers follow a dimension change.
     */
    var minY = 0
    /**
     * Taken from the current dimension's entry, or false when the dimension is unknown; it is
     * passed along with join and respawn wrappers.
     */
    private var currentUltraWarm = false

    /**
     * Keyed by profile UUID. An entry is created when a chat session is initialized, removed when
     * the player is removed, and used to check that player's message signatures.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * A null tag gives an empty style. The color is looked up by name in NamedTextColor.NAMES, and
     * only italic is read among the decorations; all other keys are ignored.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()
        styleTag?.let {
            if (it.containsKey("color")) {
                builder.color(NamedTextColor.NAMES.value(it.getString("color")))
            }
            if (it.containsKey("italic") && it.getBoolean("italic")) {
                builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
            }
        }
        return builder.build()
    }

    /**
     * Converts a decoration that the library provides with an NBT style into the shared
     * TextDecoration type. The three known parameters map directly, other names go through
     * valueOf, which throws on a name with no match, and toSet drops duplicates.
     */
    fun toTextDecoration(
        translationKey: String,
        style: NbtMap,
        parameters: List<ChatTypeDecoration.Parameter>
    ): TextDecoration {
        // Shadows the NbtMap parameter with the converted Style.
        val style: Style = nbtMapToStyle(style)
        val res =
            parameters.map {
                when (it) {
                    ChatTypeDecoration.Parameter.TARGET -> TextDecoration.Parameter.TARGET
                    ChatTypeDecoration.Parameter.SENDER -> TextDecoration.Parameter.SENDER
                    ChatTypeDecoration.Parameter.CONTENT -> TextDecoration.Parameter.CONTENT
                    else -> TextDecoration.Parameter.valueOf(it.name)
                }
            }.toSet()
        return TextDecoration(translationKey, style, res)
    }

    /**
     * Returns null both for packets consumed only for state and for packets with nothing to
     * forward. Handler state changes here, so packets must pass through once each, in arrival
     * order: registry data before login or respawn, and a commands packet before commands can be
     * sent.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
        is ClientboundEntityPositionSyncPacket -> {
            // Prefers the end position and falls back to the last step's position; if both are
            // missing, the whole method returns null instead of producing a wrapper.
            WrappedSyncEntityPosition(packet.id, packet.endPosition ?: packet.steps?.lastOrNull()?.position() ?: return null, null, packet.yRot, packet.xRot, packet.isOnGround)
        }
        is ClientboundLoginFinishedPacket -> {
            WrappedClientboundGameProfilePacket(packet.profile.id)
        }
        is ClientboundRegistryDataPacket -> {
            // Only the chat_type and dimension_type registries are read; every registry packet
            // yields null.
            when (packet.registry.value()) {
                "chat_type" -> {
                    // Decorations are keyed by entry index, the same id that chat packets use for
                    // chatType. Entries without a chat compound leave any earlier value at that
                    // index, and a parameter name with no enum match throws.
                    for ((i,tag) in packet.entries.withIndex()) {
                        val tags = tag.data as? NbtMap
                        val chat = tags?.getCompound("chat")
                        if (chat != null) {
                            val translationKey = chat.getString("translation_key")
                            val style = nbtMapToStyle(chat.getCompound("style"))
                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            for (param in chat.getList("parameters", NbtType.STRING)) {
                                parameters.add(TextDecoration.Parameter.valueOf(param.uppercase()))
                            }
                            chatTypes[i] = TextDecoration(translationKey, style, parameters)
                        }
                    }
                }
                "dimension_type" -> {
                    for ((i,tag) in packet.entries.withIndex()) {
                        val id = tag.id
                        val name = id.toString()
                        dimensions[id] = MinecraftDimension(0, 255, 0)
                        val d = tag.data as? NbtMap
                        // Height defaults to 256 and min_y to 0. ultrawarm defaults to true only
                        // when the part after the colon is the_nether, so an entry named with that
                        // path and no ultrawarm field counts as ultrawarm. The index i becomes the
                        // id that updateDimensionType returns.
                        dimensions[id] = MinecraftDimension(i, d?.getInt("height", 256) ?: 256, d?.getInt("min_y") ?: 0, d?.getBoolean("ultrawarm", name.substringAfter(':') == "the_nether") ?: (name.substringAfter(':') == "the_nether"))
                        dimensionIdToName[i] = id
                    }
                }
            }
            null
        }
        is ClientboundLoginPacket -> {
            // The login packet gives a registry index; resolving it to a key and updating the
            // dimension must happen before any chunk of the new dimension is parsed.
            val dim = dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]
            val dimension = updateDimensionType(dim)
            WrappedServerJoinGamePacket(packet.entityId, dimension, currentUltraWarm)
        }

        is ClientboundDisguisedChatPacket -> {
            // A numeric chat type reads the registered decoration, and a null result falls back to
            // the raw message. An inline type is converted on the spot.
            val text: TextDecoration? = if (packet.chatType.isId) {
                chatTypes[packet.chatType.id()]
            } else {
                val chat = (packet.chatType.custom() as ChatType).chat()
                val translationKey = chat.translationKey()
                val style = chat.style()
                val parameters = chat.parameters()
                toTextDecoration(translationKey, style, parameters)
            }
            text?.let {
                // Arguments are added in the fixed order target, sender, content, and only for
                // parameters the decoration lists; the entry's own parameter order plays no part.
                val component = net.kyori.adventure.text.Component.translatable()
                    .key(it.translationKey()).style(it.style()).run {
                        val parameters = it.parameters()
                        args(ArrayList<net.kyori.adventure.text.Component>(3).apply {
                            if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                                add(packet.targetName)
                            }
                            if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                                add(packet.name)
                            }
                            if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                                add(packet.message)
                            }

                        })
                    }.build()
                WrappedServerChatPacket("PLAYER", component)
            } ?: let { WrappedServerChatPacket("PLAYER", packet.message) }
        }

        is ClientboundDeleteChatPacket -> {
            // Takes the same lock as _sendMessage, so a deletion cannot land in the middle of
            // building an acknowledgment; packets without a signature change nothing.
            synchronized(this) {
                packet.messageSignature?.messageSignature?.let { lastSeenMessagesList.remove(it) }
            }
            null
        }

        is ClientboundCommandsPacket -> {
            // Resolves the flat node list into a command tree starting at the root index, then
            // wraps it in a new dispatcher, replacing any earlier one.
            val graph = CommandResolver_v26_3(
                packet.nodes
            ).resolve(packet.firstNodeIndex)
            commandNodes = com.mojang.brigadier.CommandDispatcher(graph as com.mojang.brigadier.tree.RootCommandNode<BasePacketHandler>)
            null
        }

        is ClientboundPlayerChatPacket -> {
            // Only messages without unsigned replacement content are checked; the check runs
            // before the cache push below, so it sees the cache as it was before this message.
            val verified = if (packet.unsignedContent == null) updateAndValidateSession(packet.sender, packet.content, packet.messageSignature, packet.index, packet.lastSeenMessages, packet.salt, packet.timeStamp) else false
            // Each last-seen entry is stored either by its own signature or by the one cached
            // under its id, together with this message's signature, so that later id references
            // can be resolved.
            signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)
            // Display text is the server's unsigned replacement when present; otherwise it is the
            // signed plain content.
            val messageContent = packet.unsignedContent ?: net.kyori.adventure.text.Component.text(packet.content)
            // Only non-empty signatures enter the last-seen list, each counting as pending. Once
            // more than 64 are pending an acknowledgment is sent at once and the count is cleared;
            // for example, the 65th unacknowledged message triggers an ack carrying 65.
            if (packet.messageSignature?.isNotEmpty() == true) {
                synchronized(this) {
                    lastSeenMessagesList.add(packet.messageSignature, true)

                    if (lastSeenMessagesList.pending > 64) {
                        send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                        lastSeenMessagesList.pending = 0
                    }
                }
            }
            // Formatting follows the disguised-chat case, except that the content argument is the
            // displayed content chosen above.
            val text: TextDecoration? = if (packet.chatType.isId) {
                chatTypes[packet.chatType.id()]
            } else {
                val chat = (packet.chatType.custom() as ChatType).chat()
                val translationKey = chat.translationKey()
                val style = chat.style()
                val parameters = chat.parameters()
                toTextDecoration(translationKey, style, parameters)
            }
            text?.let {
                val component = net.kyori.adventure.text.Component.translatable()
                    .key(it.translationKey()).style(it.style()).run {
                        val parameters = it.parameters()
                        args(ArrayList<net.kyori.adventure.text.Component>(3).apply {
                            if (parameters.contains(TextDecoration.Parameter.TARGET)) {
                                add(packet.targetName)
                            }
                            if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                                add(packet.name)
                            }
                            if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                                add(messageContent)
                            }
                        })
                    }.build()
                WrappedServerChatPacket("PLAYER", component)
            } ?: let { WrappedServerChatPacket("PLAYER", messageContent) }
        }

        is ClientboundSystemChatPacket -> {
            // Overlay messages become NOTIFICATION and all others become OTHER.
            WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
        }

        is ClientboundCommandSuggestionsPacket -> {
            WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
        }

        is ClientboundPlayerInfoUpdatePacket -> {
            // Each entry with a session id gets a new record at index 0 with integrity set,
            // replacing any earlier record and restarting its chain check; entries without a
            // session id leave the existing record alone.
            if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                for (entry in packet.entries) {
                    entry.sessionId?.let {
                        players[entry.profileId] = PlayerInfo(entry.publicKey, it, 0, true)
                    }
                }
            }
            // Only ADD_PLAYER and UPDATE_DISPLAY_NAME are forwarded, as codes 0 and 1; player
            // removal uses code 2.
            val actions = packet.actions.mapNotNull {
                when (it) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> null
                }
            }
            // The skin URL comes from the Base64 textures property decoded as JSON at
            // textures.SKIN.url. Any exception, such as a null profile, a missing property or
            // malformed JSON, gives a null skin instead of failing the packet.
            val entries = packet.entries.map {
                val skin: String? = try {
                    val profile = it.profile!!
                    val texture = profile.getProperty("textures").value
                    String(Base64.decode(texture, 0)).let { strVal ->
                        JSONObject(strVal).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                    }
                } catch (ex: Exception) {
                    null
                }
                Entry(it.profile?.id, it.profile?.name, it.displayName, skin, it.publicKey)
            }
            WrappedServerPlayerListEntryPacket(actions, entries)
        }

        is ClientboundPlayerInfoRemovePacket -> {
            // Removing a player also drops its signature-checking record, so a returning player
            // needs a new chat initialization before its messages can verify.
            for (entry in packet.profileIds) {
                players.remove(entry)
            }
            WrappedServerPlayerListEntryPacket(2, packet.profileIds.map { Entry(it, null, null) })
        }

        is ClientboundPlayerPositionPacket -> {
            WrappedServerPlayerPositionRotationPacket(
                packet.position.x, packet.position.y, packet.position.z, packet.yRot, packet.xRot,
                packet.relatives.map { WrappedPositionElement.valueOf(it.name) }, packet.id, Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
            )
        }

        is ClientboundPlayerRotationPacket -> {
            WrappedServerPlayerRotationPacket(packet.yRot, packet.xRot, packet.isRelativeY, packet.isRelativeX)
        }

        is ClientboundHelloPacket -> {
            WrappedEncryptionRequestPacket()
        }

        is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
        is ClientboundOpenScreenPacket -> {
            // Only the 9-wide grids and the 3x3 grid count as a generic inventory; every other
            // container type is passed on as UNUSED.
            val type = when (packet.type) {
                ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6,
                ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY

                else -> WrappedWindowType.UNUSED
            }
            WrappedServerOpenWindowPacket(packet.containerId, type, packet.title)
        }

        is ClientboundContainerSetContentPacket -> {
            // The state id is stored before wrapping, so the next windowClick or windowDropItem
            // echoes it; empty slots stay null in the list.
            stateId = packet.stateId
            val items = packet.items.map { if (it != null) { createWrappedItemStack(it) } else null }
            WrappedServerWindowItemsPacket(packet.containerId, items)
        }

        is ClientboundContainerSetSlotPacket -> {
            stateId = packet.stateId
            WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let { createWrappedItemStack(it) })
        }

        is ClientboundSetHeldSlotPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
        is ClientboundContainerClosePacket -> WrappedServerCloseWindowPacket(packet.containerId)
        is ClientboundRespawnPacket -> {
            // Same index-to-dimension resolution as at login, and it has to happen before any
            // chunk of the new dimension arrives.
            val dim = dimensionIdToName[packet.commonPlayerSpawnInfo.dimension]
            val dimension = updateDimensionType(dim)

            WrappedServerRespawnPacket(dimension, currentUltraWarm)
        }

        is ClientboundSetHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
        is ClientboundResourcePackPushPacket -> WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
        is ClientboundSectionBlocksUpdatePacket -> WrappedServerMultiBlockChangePacket(packet.entries.map {
            WrappedBlockChangeRecord(
                it.position.x,
                it.position.y,
                it.position.z,
                it.block
            )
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
            // The chunk bytes are wrapped without copying and read as sectionCount consecutive
            // sections, so the count must already match the current dimension; while it is 0 the
            // section array is empty.
            val buf = Unpooled.wrappedBuffer(packet.chunkData)
            val chunks = Array(sectionCount) {
                MinecraftTypes.readChunkSection(
                    buf,
                    blockIdMap.size,
                    biomes
                )
            }
            WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
        }

        is ClientboundForgetLevelChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
        is ClientboundMapItemDataPacket -> {
            // A map update without pixel data yields null and is not forwarded.
            val data = packet.data;
            data?.let {
                WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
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
            WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
        }

        is ClientboundUpdateAttributesPacket -> WrappedUpdateAttributesPacket(
            packet.entityId,
            packet.attributes.map { a ->
                WrappedAttribute(
                    a.type.identifier.toString(),
                    a.value,
                    a.modifiers.map {
                        WrappedAttributeModifier(
                            it.amount,
                            it.operation.ordinal
                        )
                    }
                )
            }
        )

        is ClientboundExplodePacket -> {
            // An explosion without player knockback yields null.
            packet.playerKnockback?.let { delta ->
                WrappedExplosionKnockbackPacket(delta.x, delta.y, delta.z)
            }
        }

        is ClientboundSetEntityMotionPacket -> {
            WrappedEntityVelocityPacket(
                packet.entityId,
                Vec3D(packet.movement.x, packet.movement.y, packet.movement.z)
            )
        }

        is ClientboundPingPacket -> {
            WrappedServerPingPacket(packet.id)
        }

        is ClientboundTickingStatePacket -> WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
        is ClientboundChunkBatchStartPacket -> {
            // Uses wall-clock milliseconds; the matching finish packet measures from this time.
            chunkBatchStartTime = System.currentTimeMillis()
            null
        }

        is ClientboundChunkBatchFinishedPacket -> {
            // The elapsed time is clamped to at least 1 ms to avoid dividing by zero. Example: a
            // batch of 20 chunks over 100 ms gives 20 * 50 / 100 = 10.
            val timeElapsedMs = max(1L, System.currentTimeMillis() - chunkBatchStartTime)
            val desiredChunksPerTick = packet.batchSize * 50.0f / timeElapsedMs
            send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick));
            null
        }

        else -> {
            null
        }
    }
    }

    /**
     * First checks the chain: if a prior signature exists, differs from this one, and the index
     * did not rise past the last one, integrity is lost. Example: last index 5 and a new,
     * different message at index 5. Otherwise the signature and index are recorded. Lost integrity
     * stays lost until a new chat initialization replaces the record. Then it verifies with the
     * same field layout used for sending, converting the timestamp from milliseconds to seconds.
     * An unknown sender or a null signature returns false.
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
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(player.publicKey)
            signature.update(Ints.toByteArray(1))
            signature.update(Longs.toByteArray(sender.mostSignificantBits))
            signature.update(Longs.toByteArray(sender.leastSignificantBits))
            signature.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            signature.update(Longs.toByteArray(player.sessionId.leastSignificantBits))
            signature.update(Ints.toByteArray(index))
            signature.update(Longs.toByteArray(salt))
            signature.update(Longs.toByteArray(timeStamp / 1000))
            val strBytes = content.toByteArray()
            signature.update(Ints.toByteArray(strBytes.size))
            signature.update(strBytes)
            // An entry the server gives by index is taken from the signature cache.
            signature.update(Ints.toByteArray(lastSeenMessages.size))
            // Entries whose signature is neither present nor cached add nothing to the signed
            // data.
            lastSeenMessages.forEach { stream ->
                (stream.messageSignature ?: signatureCache[stream.id])?.let { signature.update(it) }
            }
            // The verification result becomes the new integrity flag, so one failed check also
            // makes all later messages from that sender return false.
            player.hasChainIntegrity = messageSignature != null && signature.verify(messageSignature)
        }
        return player?.hasChainIntegrity ?: false
    }

    /**
     * An inner class, so it reads the handler's current minY and block table on every call. With
     * minY -64 and 24 sections, chunkMaxY is -64 + 384 - 1 = 319.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) :
        ChunkWrapper() {
        override val chunkMinY: Int get() = minY
        override val chunkMaxY: Int get() = minY + (chunks.size * 16) - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Example: with minY -64, y -60 gives relativeY 4, which is section 0 at local height
            // 4; y -65 gives -1, and floorDiv puts it at section -1.
            val relativeY = y - minY
            // Heights outside the sections return null via getOrNull, and palette ids outside
            // the block table also map to null.
            return chunks.getOrNull(Math.floorDiv(relativeY, 16))
                ?.run { getBlock(x, relativeY % 16, z).let { if (it in 0 until blockIdMap.size) blockIdMap[it] else null } }
        }

        /**
         * Both the base class and the section receive heights relative to minY, and the section
         * index uses plain integer division.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }
    }

    /**
     * Keyed by chat_type registry index. The map is created when the handler is constructed, so it
     * exists before any packet. Chat packets whose type id has no entry show their raw content.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()

}
