/*
 * Translates between the client's version-neutral handler API and the 1.19.4 protocol packet
 * classes. Outgoing methods build serverbound packets and pass them to send. getPacketWrapper maps
 * each clientbound packet to a wrapper, or to null, and updates handler state on the way: chat
 * decorations and dimensions from the login registry, the current dimension's height for chunk
 * decoding, the command tree used to sign commands, the container stateId echoed in clicks, and
 * per-sender chat sessions. _sendMessage and the incoming chat path share the last-seen message
 * list, and both lock on this handler while touching it. The login or respawn packet must come
 * before chunk data, because sectionCount stays 0 until updateDimensionType runs.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_19_4.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_19_4.protocol.data.game.ArgumentSignature
import com.github.steveice10.mc.v1_19_4.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_19_4.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_19_4.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_19_4.protocol.data.game.chat.MessageSignature
import com.github.steveice10.mc.v1_19_4.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_19_4.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_19_4.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_19_4.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_19_4.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_19_4.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_19_4.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_19_4.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_19_4.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_19_4.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_19_4.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_19_4.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import com.github.steveice10.mc.v1_19_4.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag
import com.github.steveice10.opennbt.common.tag.builtin.StringTag
import com.google.common.primitives.Ints
import com.google.common.primitives.Longs
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContextBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import com.nukkitx.math.vector.Vector3i
import io.netty.buffer.Unpooled
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import java.security.Signature
import java.time.Instant
import java.util.BitSet
import java.util.UUID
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
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.util.ProtocolUtils
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * The client, mods and resources go to the base handler. The resources are also read here to build
 * the block, collision and item tables.
 */
