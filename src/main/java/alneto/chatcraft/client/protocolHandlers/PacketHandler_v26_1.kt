/*
 * Converts between the client's version-neutral packet layer and the v26_1 packet classes of
 * mcprotocollib. Overrides of BasePacketHandler turn client actions into serverbound packets, and
 * getPacketWrapper turns each clientbound packet into a wrapped packet or returns null after using
 * it to update handler state. That state includes chat types, dimensions, the command tree, player
 * chat sessions, the last-seen message list, the signature cache and the container state id.
 * Outgoing chat signing in _sendMessage and incoming verification in updateAndValidateSession hash
 * the same fields in the same order, and both share the last-seen list under a lock on the
 * handler. Registry data must be handled before login or respawn so dimension lookups find their
 * entry, and ChunkWrapper_v1_19 reads the minY and sectionCount those packets set.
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

import io.netty.buffer.ByteBuf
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
import org.geysermc.mcprotocollib.v26_1.protocol.codec.MinecraftTypes
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.ArgumentSignature
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.ClientCommand
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.RegistryEntry
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.ResourcePackStatus
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.chat.ChatType
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.chat.ChatTypeDecoration
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.chunk.ChunkSection
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.entity.`object`.Direction
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.entity.player.Hand
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.entity.player.HandPreference
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.entity.player.PlayerAction
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.inventory.ClickItemAction
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.inventory.ContainerActionType
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.inventory.ContainerType
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.inventory.DropItemAction
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.item.HashedStack
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.setting.ChatVisibility
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.setting.ParticleStatus
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.setting.SkinPart
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.clientbound.ClientboundPingPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.serverbound.ServerboundClientInformationPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.serverbound.ServerboundPongPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.common.serverbound.ServerboundResourcePackPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.ClientboundTickingStatePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.ClientboundEntityPositionSyncPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerRotationPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.login.clientbound.ClientboundHelloPacket
import org.geysermc.mcprotocollib.v26_1.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket

import org.json.JSONObject

/**
 * Property initializers further down run when the handler is constructed, so the block, collision
 * and item tables are read from the given resources once per handler instance and stay fixed for
 * its lifetime.
 */