class PacketHandler_v1_19_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_19"

    /**
     * Transaction id for suggestion requests. It is post-incremented, so the first request carries
     * 1, the next 2, and so on.
     */
    private var tabRequests = 1

    /**
     * Indexed by block state id. getBlock looks it up with getOrNull, so an id outside the table
     * gives a null block.
     */
    private val blockIdMap: Array<Block>
    /**
     * Returned as-is by getCollisions.
     */
    private val collisions: Array<Array<BoundingBox>>
    /**
     * Indexed directly by protocol item id in the container packets. The two values of each pair
     * become the first two arguments of WrappedItemStack.
     */
    private val items: Array<Pair<Int, Int>>

    /**
     * The three tables are loaded once, at construction, each from a named resource. Every lookup
     * in this handler reads these arrays.
     */
    init {
        blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_19_4"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_19_4"))
        items = ProtocolUtils.readItems(resources.open("items_v1_19_4"))
    }

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * Only onGround reaches the 1.19.4 status-only packet. horizontalCollision is accepted to
     * satisfy the base signature.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Only viewDistance comes from the caller. Locale, full chat visibility, the cape as the only
     * skin part, left-hand preference and the boolean flags are fixed values.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ServerboundClientInformationPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(
                    SkinPart.CAPE
                ),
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
     * Two status packets are sent back to back: ACCEPTED first, then SUCCESSFULLY_LOADED.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(
            ServerboundResourcePackPacket(
                ResourcePackStatus.ACCEPTED
            )
        )
        send(
            ServerboundResourcePackPacket(
                ResourcePackStatus.SUCCESSFULLY_LOADED
            )
        )
    }

    /**
     * In the 1.19.4 packet constructors onGround comes first, before the coordinates.
     * horizontalCollision is not sent by this or the two rotation variants below.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerPosPacket(
                onGround,
                x,
                y,
                z
            )
        )
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerRotPacket(
                onGround,
                yaw,
                pitch
            )
        )
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ServerboundMovePlayerPosRotPacket(
                onGround,
                x,
                y,
                z,
                yaw,
                pitch
            )
        )
    }

    /**
     * Only text beginning with '/' produces a request, and the slash is kept in the text sent. Any
     * other text is dropped without a packet.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(
                ServerboundCommandSuggestionPacket(
                    tabRequests++,
                    message
                )
            )
        }
    }

    /**
     * Scans one level of a parsed command for argument nodes whose type is
     * SignableMessageArgumentType_v1_19_4. For each match it cuts the argument's raw text out of
     * string using the parsed range. Suppose a node named message parsed range 4..15 of "say hello
     * world". The result then contains the pair (message, hello world). Matching nodes with no
     * parsed argument in this context are skipped.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val signableArguments = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *>) {
                if (node.type is SignableMessageArgumentType_v1_19_4) {
                    val signableArgument = context.arguments[node.name]
                    if(signableArgument != null) {
                        val signableArgumentString = signableArgument.range.get(string)
                        signableArguments.add(Pair(node.name, signableArgumentString))
                    }
                }
            }
        }
        return signableArguments
    }

    /**
     * Holds up to 20 recently seen signatures, the same size as the BitSet built in _sendMessage.
     * pending counts messages added since the last acknowledgement.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Filled from every incoming player chat, so that last-seen entries the server gives only by
     * index can be turned back into full signatures.
     */
    private val signatureCache = SignatureCache()
    /**
     * Shared by useItem and dropItemInHand. Each of them sends the current value and then
     * increments it.
     */
    var sequence = 0

    /**
     * Stays null until a commands packet arrives. While it is null, _sendMessage drops slash
     * commands.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * The whole body runs under synchronized(this), the same lock the chat-receive and delete
     * paths take. The snapshot of the last-seen list and the reset of its pending count therefore
     * cannot interleave with an incoming message being added.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // This return happens before any state is touched, so a dropped command does not
            // consume the pending count.
            if (message.startsWith('/') && commandNodes == null) return

            // One Instant serves both the signature and the packet, so the seconds that are signed
            // and the milliseconds that are sent always describe the same moment.
            val timestamp = Instant.now()
            // The same salt value is both signed and sent, so the two stay consistent.
            val salt = 0L

            // Bit i is set when slot i of the last-seen list holds an entry. The server reads this
            // bitset together with the signatures that were signed.
            val bitset = BitSet(20)
            val lastSeenSignatures = arrayListOf<ByteArray>()
            // The pending count is captured before it is reset below. The packet then reports how
            // many messages this send acknowledges, and the counter restarts from zero for the
            // next send.
            val offset = lastSeenMessagesList.pending

            // Signatures are collected in slot order, which is the order in which they are later
            // fed into the signature. Clearing each entry's pending flag marks it as acknowledged
            // by this send.
            lastSeenMessagesList.forEachIndexed { index, it ->
                if (it != null) {
                    bitset.set(index, true)
                    lastSeenSignatures.add(it.signature)
                    it.pending = false
                } else {
                    bitset.set(index, false)
                }
            }
            lastSeenMessagesList.pending = 0

            // Copying these into locals lets the null checks below smart-cast. If any of the three
            // is null, the message goes out unsigned: commands with an empty signature list, chat
            // with a null signature.
            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey

            if (message.startsWith('/')) {
                val signatures = if(uuid != null && chatUUID != null && privateKey != null) {
                    if (commandNodes == null) return

                    // Parses without the leading slash, so argument ranges index into the
                    // slash-less string that collectArguments slices.
                    val command = commandNodes!!.parse(StringReader(message.substring(1)), this)
                    // The reader's string is the slash-less text. collectArguments slices its
                    // argument ranges from this string.
                    val string = command.reader.string
                    val context = command.context
    
                    val commands = collectArguments(string, context)
                    // Brigadier links further parse stages as child contexts. The loop follows
                    // child until it reaches null or a context whose root node equals the first
                    // context's root, and collects signable arguments from each stage it passes.
                    var curr: CommandContextBuilder<BasePacketHandler>? = context.child
                    while(curr?.rootNode != context.rootNode && curr != null) {
                        commands.addAll(collectArguments(string, curr))
                        curr = curr.child
                    }
    
                    // Each signable argument is signed separately, and each one consumes its own
                    // chatSessionIndex. If the index is 5 and a command has two signable
                    // arguments, they are signed with 5 and 6, and the field ends at 7. A command
                    // with no signable argument leaves the index unchanged.
                    commands.map { argument ->
                        val privateSignature = Signature.getInstance("SHA256withRSA")
                        privateSignature.initSign(mc_client.privateKey)
    
                        // Order of the signed fields: int 1, the player UUID halves, the session
                        // UUID halves, the index, the salt, the seconds, the length-prefixed body,
                        // then the count and bytes of the last-seen signatures. Guava writes each
                        // number big-endian. updateAndValidateSession checks incoming messages
                        // against the same layout.
                        privateSignature.update(Ints.toByteArray(1))
                        privateSignature.update(Longs.toByteArray(uuid.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(uuid.leastSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        privateSignature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                        privateSignature.update(Ints.toByteArray(chatSessionIndex++))
                        privateSignature.update(Longs.toByteArray(salt))
                        // The signature uses whole seconds, while the command packet below carries
                        // milliseconds from the same Instant.
                        privateSignature.update(Longs.toByteArray(timestamp.epochSecond))
    
                        // The length prefix counts UTF-8 bytes, not characters. For example, "é"
                        // is one character but adds a length of 2.
                        argument.second.toByteArray(Charsets.UTF_8).let { arr -> privateSignature.update(Ints.toByteArray(arr.size)); privateSignature.update(arr) }
                        privateSignature.update(Ints.toByteArray(lastSeenSignatures.size))
                        lastSeenSignatures.forEach { arr -> privateSignature.update(arr) }
    
                        // Pairs each signature with the argument name that the server uses to
                        // match it.
                        ArgumentSignature(argument.first, privateSignature.sign())
                    }
                } else emptyList()

                // The command text is sent without its slash. offset and bitset come from the
                // snapshot taken above.
                send(ServerboundChatCommandPacket(
                    message.substring(1),
                    timestamp.toEpochMilli(),
                    salt,
                    signatures,
                    offset,
                    bitset
                ))
            } else {
                // Plain chat is signed over the whole message text, with the same field layout as
                // commands. Exactly one chatSessionIndex is consumed per message.
                val signature = if(uuid != null && chatUUID != null && privateKey != null) {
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

                    message.toByteArray(Charsets.UTF_8).let { arr -> privateSignature.update(Ints.toByteArray(arr.size)); privateSignature.update(arr) }
                    privateSignature.update(Ints.toByteArray(lastSeenSignatures.size))
                    lastSeenSignatures.forEach { arr -> privateSignature.update(arr) }

                    privateSignature.sign()
                } else null

                // The signature is null when no key or session is available. The last-seen
                // acknowledgement is sent either way.
                send(ServerboundChatPacket(
                    message,
                    timestamp.toEpochMilli(),
                    salt,
                    signature,
                    offset,
                    bitset
                ))
            }

        }
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(
            ServerboundCustomPayloadPacket(
                channel,
                data
            )
        )
    }

    /**
     * The teleport id is confirmed only when one is given. The position and rotation are then
     * always echoed back, with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The packet always names the main hand and carries the current sequence. The first use sends
     * 0, and the counter then moves to 1.
     */
    override fun useItem(item: WrappedItemStack) {
        send(
            ServerboundUseItemPacket(
                Hand.MAIN_HAND,
                sequence
            )
        )
        sequence++;
    }

    /**
     * A fixed origin position and Direction.DOWN are sent in place of the x, y and z arguments.
     * The shared sequence is consumed in the same way as in useItem.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ServerboundPlayerActionPacket(
                if (singleDrop) {
                    PlayerAction.DROP_ITEM
                } else {
                    PlayerAction.DROP_ITEM_STACK
                },
                Vector3i.from(0, 0, 0),
                Direction.DOWN,
                sequence
            )
        )
        sequence++;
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
     * The last state id received in a container content or slot packet, starting at 0. Every click
     * packet echoes it back.
     */
    var stateId = 0

    /**
     * The carried item is rebuilt from originalId, amount and nbt. If nbt is not a CompoundTag,
     * the item is sent with null NBT. The map of changed slots is always empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) {
                    ClickItemAction.LEFT_CLICK
                } else {
                    ClickItemAction.RIGHT_CLICK
                },
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                emptyMap()
            )
        )
    }

    override fun sendPreviewRequest(id: Int, message: String) {
    }

    /**
     * The drop is sent as a container click of type DROP_ITEM with no carried item. singleDrop
     * chooses between dropping one item and dropping the whole stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.DROP_ITEM,
                if (singleDrop) {
                    DropItemAction.DROP_FROM_SELECTED
                } else {
                    DropItemAction.DROP_SELECTED_STACK
                },
                null,
                emptyMap()
            )
        )
    }

    /**
     * Requires a chat session UUID, certificates and a public key. Each !! throws
     * NullPointerException if the value is missing. The expiry is sent in milliseconds, and the
     * key signature is Base64-decoded before it is sent.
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
     * minY and sectionCount describe the current dimension and are set only by
     * updateDimensionType. Chunk decoding and ChunkWrapper_v1_19 both read them.
     */
    var minY = 0;
    var sectionCount = 0;
    private var currentUltraWarm = false;

    /**
     * A name without a colon is looked up with a minecraft: prefix first, so "overworld" finds
     * "minecraft:overworld". If that key is missing, the name is tried as given. The method
     * returns the dimension's numeric id, or -1 if the dimension is unknown.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        val dimension = dimensions.getOrDefault(if (dimensionId.contains(":")) dimensionId else "minecraft:${dimensionId}", dimensions[dimensionId])

        if(dimension != null) {
            val lastMinY = minY
            minY = dimension.min_y
            // With min_y -64 and height 384, the top section is (319 shr 4) = 19 and the bottom is
            // (-64 shr 4) = -4, giving 19 + 1 + 4 = 24 sections. shr rounds negative values toward
            // minus infinity, which keeps the bottom index correct.
            sectionCount = ((dimension.min_y + dimension.height - 1) shr 4) + 1 - (dimension.min_y shr 4)

            // The client is told about changed chunk data only when the bottom of the world
            // actually moves.
            if(lastMinY != minY)
                mc_client.onChunkDataChanged()
        }

        // For an unknown dimension, minY and sectionCount keep their previous values, while
        // ultraWarm falls back to false.
        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * An inner class, so every access reads the handler's current minY rather than a copy. A later
     * dimension change therefore shifts the height range of chunks that are already loaded.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY

        /**
         * With minY -64 and 24 sections, the top is -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y is made relative to the bottom of the world. For example, with minY −64, y −60
            // gives relativeY 4, which is section 0 at local height 4.
            val relativeY = y - minY

            // floorDiv gives -1 for any y below minY. For example, y -65 becomes relativeY -1 and
            // section index -1, so getOrNull returns null. A state id outside blockIdMap also
            // gives null.
            return chunks.getOrNull(Math.floorDiv(relativeY, 16))?.getBlock(x, relativeY % 16, z)?.let { blockIdMap.getOrNull(it) }
        }

        /**
         * The relative y goes both to the base implementation and to the section at relativeY /
         * 16. For example, y 100 with minY -64 gives 164, which is section 10 at local height 4.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY

            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }
    }

    /**
     * Maps a chat type id to its decoration. It is rebuilt at each login, and an entry holds null
     * when the registry element has no chat compound.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Keyed by the full registry name, such as a namespaced dimension id.
     */
    private val dimensions = HashMap<String, MinecraftDimension>()
    /**
     * Sessions of chat senders, keyed by profile UUID. Entries are added on INITIALIZE_CHAT and
     * removed when the player leaves the list.
     */
    private val players = HashMap<UUID, PlayerInfo>()

    /**
     * Returns null both for packets the client does not use and for packets that only update state
     * held here, such as command trees and chat deletions.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? = when (packet) {
        is ClientboundGameProfilePacket -> WrappedClientboundGameProfilePacket(packet.profile.id)
        is ClientboundLoginPacket -> {
            // Cleared first so that ids from an earlier login cannot outlive a new registry.
            chatTypes.clear()
            if (packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                // The unprefixed key is tried first, then the namespaced one. A missing or wrongly
                // typed id tag in an entry makes the cast below throw.
                JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type")).forEach {
                    val id = (it.get("id") as IntTag).value
                    val chat = (it.get("element") as CompoundTag?)?.get("chat") as CompoundTag?

                    chatTypes[id] = chat?.let { TextDecoration(it) }
                }
            }

            dimensions.clear()
            JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type")).forEach {
                val id = (it.get("name") as StringTag).value
                val legacyId = (it.get("id") as IntTag).value
                val dimension = (it.get("element") as CompoundTag?)

                if(dimension != null) {
                    // Defaults: min_y 0 and height 256. A non-zero ultrawarm byte means true.
                    // Without that tag, only a name whose path is the_nether counts as ultrawarm,
                    // so "minecraft:the_nether" gives true.
                    val min_y = (dimension.get("min_y") as? IntTag)?.value ?: 0
                    val height = (dimension.get("height") as? IntTag)?.value ?: 256
                    val ultraWarm = (dimension.get("ultrawarm") as? ByteTag)?.value?.toInt()?.let { it != 0 } ?: (id.substringAfter(':') == "the_nether")

                    dimensions[id] = MinecraftDimension(legacyId, height, min_y, ultraWarm)
                }
            }

            // This must run after the registry is parsed, because the lookup reads the freshly
            // rebuilt dimensions map.
            val dimension = packet.dimension
            val dimensionIndex = updateDimensionType(dimension)

            WrappedServerJoinGamePacket(
                packet.entityId,
                dimensionIndex,
                currentUltraWarm
            )
        }
        is ClientboundDisguisedChatPacket -> {
            // Arguments are added in the order target, sender, content, and only for the
            // parameters the decoration declares. Without a known decoration, the bare message is
            // shown.
            val decoration = chatTypes[packet.chatType]
            if (decoration != null) {
                val fmsg = Component.translatable()
                    .key(decoration.translationKey())
                    .style(decoration.style())
                    .run {
                        val parameters = decoration.parameters()
                        val argList = ArrayList<Component>(3)
                        if (parameters.contains(TextDecoration.Parameter.TARGET)) argList.add(packet.targetName)
                        if (parameters.contains(TextDecoration.Parameter.SENDER)) argList.add(packet.name)
                        if (parameters.contains(TextDecoration.Parameter.CONTENT)) argList.add(packet.message)
                        args(argList)
                    }
                    .build()
                WrappedServerChatPacket("PLAYER", fmsg)
            } else {
                val fmsg = packet.message
                WrappedServerChatPacket("PLAYER", fmsg)
            }
        }
        is ClientboundDeleteChatPacket -> {
            // Removes the deleted message under the same lock _sendMessage uses, so a send never
            // signs a half-updated list.
            val messageSignature = packet.messageSignature?.messageSignature

            if (messageSignature != null) {
                synchronized(this) {
                    lastSeenMessagesList.remove(messageSignature)
                }
            }

            null
        }
        is ClientboundCommandsPacket -> {
            // The flat node list is resolved into a tree starting at the root index. The cast
            // assumes that node is the root. The new dispatcher replaces any earlier one.
            val nodes = packet.nodes
            val resolver = CommandResolver_v1_19_4(nodes)

            val node = resolver.resolve(packet.firstNodeIndex)
            val dispatcher = CommandDispatcher(node as RootCommandNode<BasePacketHandler>)

            commandNodes = dispatcher
            null
        }
        is ClientboundPlayerChatPacket -> {
            // The session check runs only for messages without unsigned content. It also advances
            // the sender's stored index and last signature.
            val validateSession = if (packet.unsignedContent == null) updateAndValidateSession(
                packet.sender,
                packet.content,
                packet.messageSignature,
                packet.index,
                packet.lastSeenMessages,
                packet.salt,
                packet.timeStamp,
            ) else false
            // The push comes after the verification above, so indexed last-seen entries are
            // resolved against the cache as it was before this message arrived. Indexed entries in
            // the pushed list are resolved through the cache.
            signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)


            // When the server supplies unsigned content, that is shown instead of the signed text.
            var fmsg = packet.unsignedContent ?: Component.text(packet.content)

            // Only non-empty signatures are tracked as seen.
            if (packet.messageSignature != null && packet.messageSignature.size != 0) {
                val signature = packet.messageSignature
                synchronized(this) {
                    lastSeenMessagesList.add(signature)
                    // Once more than 64 messages are pending, they are acknowledged and the count
                    // restarts. For example, the 65th unacknowledged message triggers an ack
                    // carrying 65.
                    if (lastSeenMessagesList.pending > 64) {
                        send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                        lastSeenMessagesList.pending = 0
                    }
                }
            }

            // The decoration is built as in the disguised-chat branch, but with the display text
            // chosen above as content.
            val decoration = chatTypes[packet.chatType]
            if (decoration != null) {
                val component = Component.translatable()
                        .key(decoration.translationKey())
                        .style(decoration.style())
                        .run {
                            val parameters = decoration.parameters()
                            val argList = ArrayList<Component>(3)
                            if (parameters.contains(TextDecoration.Parameter.TARGET)) argList.add(packet.targetName)
                            if (parameters.contains(TextDecoration.Parameter.SENDER)) argList.add(packet.name)
                            if (parameters.contains(TextDecoration.Parameter.CONTENT)) argList.add(fmsg)
                            args(argList)
                        }
                        .build()
                WrappedServerChatPacket("PLAYER", component)
            } else {
                WrappedServerChatPacket("PLAYER", fmsg)
            }
        }
        is ClientboundSystemChatPacket -> WrappedServerChatPacket(if(packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
        is ClientboundCommandSuggestionsPacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
        is ClientboundPlayerInfoUpdatePacket -> {
            // An entry with a session id replaces the sender's record, with index 0 and integrity
            // restored.
            if(packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                packet.entries.forEach {
                    if(it.sessionId != null) {
                        players[it.profileId] = PlayerInfo(it.publicKey, it.sessionId, 0, true)
                    }
                }
            }

            // Wrapper action codes: ADD_PLAYER is 0 and UPDATE_DISPLAY_NAME is 1. Other actions
            // are dropped, and the removal branch uses 2.
            val actions = packet.actions.mapNotNull {
                when (it) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> null
                }
            }
            val entries = packet.entries.map {
                // The textures property is Base64-decoded and parsed as JSON, and
                // textures.SKIN.url is read from it. Any failure on the way, such as bad Base64 or
                // a missing key, leaves the URL null.
                val str = it.profile.getProperty("textures")?.value;
                val url : String? = if(str != null) {
                    try{Base64.decode(str, 0).toString(Charsets.UTF_8).let{ (JSONObject(it).getJSONObject("textures").getJSONObject("SKIN").getString("url")) }} catch(e: Exception) {null}
                } else null

                Entry(it.profile.id, it.profile.name, it.displayName, url, it.publicKey)
            }

            WrappedServerPlayerListEntryPacket(actions, entries)
        }
        is ClientboundPlayerInfoRemovePacket -> {
            // Removing the session first means later chat from these senders fails validation
            // until a new INITIALIZE_CHAT arrives.
            packet.profileIds.forEach {
                players.remove(it)
            }

            val actions = 2
            val entries = packet.profileIds.map {
                Entry(it, null, null)
            }
            WrappedServerPlayerListEntryPacket(actions, entries)
        }
        is ClientboundPlayerPositionPacket -> {
            WrappedServerPlayerPositionRotationPacket(
                packet.x,
                packet.y,
                packet.z,
                packet.yaw,
                packet.pitch,
                packet.relative.map {
                    // Each relative flag is matched by enum name. valueOf throws
                    // IllegalArgumentException if WrappedPositionElement has no constant of that
                    // name.
                    WrappedPositionElement.valueOf(it.name);
                },
                packet.teleportId
            )
        }
        is ClientboundHelloPacket -> WrappedEncryptionRequestPacket()
        is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(
            packet.channel,
            packet.data
        )
        is ClientboundOpenScreenPacket -> {
            // The generic 9xN and 3x3 containers become GENERIC_INVENTORY, and every other type
            // becomes UNUSED. The title is deserialized into a component.
            WrappedServerOpenWindowPacket(
                packet.containerId,
                when (packet.type) {
                    ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2,
                    ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5,
                    ContainerType.GENERIC_9X6, ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY;
                    else -> WrappedWindowType.UNUSED;
                },
                DefaultComponentSerializer.get().deserialize(packet.name)
            )
        }
        is ClientboundContainerSetContentPacket -> {
            // stateId is stored before the items are mapped, so the next click echoes this value.
            // Empty slots stay null.
            stateId = packet.stateId

            WrappedServerWindowItemsPacket(packet.containerId, packet.items.map {
                it?.let {
                    // The item table is indexed directly, so an id outside it throws
                    // ArrayIndexOutOfBoundsException.
                    val itemInfo = items[it.id]

                    WrappedItemStack(itemInfo.first, itemInfo.second, it.amount, it.nbt, it.id)
                }
            })
        }
        is ClientboundContainerSetSlotPacket -> {
            // Same stateId handling as for the full content packet. An empty slot produces a null
            // wrapped item.
            stateId = packet.stateId

            val item = packet.item

            val wrappedItem = item?.let {
                val itemInfo = items[item.id]

                WrappedItemStack(itemInfo.first, itemInfo.second, item.amount, item.nbt, item.id)
            }
            WrappedServerSetSlotPacket(
                packet.containerId,
                packet.slot,
                wrappedItem
            )
        }
        is ClientboundSetCarriedItemPacket -> {
            WrappedServerPlayerChangeHeldItemPacket(packet.slot)
        }
        is ClientboundContainerClosePacket -> {
            WrappedServerCloseWindowPacket(packet.containerId)
        }
        is ClientboundRespawnPacket -> {
            // Respawning may change the dimension, so height data and ultraWarm are refreshed just
            // as at login.
            val dimension = packet.dimension
            val dimensionIndex = updateDimensionType(dimension)

            WrappedServerRespawnPacket(
                dimensionIndex,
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
            WrappedResourcePacketSend(packet.url,packet.hash)
        }
        is ClientboundSectionBlocksUpdatePacket -> {
            WrappedServerMultiBlockChangePacket(
                packet.entries.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                }
            )
        }
        is ClientboundBlockUpdatePacket -> {
            WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block)
            )
        }
        is ClientboundLevelChunkWithLightPacket -> {
            // Exactly sectionCount sections are read from the chunk data, using the current
            // dimension. Before any dimension is known, the count is 0 and the section array is
            // empty.
            val buf = Unpooled.wrappedBuffer(packet.chunkData)
            val sections = Array(sectionCount) {
                MinecraftCodecHelper.instance().readChunkSection(buf, 4)
            }

            WrappedChunkDataPacket(
                packet.x,
                packet.z,
                ChunkWrapper_v1_19(packet.x, packet.z, sections)
            )
        }
        is ClientboundForgetLevelChunkPacket -> {
            WrappedUnloadChunkPacket(packet.x, packet.z)
        }
        is ClientboundMapItemDataPacket -> {
            // When the map packet carries no data, no wrapper is produced.
            packet.data?.let {
                WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
            }
        }
        is ClientboundUpdateMobEffectPacket -> {
            WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
        }
        is ClientboundRemoveMobEffectPacket -> {
            WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
        }
        is ClientboundUpdateAttributesPacket -> {
            WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                WrappedAttribute(a.type.identifier, a.value, a.modifiers.map {
                    // The modifier operation is passed as its enum ordinal.
                    WrappedAttributeModifier(it.amount, it.operation.ordinal);
                })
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
        else -> null
    }

    /**
     * Returns true only if the sender has an intact session chain and the message's signature
     * verifies. A sender with no session, or with integrity already lost, gets false straight
     * away.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val playerSession = players[sender]

        if (playerSession === null || !playerSession.hasChainIntegrity) {
            return false
        }

        // The chain breaks when a different signature arrives with an index that is not above the
        // stored one. With a stored index of 7, a new signature at 7 breaks it, while one at 8 is
        // accepted and stored.
        if (playerSession.lastSignature != null && playerSession.lastSignature?.contentEquals(messageSignature) == false && index <= playerSession.sessionIndex) {
            playerSession.hasChainIntegrity = false
        } else {
            playerSession.lastSignature = messageSignature
            playerSession.sessionIndex = index
        }

        // The fields are rebuilt in the same order _sendMessage signs them. The incoming
        // millisecond timestamp is cut to whole seconds, so 12345 ms becomes 12.
        if (playerSession.hasChainIntegrity) {
            val privateSignature = Signature.getInstance("SHA256withRSA")
            privateSignature.initVerify(playerSession.publicKey)

            privateSignature.update(Ints.toByteArray(1))
            privateSignature.update(Longs.toByteArray(sender.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(sender.leastSignificantBits))
            privateSignature.update(Longs.toByteArray(playerSession.sessionId.mostSignificantBits))
            privateSignature.update(Longs.toByteArray(playerSession.sessionId.leastSignificantBits))
            privateSignature.update(Ints.toByteArray(index))
            privateSignature.update(Longs.toByteArray(salt))
            privateSignature.update(Longs.toByteArray(timeStamp / 1000))

            content.toByteArray(Charsets.UTF_8).let { arr -> privateSignature.update(Ints.toByteArray(arr.size)); privateSignature.update(arr) }

            // An entry the server gives by index is taken from the signature cache.
            privateSignature.update(Ints.toByteArray(lastSeenMessages.size))
            lastSeenMessages.forEach {
                (it.messageSignature ?: signatureCache[it.id])?.let { privateSignature.update(it) }
            }

            // One failed verification leaves hasChainIntegrity false. Every later message from
            // this sender is then rejected by the first check until a new chat session is announced.
            playerSession.hasChainIntegrity = messageSignature != null && privateSignature.verify(messageSignature)
        }

        return playerSession.hasChainIntegrity
    }
}