class PacketHandler_v26_1(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v26_1"
    /**
     * Each command suggestion request takes the current value and then increments it, so requests
     * are numbered 1, 2, 3 and so on for as long as this handler lives.
     */
    private var tabRequests = 1

    /**
     * Only viewDistance varies between calls; the locale, full chat visibility, a single cape skin
     * part, left-hand preference, the two false flags and minimal particles are fixed values
     * passed in the constructor's argument order.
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

    /**
     * The id should be the one from a ClientboundPingPacket, which getPacketWrapper hands on as a
     * WrappedServerPingPacket carrying that id.
     */
    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports two statuses in order, accepted and then successfully loaded, back to back in one
     * call with the same pack id.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // The non-null assertion throws before anything is sent when the wrapper carries no id, so
        // neither status packet goes out in that case.
        val id = packet.id!!
        send(ServerboundResourcePackPacket(id, ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(packet.id, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // The library constructor takes the ground and collision flags first, so the arguments are
        // reordered here relative to this method's own parameters; the same holds for the two move
        // methods below.
        send(ServerboundMovePlayerPosPacket(onGround, horizontalCollision, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(onGround, horizontalCollision, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, horizontalCollision, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only text beginning with a slash produces a request, and the full text including the
        // slash is sent; the server's reply comes back through ClientboundCommandSuggestionsPacket
        // as matches plus start and length.
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Walks the nodes parsed at one context level and returns a (name, raw text) pair for each
     * argument node whose type is SignableMessageArgumentType_v26_1 and that has a parsed value,
     * in node order. For input like "msg target hello there" with a signable final argument, the
     * result would hold that argument's name paired with "hello there"; nodes that were not parsed
     * are skipped, and a context with no signable arguments yields an empty list.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String, String>>()
        for (parsedNode in context.nodes) {
            val node = parsedNode.node
            if (node is ArgumentCommandNode<*, *> && node.type is SignableMessageArgumentType_v26_1) {
                val signableArgument = context.arguments[node.name]
                if (signableArgument != null) {
                    // The range is cut out of the original input string rather than taken from the
                    // parsed value, so the text signed is exactly what the user typed for that
                    // argument.
                    val signableArgumentString = signableArgument.range.get(string)
                    list.add(Pair(node.name, signableArgumentString))
                }
            }
        }
        return list
    }

    override fun sendPlayerInputPacket(forward: Boolean, backward: Boolean, left: Boolean, right: Boolean, jump: Boolean, shift: Boolean, sprint: Boolean) {
        send(ServerboundPlayerInputPacket(forward, backward, left, right, jump, shift, sprint))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // Sends only the ground and collision flags with no position or rotation.
        send(ServerboundMovePlayerStatusOnlyPacket(onGround, horizontalCollision))
    }

    /**
     * The whole body runs under synchronized(this), the same lock used when incoming chat adds to
     * or deletes from lastSeenMessagesList, so reading the list, clearing its pending count and
     * taking chatSessionIndex values happen as one step relative to incoming messages.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            // Plain chat always goes through; text starting with a slash is sent only after a
            // ClientboundCommandsPacket has set commandNodes, and is otherwise dropped without
            // sending anything.
            if (!message.startsWith('/') || commandNodes != null) {
                // One timestamp serves both uses: epoch seconds go into each signature and epoch
                // milliseconds into the packet.
                val timestamp = Instant.now()
                // nextLong excludes its upper bound, so the salt lies in [Long.MIN_VALUE,
                // Long.MAX_VALUE); one salt is shared by every argument signature of a command.
                val salt = Random.nextLong(Long.MIN_VALUE, Long.MAX_VALUE)

                // Bit i records whether slot i of the 20-slot last-seen list holds a message; the
                // server receives this bit set alongside the signatures.
                val bitset = BitSet(20)
                val signatures = ObjectArrayList<ByteArray>()

                // Captured before the reset further down, this is the number of received messages
                // not yet acknowledged, and it goes into the packet as the offset.
                val offset = lastSeenMessagesList.pending

                // Checksum for seen messages
                var checksum = 1L

                // Slots are visited in list order, so the bit set, the signatures list and the
                // checksum all follow the same order that is later hashed into the signature.
                for ((i, msg) in lastSeenMessagesList.withIndex()) {
                    if (msg != null) {
                        bitset.set(i, true)
                        signatures.add(msg.signature)
                        // Clears the message's pending flag because this outgoing message
                        // acknowledges it.
                        msg.pending = false

                        // Checksum
                        var sigHash = 1L
                        for (b in msg.signature) {
                            // Each signature gets a 31-based polynomial hash starting at 1, with
                            // bytes added as signed values and the result kept to 32 bits. For a
                            // signature of bytes [1, 2], sigHash goes 1 to 32 to 994, and the
                            // checksum then becomes 1*31+994 = 1025.
                            sigHash = (sigHash * 31 + b) and 0xffffffffL
                        }
                        // Folds each signature hash into the running checksum with the same
                        // 31-based step and 32-bit mask, in slot order.
                        checksum = (checksum * 31 + sigHash) and 0xffffffffL
                    } else {
                        bitset.set(i, false)
                    }
                }

                // Ensure the last byte is not zero
                checksum = checksum and 0xffL
                // After keeping only the low byte, a zero result becomes 1, so the value lies in
                // 1..255; for the 1025 example above, 1025 and 0xff gives 1.
                if (checksum == 0L) {
                    checksum = 1L
                }

                // Pending messages are acknowledged through the offset field of this packet, so
                // the count restarts at zero, including when the command is then sent unsigned.
                lastSeenMessagesList.pending = 0


                // Signing needs all three values; when any is null, commands go out unsigned and
                // chat goes out with a null signature.
                val uuid = mc_client.uuid
                val chatUUID = chatSessionUUID
                val privateKey = mc_client.privateKey

                if (message.startsWith('/')) {
                    // The leading slash is removed; both the parse and the packet use the text
                    // without it.
                    val command = message.substring(1)
                    val commands = if (uuid != null && chatUUID != null && privateKey != null) {
                        // The check at the top of the method only lets commands reach this point
                        // once commandNodes has been set.
                        val commandNodes = this.commandNodes!!

                        // Parses against the server-sent command tree with this handler as the
                        // source; the resulting context carries the parsed nodes and each
                        // argument's text range.
                        val command = commandNodes.parse(StringReader(command), this)
                        val string = command.reader.string
                        val context = command.context
                        val commands = collectArguments(string, context)

                        // Brigadier puts redirected parts of a command in child contexts, so
                        // signable arguments are gathered from each child too, stopping when there
                        // is no child or a child shares the top context's root node.
                        var curr: CommandContextBuilder<BasePacketHandler>? = context.child
                        while (curr != null && curr.rootNode != context.rootNode) {
                            commands.addAll(collectArguments(string, curr))
                            curr = curr.child
                        }

                        // Each signable argument gets its own signature with the shared salt and
                        // timestamp but its own session index: with chatSessionIndex at 5 and two
                        // arguments, they are signed with 5 and 6 and the index ends at 7.
                        commands.map { argument ->
                            val second = argument.second

                            // The signed fields are a version int of 1, the player UUID, the chat
                            // session UUID, the index, the salt, the timestamp in seconds, the
                            // length-prefixed message bytes, then the count and bytes of every
                            // last-seen signature; Guava writes these integers big-endian.
                            val signatureValidator = Signature.getInstance("SHA256withRSA")
                            signatureValidator.initSign(mc_client.privateKey)

                            // Header
                            signatureValidator.update(Ints.toByteArray(1))

                            // Uuid
                            signatureValidator.update(Longs.toByteArray(uuid.mostSignificantBits))
                            signatureValidator.update(Longs.toByteArray(uuid.leastSignificantBits))

                            // Uuid
                            signatureValidator.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            signatureValidator.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                            // Index
                            signatureValidator.update(Ints.toByteArray(chatSessionIndex.also {
                                // also passes the value as it was before the increment, so the
                                // signature uses the current index and the field moves on by one.
                                chatSessionIndex = it + 1
                            }))

                            // Salt
                            signatureValidator.update(Longs.toByteArray(salt))

                            // Timestamp
                            signatureValidator.update(Longs.toByteArray(timestamp.epochSecond))

                            // Message
                            val strBytes = second.toByteArray()
                            // The prefix is the UTF-8 byte count, not the character count: a
                            // two-character string with one accented letter is prefixed with 3.
                            signatureValidator.update(Ints.toByteArray(strBytes.size))
                            signatureValidator.update(strBytes)

                            // The count and then each signature in slot order tie this signature
                            // to the exact set of messages marked in the bit set.
                            signatureValidator.update(Ints.toByteArray(signatures.size))
                            for (element in signatures) {
                                signatureValidator.update(element)
                            }

                            // Sign
                            val signature = signatureValidator.sign()

                            // Pairs the argument's node name with its signature so the server can
                            // match each signature to its argument.
                            ArgumentSignature(argument.first, signature)
                        }
                    } else {
                        // Without a key pair and session there are no argument signatures; the
                        // unsigned packet is chosen below anyway.
                        emptyList()
                    }
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        // The signed command packet carries the milliseconds timestamp, salt,
                        // argument signatures, offset, bit set and the checksum narrowed to a
                        // byte.
                        send(ServerboundChatCommandSignedPacket(command, timestamp.toEpochMilli(), salt, commands, offset, bitset, checksum.toByte()))
                    } else {
                        // Sent when signing data is missing; the last-seen bookkeeping above has
                        // still run.
                        send(ServerboundChatCommandPacket(command))
                    }
                } else {
                    // Builds the signature over the whole message with the same field order as the
                    // argument signatures, taking one session index per message.
                    val signature = if (uuid != null && chatUUID != null && privateKey != null) {
                        val signatureValidator = Signature.getInstance("SHA256withRSA")
                        signatureValidator.initSign(mc_client.privateKey)

                        // Header
                        signatureValidator.update(Ints.toByteArray(1))

                        // Uuid
                        signatureValidator.update(Longs.toByteArray(uuid.mostSignificantBits))
                        signatureValidator.update(Longs.toByteArray(uuid.leastSignificantBits))

                        // Uuid
                        signatureValidator.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                        signatureValidator.update(Longs.toByteArray(chatUUID.leastSignificantBits))

                        // Index
                        signatureValidator.update(Ints.toByteArray(chatSessionIndex.also {
                            chatSessionIndex = it + 1
                        }))

                        // Salt
                        signatureValidator.update(Longs.toByteArray(salt))

                        // Timestamp
                        signatureValidator.update(Longs.toByteArray(timestamp.epochSecond))

                        // Message
                        val strBytes = message.toByteArray()
                        signatureValidator.update(Ints.toByteArray(strBytes.size))
                        signatureValidator.update(strBytes)

                        signatureValidator.update(Ints.toByteArray(signatures.size))
                        for (element in signatures) {
                            signatureValidator.update(element)
                        }

                        // Sign
                        signatureValidator.sign()
                    } else {
                        null
                    }
                    // The signature may be null when signing data is missing; here the checksum is
                    // passed as an Int in 1..255 rather than narrowed to a byte.
                    send(ServerboundChatPacket(message, timestamp.toEpochMilli(), salt, signature, offset, bitset, checksum.toInt()))
                }
            }
        }
    }

    /**
     * items is indexed by the protocol item id and gives a legacy id and data pair, so an id
     * outside the table throws; the protocol id is still kept as originalId, which windowClick
     * uses to build the hashed stack.
     */
    private fun createWrappedItemStack(item: ItemStack): WrappedItemStack {
        val res = items[item.id]
        val legacyId = res.first
        val legacyData = res.second

        // A custom name wins over the item name; when the item has no component patch or neither
        // name is set, name stays null.
        val name = (item.dataComponentsPatch?.get(DataComponentTypes.CUSTOM_NAME)
                ?: item.dataComponentsPatch?.get(DataComponentTypes.ITEM_NAME))
            ?.let {
                DefaultComponentSerializer.get().serialize(
                    it   // Component
                )
            }

        // Each lore line is serialized on its own; lore is null when the item has no lore
        // component.
        val lore = (item.dataComponentsPatch?.get(DataComponentTypes.LORE))
            ?.map {
                DefaultComponentSerializer.get().serialize(
                    it    // Component
                )
            }?.toTypedArray()

        return WrappedItemStack(
            legacyId,
            legacyData,
            name,
            lore,
            item.amount,
            item.id
        )
    }

    override fun respawn() {
        // Asks the server to respawn the player; no other state here changes.
        send(ServerboundClientCommandPacket(ClientCommand.PERFORM_RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        // Key.key parses a namespaced id such as "namespace:path"; a channel without a colon takes
        // Adventure's default minecraft namespace.
        send(ServerboundCustomPayloadPacket(Key.key(channel), data))
    }

    /**
     * The teleport is confirmed only when an id is given, and the position and rotation are always
     * reported afterwards with both flags false, in that order.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendClientTickEnd() {
        // Singleton packet with no fields; the same holds for the loaded packet below.
        send(ServerboundClientTickEndPacket.INSTANCE)
    }

    override fun sendPlayerLoaded() {
        send(ServerboundPlayerLoadedPacket.INSTANCE)
    }

    /**
     * Always uses the main hand with zero rotation and the current sequence number, then advances
     * the counter.
     */
    override fun useItem(item: WrappedItemStack) {
        send(
            ServerboundUseItemPacket(
                Hand.MAIN_HAND,
                sequence,
                0f,
                0f
            )
        )
        sequence++
    }

    /**
     * The drop is sent with a zero position and the DOWN face; singleDrop selects dropping one
     * item or the whole stack, and the shared sequence counter advances afterwards.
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
        // Passes the slot straight through, so it must be a valid held-item slot index.
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        // Closes the given container id with no local bookkeeping.
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * The click carries the stateId from the last container content or slot packet and a hashed
     * stack built from the item's protocol id and amount with empty component maps; no changed
     * slots are reported.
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

    /**
     * Same click packet as windowClick but with the drop action type and no carried item;
     * singleDrop picks dropping from the selected slot or the whole stack.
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
     * Every non-null assertion here throws when the session UUID, certificates or public key are
     * missing; the expiry goes as epoch milliseconds and the key signature is Base64-decoded with
     * flags 0.
     */
    override fun sendChatSessionPacket() {
        send(
            ServerboundChatSessionUpdatePacket(
                chatSessionUUID!!,
                mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(),
                mc_client.publicKey!!,
                Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)
            )
        )
    }

    // Set the id corresponding to the current dimension type
    // and updates minY for this dimension
    private fun updateDimensionType(dimensionId: Key): Int {
        // An unknown key leaves minY and sectionCount as they were and makes the method return -1
        // with the ultra-warm flag false.
        val dimension = dimensions[dimensionId]
        if (dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            val height = dimension.height

            // Counts the 16-block sections from minY up to the top block, with shr rounding down
            // for negatives. For minY -64 and height 384: (384-64-1) shr 4 = 19, plus 1 is 20,
            // minus (-64 shr 4 = -4) gives 24; for minY 0 and height 256 it gives 15+1-0 = 16.
            sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)
            // Stored chunks compute their heights from minY, so the client is told to refresh
            // chunk data only when minY actually changed.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }

        currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Reads only the "color" name and the "italic" flag; any other keys are ignored, and a null
     * tag gives an empty style.
     */
    fun nbtMapToStyle(styleTag: NbtMap?): Style {
        val builder = Style.style()

        if (styleTag != null) {
            if (styleTag.containsKey("color")) {
                // The value comes from the named-colour table; a name it does not know gives null.
                builder.color(NamedTextColor.NAMES.value(styleTag.getString("color")))
            }
            if (styleTag.containsKey("italic")) {
                if (styleTag.getBoolean("italic")) {
                    builder.decorate(net.kyori.adventure.text.format.TextDecoration.ITALIC)
                }
            }
        }

        return builder.build()
    }

    /**
     * Converts an inline chat decoration into the form stored in chatTypes, so registry and inline
     * chat types are rendered by the same code.
     */
    fun toTextDecoration(translationKey: String, style: NbtMap, parameters: List<ChatTypeDecoration.Parameter>): TextDecoration {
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
     * Returns a wrapper for packets the client acts on and null for packets used only to update
     * state here or not handled at all.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundEntityPositionSyncPacket -> {
                WrappedSyncEntityPosition(
                    packet.id,
                    packet.position,
                    packet.deltaMovement,
                    packet.yRot,
                    packet.xRot,
                    packet.isOnGround
                )
            }

            is ClientboundLoginFinishedPacket -> {
                WrappedClientboundGameProfilePacket(packet.profile.id)
            }

            is ClientboundRegistryDataPacket -> {
                // The entry's position in the registry is the id that chat packets later refer to;
                // entries without a "chat" compound are skipped, so their ids find nothing and the
                // raw message is shown.
                if (packet.registry.value() == "chat_type") {
                    packet.entries.forEachIndexed { idx, it: RegistryEntry ->
                        val chat = it.data?.getCompound("chat")
                        if (chat != null) {
                            val translationKey = chat.getString("translation_key")

                            val styleTag = chat.getCompound("style")
                            val style = nbtMapToStyle(styleTag)

                            val parameters = EnumSet.noneOf(TextDecoration.Parameter::class.java)
                            chat.getList("parameters", NbtType.STRING).forEach {
                                // Parameter names are uppercased to match the enum, so "sender"
                                // becomes SENDER; an unknown name throws.
                                parameters.add(TextDecoration.Parameter.valueOf(it.uppercase()))
                            }

                            chatTypes.put(idx, TextDecoration(translationKey, style, parameters))
                        }
                    }
                }
                if (packet.registry.value() == "dimension_type") {
                    packet.entries.forEachIndexed { idx, it: RegistryEntry ->
                        val id = it.id
                        dimensions.put(id, MinecraftDimension(0, 255, 0))

                        // Without data, min_y falls back to 0 and height to 256.
                        val min_y = it.data?.getInt("min_y") ?: 0
                        val height = it.data?.getInt("height", 256) ?: 256

                        // Only a dimension whose path is the_nether defaults to ultra-warm when
                        // the entry does not state it.
                        val netherDefaultUltrawarm = id.toString().substringAfter(':') == "the_nether"
                        val ultrawarm = it.data?.getBoolean("ultrawarm", netherDefaultUltrawarm) ?: netherDefaultUltrawarm

                        // Stores the registry index as the dimension's id and keeps a reverse map,
                        // because login and respawn name their dimension by that integer index.
                        dimensions.put(id, MinecraftDimension(idx, height, min_y, ultrawarm))
                        dimensionIdToName.put(idx, id)
                    }
                }
                null
            }

            is ClientboundLoginPacket -> {
                // The dimension arrives as an integer index, which is turned back into a registry
                // key before updating the height data.
                val id = updateDimensionType(
                    dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)
                )
                WrappedServerJoinGamePacket(packet.entityId, id, currentUltraWarm)
            }

            is ClientboundDisguisedChatPacket -> {
                // A chat type is either an id into the registry map or an inline definition
                // converted on the spot; a registry id with no entry gives null.
                val chatTypeVal = (if (packet.chatType.isId) {
                    chatTypes.get(packet.chatType.id())
                } else {
                    val translationKey = (packet.chatType.custom() as ChatType).chat().translationKey()
                    val style = (packet.chatType.custom() as ChatType).chat().style()
                    val parameters = (packet.chatType.custom() as ChatType).chat().parameters()
                    toTextDecoration(translationKey, style, parameters)
                })

                if (chatTypeVal != null) {
                    // Arguments are added in a fixed order of target, sender, then content, each
                    // only when the decoration lists it.
                    val component = Component.translatable()
                        .key(chatTypeVal.translationKey())
                        .style(chatTypeVal.style())
                        .args(ArrayList<Component>().also { args ->
                            chatTypeVal.parameters().apply {
                                if (contains(TextDecoration.Parameter.TARGET)) {
                                    args.add(packet.targetName)
                                }

                                if (contains(TextDecoration.Parameter.SENDER)) {
                                    args.add(packet.name)
                                }

                                if (contains(TextDecoration.Parameter.CONTENT)) {
                                    args.add(packet.message)
                                }
                            }
                        })
                        .build()

                    WrappedServerChatPacket("PLAYER", component)
                } else {
                    // With no known chat type the message is shown without decoration.
                    WrappedServerChatPacket("PLAYER", packet.message)
                }
            }

            is ClientboundDeleteChatPacket -> {
                val signature = packet.messageSignature
                if (signature != null && signature.messageSignature != null) {
                    // Removes the deleted signature under the same lock as _sendMessage, so the
                    // removal and an outgoing message's reading of the list cannot interleave.
                    synchronized(this) {
                        lastSeenMessagesList.remove(signature.messageSignature!!)
                    }
                }
                null
            }

            is ClientboundCommandsPacket -> {
                // Rebuilds a brigadier tree from the flat node array starting at the root index;
                // setting commandNodes is what lets _sendMessage send commands.
                val node = CommandResolver_v26_1(packet.nodes)
                    .resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>
                commandNodes = CommandDispatcher(node)
                null
            }

            is ClientboundPlayerChatPacket -> {
                // Only messages without unsigned content are checked; the call also updates the
                // sender's chain state as a side effect.
                val verified: Boolean = if (packet.unsignedContent == null) {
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
                // The cache is updated after verification, so verification sees the cache as it
                // was before this message; each last-seen entry is resolved from its full
                // signature or from the cache by id.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Server-supplied unsigned content replaces the signed text for display when
                // present.
                val message: Component = packet.unsignedContent ?: Component.text(packet.content)
                if (packet.messageSignature != null && packet.messageSignature.isNotEmpty()) {
                    synchronized(this) {
                        lastSeenMessagesList.add(packet.messageSignature!!, true)
                        // Once more than 64 received messages are unacknowledged, an ack with that
                        // count is sent and the count is reset; the 65th such message triggers an
                        // ack of 65.
                        if (lastSeenMessagesList.pending > 64) {
                            send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                            lastSeenMessagesList.pending = 0
                        }
                    }
                }

                // Same chat-type resolution and argument ordering as the disguised chat case, but
                // with the possibly replaced message as the content.
                val component = (if (packet.chatType.isId) {
                    chatTypes.get(packet.chatType.id())
                } else {
                    val translationKey = (packet.chatType.custom() as ChatType).chat().translationKey()
                    val style = (packet.chatType.custom() as ChatType).chat().style()
                    val parameters = (packet.chatType.custom() as ChatType).chat().parameters()
                    toTextDecoration(translationKey, style, parameters)
                }).let { chatTypeVal ->
                    if (chatTypeVal != null) {
                        Component.translatable()
                            .key(chatTypeVal.translationKey())
                            .style(chatTypeVal.style())
                            .args(ArrayList<Component>().also { args ->
                                chatTypeVal.parameters().apply {
                                    if (contains(TextDecoration.Parameter.TARGET)) {
                                        args.add(packet.targetName)
                                    }

                                    if (contains(TextDecoration.Parameter.SENDER)) {
                                        args.add(packet.name)
                                    }

                                    if (contains(TextDecoration.Parameter.CONTENT)) {
                                        args.add(message)
                                    }
                                }
                            })
                            .build()
                    } else {
                        message
                    }
                }

                WrappedServerChatPacket("PLAYER", component)
            }

            is ClientboundSystemChatPacket -> {
                // Overlay messages become NOTIFICATION and all others OTHER.
                WrappedServerChatPacket(
                    if (packet.isOverlay) {
                        "NOTIFICATION"
                    } else {
                        "OTHER"
                    },
                    packet.content
                )
            }

            is ClientboundCommandSuggestionsPacket -> {
                // Passes the matches with the start and length of the replaced span in the input.
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }

            is ClientboundPlayerInfoUpdatePacket -> {
                // Registers or replaces the sender's session with index 0 and chain integrity set,
                // which also restores integrity lost earlier; entries without a session id are
                // skipped.
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    packet.entries.forEach {
                        if (it.sessionId != null) {
                            players.put(it.profileId, PlayerInfo(it.publicKey, it.sessionId, 0, true))
                        }
                    }
                }

                // Add and display-name updates become codes 0 and 1 and every other action is
                // dropped; removals use code 2 in the remove case below.
                val actions = packet.actions.mapNotNull {
                    when (it) {
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        else -> null
                    }
                }

                val entries = packet.entries.map {
                    // The textures property is Base64-encoded JSON, and only the skin URL is kept;
                    // any decode or lookup failure leaves it null instead of failing the packet.
                    val texturesProperty = it.profile?.getProperty("textures")?.value
                    val textures = if (texturesProperty != null) {
                        try {
                            JSONObject(String(Base64.decode(texturesProperty, 0))).getJSONObject("textures")
                                .getJSONObject("SKIN").getString("url")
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
                        textures,
                        it.publicKey
                    )
                }

                WrappedServerPlayerListEntryPacket(actions, entries)
            }

            is ClientboundPlayerInfoRemovePacket -> {
                // Dropping the session means later chat from these players is reported as
                // unverified.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                WrappedServerPlayerListEntryPacket(2, packet.profileIds.map {
                    Entry(
                        it,
                        null,
                        null
                    )
                })
            }

            is ClientboundPlayerPositionPacket -> {
                WrappedServerPlayerPositionRotationPacket(
                    packet.position.x,
                    packet.position.y,
                    packet.position.z,
                    packet.yRot,
                    packet.xRot,
                    packet.relatives.map {
                        // Relative flags are mapped by enum name, so a name missing from
                        // WrappedPositionElement throws.
                        WrappedPositionElement.valueOf(it.name)
                    },
                    packet.id,
                    Vec3D(packet.deltaMovement.x, packet.deltaMovement.y, packet.deltaMovement.z)
                )
            }

            is ClientboundPlayerRotationPacket -> {
                WrappedServerPlayerRotationPacket(
                    packet.yRot,
                    packet.xRot,
                    packet.isRelativeY,
                    packet.isRelativeX
                )
            }

            is ClientboundHelloPacket -> {
                // The wrapper carries no data from the request.
                WrappedEncryptionRequestPacket()
            }

            is ClientboundCustomPayloadPacket -> {
                WrappedServerPluginMessagePacket(packet.channel.asString(), packet.data)
            }

            is ClientboundOpenScreenPacket -> {
                WrappedServerOpenWindowPacket(
                    packet.containerId,
                    when (packet.type) {
                        // Only generic row-based containers and the 3x3 layout are treated as a
                        // generic inventory; every other screen type is UNUSED.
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
                // The state id is stored so that later clicks carry the server's latest value;
                // empty slots stay null in the item list.
                stateId = packet.stateId
                WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map {
                        if (it != null) {
                            createWrappedItemStack(it)
                        } else {
                            null
                        }
                    }
                )
            }

            is ClientboundContainerSetSlotPacket -> {
                // A single slot update also refreshes the state id; an empty slot is passed on as
                // a null item.
                stateId = packet.stateId
                WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    packet.item?.let { createWrappedItemStack(it) }
                )
            }

            is ClientboundSetHeldSlotPacket -> {
                // Passes the new held slot index through unchanged.
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }

            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }

            is ClientboundRespawnPacket -> {
                // Respawn repeats the login dimension lookup, which can change minY and the
                // section count.
                val id = updateDimensionType(
                    dimensionIdToName.get(packet.commonPlayerSpawnInfo.dimension)
                )
                WrappedServerRespawnPacket(id, currentUltraWarm)
            }

            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }

            is ClientboundResourcePackPushPacket -> {
                // Passes the URL, hash and pack id; sendResourcePackStatusLoaded later reads the
                // id from this wrapper.
                WrappedResourcePacketSend(packet.url, packet.hash, packet.id)
            }

            is ClientboundSectionBlocksUpdatePacket -> {
                // Each block change in the section becomes one record with its position and block
                // state.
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
                // Sections are read one after another from one buffer, one per sectionCount, so
                // the dimension must be set before chunks arrive or the section count will not
                // match the data.
                val dataIn: ByteBuf = Unpooled.wrappedBuffer(packet.chunkData)
                val chunk = ChunkWrapper_v1_19(
                    packet.x,
                    packet.z,
                    Array(sectionCount) {
                        // Each section is decoded with the block table size and the biomes value
                        // as the palette sizes.
                        MinecraftTypes.readChunkSection(
                            dataIn,
                            blockIdMap.size,
                            biomes
                        )
                    }
                )
                WrappedChunkDataPacket(packet.x, packet.z, chunk)
            }

            is ClientboundForgetLevelChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }

            is ClientboundMapItemDataPacket -> {
                // A map update without pixel data yields null.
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
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }

            is ClientboundUpdateAttributesPacket -> {
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map { a ->
                        WrappedAttribute(a.type.identifier.toString(), a.value, a.modifiers.map {
                            // The modifier operation is passed as its ordinal.
                            WrappedAttributeModifier(it.amount, it.operation.ordinal)
                        })
                    }
                )
            }

            is ClientboundExplodePacket -> {
                // Only the player knockback is used; an explosion without it yields null.
                packet.playerKnockback?.let {
                    WrappedExplosionKnockbackPacket(
                        it.x,
                        it.y,
                        it.z
                    )
                }
            }

            is ClientboundSetEntityMotionPacket -> {
                // Velocity is copied into a Vec3D for the given entity.
                WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(packet.movement.x, packet.movement.y, packet.movement.z)
                )
            }

            is ClientboundPingPacket -> {
                // Carries the ping id that sendPongPacket is meant to echo back.
                WrappedServerPingPacket(packet.id)
            }

            is ClientboundTickingStatePacket -> {
                WrappedTickingStatePacket(packet.isFrozen, packet.tickRate)
            }

            is ClientboundChunkBatchStartPacket -> {
                // Records when the batch started so the finish handler can time the batch.
                chunkBatchStartTime = System.currentTimeMillis()
                null
            }

            is ClientboundChunkBatchFinishedPacket -> {
                // At least 1 ms is used so the division never divides by zero. For 20 chunks over
                // 100 ms, 20*50/100 gives 10 chunks per 50 ms tick as the requested rate.
                val ms = maxOf(1L, System.currentTimeMillis() - chunkBatchStartTime)
                val desiredChunksPerTick = (packet.batchSize * 50.0f) / ms // ms per tick
                send(ServerboundChunkBatchReceivedPacket(desiredChunksPerTick))
                null
            }

            else -> null
        }
    }

    /**
     * Tracks each sender's message chain and verifies the signature, returning true only when the
     * sender has a registered session whose chain is still intact after this message.
     */
    private fun updateAndValidateSession(
        sender: UUID,
        content: String,
        messageSignature: ByteArray?,
        index: Int,
        chain: List<MessageSignature>,
        salt: Long,
        timeStamp: Long
    ): Boolean {
        val player = players[sender]
        if (player != null && player.hasChainIntegrity) {
            if (player.lastSignature != null) {
                // A new signature whose index is not above the last one breaks the chain: with the
                // last index 4, a different signature at index 4 is rejected while index 5 is
                // recorded; a repeat of the same signature is accepted.
                if (!Arrays.equals(player.lastSignature, messageSignature) && index <= player.sessionIndex) {
                    player.hasChainIntegrity = false
                } else {
                    player.lastSignature = messageSignature
                    player.sessionIndex = index
                }
            } else {
                // Update the signature
                player.lastSignature = messageSignature
                player.sessionIndex = index
            }
        }

        if (player != null && player.hasChainIntegrity) {
            // Rebuilds the same byte layout that _sendMessage signs, using the sender's UUID, the
            // session id from PlayerInfo and the packet's index.
            val signatureValidator = Signature.getInstance("SHA256withRSA")
            signatureValidator.initVerify(player.publicKey)

            signatureValidator.update(Ints.toByteArray(1))

            // Uuid
            signatureValidator.update(Longs.toByteArray(sender.mostSignificantBits))
            signatureValidator.update(Longs.toByteArray(sender.leastSignificantBits))

            // Uuid
            signatureValidator.update(Longs.toByteArray(player.sessionId.mostSignificantBits))
            signatureValidator.update(Longs.toByteArray(player.sessionId.leastSignificantBits))

            // Index
            signatureValidator.update(Ints.toByteArray(index))

            // Salt
            signatureValidator.update(Longs.toByteArray(salt))

            // Timestamp
            signatureValidator.update(Longs.toByteArray(timeStamp / 1000))

            val strBytes = content.toByteArray()
            signatureValidator.update(Ints.toByteArray(strBytes.size))
            signatureValidator.update(strBytes)

            // An entry the server gives by index is taken from the signature cache.
            signatureValidator.update(Ints.toByteArray(chain.size))

            // Each chain entry comes either in full from the packet or from the signature cache by
            // id.
            for (signature in chain) {
                (signature.messageSignature ?: signatureCache[signature.id])?.let { signatureValidator.update(it) }
            }

            // A failed check or a missing signature clears integrity, and later messages from this
            // player return false without verification until INITIALIZE_CHAT registers the session
            // again.
            player.hasChainIntegrity = messageSignature != null && signatureValidator.verify(messageSignature)
        }

        return player != null && player.hasChainIntegrity
    }

    val biomes = 65

    /**
     * Indexed by block state id; ChunkWrapper_v1_19.getBlock returns null for ids outside this
     * table.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v26_1"))

    override fun getCollisions() = collisions
    /**
     * Loaded once at construction and returned as is by getCollisions.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v26_1"))

    /**
     * Each entry holds the legacy id and data for the protocol item id at that index.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v26_1"))

    /**
     * Holds 20 slots, matching the 20-bit set built in _sendMessage; guarded by the handler lock
     * wherever it is touched.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Filled from each player chat packet so that later chain entries given only by id can be
     * resolved.
     */
    private val signatureCache = SignatureCache()

    /**
     * Shared by useItem and dropItemInHand, so each of those actions goes out with its own number.
     */
    var sequence = 0

    /**
     * Null until the server sends its command tree; while null, commands are not sent.
     */
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null

    /**
     * Updated by container content and slot packets and sent with every container click.
     */
    var stateId = 0

    /**
     * As an inner class it reads the handler's current minY and blockIdMap, so a later change of
     * minY shifts existing chunks too, which is why updateDimensionType notifies the client.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) :
        ChunkWrapper() {

        override val chunkMinY: Int get() {
            return minY
        }

        override val chunkMaxY: Int get() {
            // With minY -64 and 24 sections this gives -64+384-1 = 319.
            return minY + chunks.size * 16 - 1
        }

        /**
         * Height is made relative to minY and split into section and local height: with minY -64,
         * y = 100 becomes 164, which is section 10 and local 4. Heights below minY floor to a
         * negative section and return null, as do block ids outside the table.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val y = y - minY
            return chunks.getOrNull(Math.floorDiv(y, 16))?.getBlock(x, y % 16, z)
                ?.let { if (it in blockIdMap.indices) blockIdMap[it] else null }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val y = y - minY
            // The base class receives the already shifted height, not the world height.
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.setBlock(x, y % 16, z, id)
        }
    }

    /**
     * Both are set by updateDimensionType from login and respawn and read when chunks are parsed
     * and queried.
     */
    var sectionCount = 0
    var minY = 0

    /**
     * Milliseconds at the last batch start, used only by the batch-finished handler.
     */
    private var chunkBatchStartTime = 0L

    /**
     * Keyed by the chat type's registry index.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration>()
    /**
     * Updated together with the dimension and reported in join and respawn wrappers.
     */
    private var currentUltraWarm = false
    /**
     * Keyed by registry key; the stored dimension's id is its registry index.
     */
    private val dimensions = HashMap<Key, MinecraftDimension>()
    /**
     * Reverse lookup from registry index to key for login and respawn.
     */
    private val dimensionIdToName = Int2ObjectOpenHashMap<Key>()
    /**
     * Keyed by profile UUID; entries are added by INITIALIZE_CHAT and removed by the player info
     * remove packet.
     */
    private val players = HashMap<UUID, PlayerInfo>()
}
