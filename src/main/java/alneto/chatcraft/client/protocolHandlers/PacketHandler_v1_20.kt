/*
 * Adapts the 1.20 protocol to the client's version-neutral handler: incoming library packets are
 * turned into wrapped packet types, and the base handler's actions are turned into outgoing
 * serverbound packets. While translating, it keeps per-connection state that later packets depend
 * on: dimension layout, chat decorations, the server's command tree, players' chat sessions, the
 * last-seen message window and the container state id. Outgoing chat and signable command
 * arguments are signed with the user's private key. The byte layout used for signing is the same
 * one used to verify incoming player chat. Chunks are decoded with the section count from the
 * latest login or respawn, so those packets must be handled before chunk data.
 */
package alneto.chatcraft.client.protocolHandlers

import alneto.chatcraft.client.data.BoundingBox
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_20.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_20.protocol.data.game.ArgumentSignature
import com.github.steveice10.mc.v1_20.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_20.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_20.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_20.protocol.data.game.chat.MessageSignature
import com.github.steveice10.mc.v1_20.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_20.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_20.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_20.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_20.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_20.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_20.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_20.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_20.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_20.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_20.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_20.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundDeleteChatPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundDisguisedChatPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundChatAckPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_20.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_20.protocol.packet.login.clientbound.ClientboundGameProfilePacket
import com.github.steveice10.mc.v1_20.protocol.packet.login.clientbound.ClientboundHelloPacket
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

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.ObjectArrayList

import java.security.Signature
import java.time.Instant
import java.util.Arrays
import java.util.BitSet
import java.util.UUID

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
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.cloudburstmc.math.vector.Vector3i
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

class PacketHandler_v1_20(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_20"
    
    /**
     * The shapes are read once, when the handler is constructed, from the bundled collisions
     * resource for this protocol. Every call returns that same array.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_20"))

    /**
     * Only slash-prefixed input is sent. Plain chat gets no suggestion request. Each request takes
     * the current tabRequests value and then increments it, so the first id is 1.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Walks one parse context and returns (argument name, raw argument text) pairs, but only for
     * arguments of the signable message type. Other argument types are skipped, because only these
     * get signatures in a chat command packet. The text is cut from the full command string using
     * the argument's parsed range, so it keeps the user's exact spelling.
     */
    fun collectArguments(string: String, context: CommandContextBuilder<BasePacketHandler>): ArrayList<Pair<String, String>> {
        return ArrayList<Pair<String, String>>().apply {
            context.nodes.forEach {
                val node = it.node

                if (node is ArgumentCommandNode<*, *>) {
                    if (node.type is SignableMessageArgumentType_v1_20) {
                        context.arguments[node.name]?.let { argument ->
                            val signableArgument = argument.range.get(string)
                            add(Pair(node.name, signableArgument))
                        }
                    }
                }
            }
        }
    }

    /**
     * Locks on the handler because the last-seen list and chatSessionIndex are also changed by
     * incoming player chat, which locks on the same object.
     */
    override fun _sendMessage(message: String, component: Component?) {
        synchronized(this) {
            if (message.startsWith('/') && commandNodes == null) {
                //We can't execute commands if we didn't receive command packet.
                return
            }

            // One timestamp is used for both the signed payload (epoch seconds) and the packet
            // (epoch milliseconds), so the two agree.
            val timestamp = Instant.now()
            val salt = 0L
            // The bitset has one bit per slot of the 20-entry last-seen list. Bit i is set when
            // slot i holds a signature. The same signatures, in slot order, go into the signed
            // payload.
            val bitset = BitSet(20)
            val signatures = ObjectArrayList<ByteArray>()
            // The pending count is captured before it is reset. It is sent as the acknowledgement
            // offset, so sending this message acknowledges everything seen since the last
            // acknowledgement.
            val offset = lastSeenMessagesList.pending
            lastSeenMessagesList.forEachIndexed { i, last ->
                if (last != null) {
                    bitset.set(i, true)
                    signatures.add(last.signature)
                    // Marking each included entry as no longer pending shows it has now been
                    // acknowledged to the server.
                    last.pending = false
                } else {
                    bitset.set(i, false)
                }
            }
            lastSeenMessagesList.pending = 0

            val uuid = mc_client.uuid
            val chatUUID = chatSessionUUID
            val privateKey = mc_client.privateKey

            if (message.startsWith('/')) {
                val commandStr = message.substring(1)
                // Signatures are made only when the user uuid, the chat session id and the private
                // key are all present. Otherwise the command goes out with an empty signature
                // list.
                val commandSignatures: List<ArgumentSignature> =
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        // The command is parsed against the command tree the server sent, so the
                        // argument boundaries match the server's own parse. The elvis return only
                        // fires when no tree is set.
                        val command = commandNodes?.parse(StringReader(commandStr), this) ?: return
                        val string = command.reader.string
                        val context = command.context
                        // Starts with the top-level context, then follows child contexts for
                        // redirected or forked commands. It stops at the end of the chain or when
                        // a child's root is the same as the outer root. For example, a command
                        // that redirects into a nested command would add that inner command's
                        // signable arguments too.
                        val commands = ArrayList<Pair<String, String>>(collectArguments(string, context)).apply {
                            val child = context.child
                            var curr = child
                            while (curr != null && curr.rootNode != context.rootNode) {
                                addAll(collectArguments(string, curr))
                                curr = curr.child
                            }
                        }

                        // Each signable argument gets its own signature. Each one uses up one
                        // chatSessionIndex, so a command with two signable arguments moves the
                        // index forward by two.
                        commands.map {
                            val signature = Signature.getInstance("SHA256withRSA")
                            signature.initSign(mc_client.privateKey)
                            // Payload order: version int 1, sender uuid halves, session uuid
                            // halves, session index, salt, timestamp in seconds, length-prefixed
                            // UTF-8 text, then the count and bytes of the acknowledged signatures.
                            // updateAndValidateSession rebuilds this same order for verification.
                            signature.update(Ints.toByteArray(1))
                            signature.update(Longs.toByteArray(uuid.mostSignificantBits))
                            signature.update(Longs.toByteArray(uuid.leastSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            signature.update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            signature.update(Ints.toByteArray(chatSessionIndex++))
                            signature.update(Longs.toByteArray(salt))
                            signature.update(Longs.toByteArray(timestamp.epochSecond))

                            // For a command argument, only the argument text is signed, not the
                            // whole command string.
                            val strBytes = it.second.toByteArray()
                            signature.update(Ints.toByteArray(strBytes.size))
                            signature.update(strBytes)

                            signature.update(Ints.toByteArray(signatures.size))
                            signatures.forEach { messageSignature -> signature.update(messageSignature) }
                            ArgumentSignature(it.first, signature.sign())
                        }
                    } else {
                        listOf()
                    }

                send(
                    ServerboundChatCommandPacket(
                        commandStr,
                        timestamp.toEpochMilli(),
                        salt,
                        commandSignatures,
                        offset,
                        bitset
                    )
                )
            } else {
                // Plain chat follows the same rules as commands. It is signed only when uuid,
                // session id and key are all present; otherwise a null signature is sent.
                val signature: ByteArray? =
                    if (uuid != null && chatUUID != null && privateKey != null) {
                        val signature = Signature.getInstance("SHA256withRSA").apply {
                            initSign(mc_client.privateKey)
                            update(Ints.toByteArray(1))
                            update(Longs.toByteArray(uuid.mostSignificantBits))
                            update(Longs.toByteArray(uuid.leastSignificantBits))
                            update(Longs.toByteArray(chatUUID.mostSignificantBits))
                            update(Longs.toByteArray(chatUUID.leastSignificantBits))
                            update(Ints.toByteArray(chatSessionIndex++))
                            update(Longs.toByteArray(salt))
                            update(Longs.toByteArray(timestamp.epochSecond))

                            // The whole message text is signed here, length-prefixed with its
                            // UTF-8 byte count. For example, "hi" adds the int 2 followed by two
                            // bytes.
                            val strBytes = message.toByteArray()
                            update(Ints.toByteArray(strBytes.size))
                            update(strBytes)

                            update(Ints.toByteArray(signatures.size))
                            signatures.forEach {
                                update(it)
                            }
                        }

                        signature.sign()
                    } else {
                        null
                    }

                send(ServerboundChatPacket(message, timestamp.toEpochMilli(), salt, signature, offset, bitset))
            }
        }
    }

    /**
     * Asks the server to respawn the player. The result comes back as a respawn packet, which
     * resets the dimension layout.
     */
    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    /**
     * Announces the client's chat session: the session uuid, when the certificate expires, the
     * public key, and the key signature decoded from base64. Every nullable value is
     * force-unwrapped, so this throws if the session or certificates have not been set up yet.
     */
    override fun sendChatSessionPacket() {
        send(ServerboundChatSessionUpdatePacket(chatSessionUUID!!, mc_client.userInfo.certificates!!.certificatesExpiresAt.toEpochMilli(), mc_client.publicKey!!, Base64.decode(mc_client.userInfo.certificates!!.publicKeySignatureV2, 0)))
    }

    /**
     * Switches the chunk layout to the named dimension type and returns its registry id, or -1 if
     * the name is unknown. If it is unknown, minY and sectionCount keep their old values, and
     * ultra-warm is set to false.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        // Handle both namespaced and non-namespaced dimension IDs
        val normalizedId = if (dimensionId.contains(":")) dimensionId else "minecraft:$dimensionId"
        // The namespaced form is tried first. For example, "overworld" is looked up as
        // "minecraft:overworld", and the raw id is the fallback.
        val dimension = dimensions[normalizedId] ?: dimensions[dimensionId]
        if (dimension != null) {
            val oldMinY = minY
            minY = dimension.min_y
            // The section count covers every section from minY up to the top block. For min_y -64
            // and height 384: (319 shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24. For min_y 0 and
            // height 256 it gives 16.
            sectionCount = (dimension.height + minY - 1 shr 4) + 1 - (minY shr 4)
            // Chunk-data listeners are told only when the bottom of the world moves. This is
            // because existing chunk wrappers read minY live, so their block coordinates shift.
            if (oldMinY != minY)
                mc_client.onChunkDataChanged()
        }
        this.currentUltraWarm = dimension?.ultraWarm ?: false
        return dimension?.id ?: -1
    }

    /**
     * Turns one library packet into the client's wrapped form, updating handler state on the way.
     * Returning null means there is nothing to pass on, either because the packet only changes
     * state or because it is not handled.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundLevelChunkWithLightPacket -> {
                // The raw chunk payload is read as sectionCount sections in a row. If the count
                // does not match the current dimension, the later sections are read from the wrong
                // bytes.
                val buf = Unpooled.wrappedBuffer(packet.chunkData)
                val chunks = Array(sectionCount) {
                    MinecraftCodecHelper.instance().readChunkSection(buf, 4)
                }
                WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ClientboundGameProfilePacket -> WrappedClientboundGameProfilePacket(packet.getProfile().getId())
            is ClientboundLoginPacket -> {
                // Chat types are rebuilt on every login. An entry whose element has no chat
                // component is stored as null, and player chat of that type falls back to the raw
                // message.
                chatTypes.clear()
                // The registry may use namespaced or bare keys. Both are checked, and the bare key
                // is read first.
                if (packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                    val tag = packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type")

                    JavaCodecEntry.iterateAsTag(tag).forEach { chatType ->
                        val id = (chatType.get("id") as IntTag).value
                        val element = chatType.get("element") as CompoundTag?
                        val chatComponent = element?.get("chat") as CompoundTag?
                        chatTypes.put(id, chatComponent?.let { TextDecoration(it) })
                    }
                }
                // Dimension types are rebuilt from the login registry. They are keyed by full
                // name, which is what updateDimensionType looks up.
                dimensions.clear()
                val tag = packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type")
                JavaCodecEntry.iterateAsTag(tag).forEach { dimensionTag ->
                    val name = (dimensionTag.get("name") as StringTag).value
                    val id = (dimensionTag.get("id") as IntTag).value
                    val element = dimensionTag.get("element") as CompoundTag?
                    if (element != null) {
                        // Missing fields fall back to min_y 0 and height 256. If there is no
                        // ultrawarm byte, the dimension counts as ultra-warm only when its path
                        // after the namespace is the_nether.
                        val min_y = (element.get("min_y") as? IntTag)?.value ?: 0
                        val height = (element.get("height") as? IntTag)?.value ?: 256
                        val ultraWarm = (element.get("ultrawarm") as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (name.substringAfter(':') == "the_nether")
                        dimensions[name] = MinecraftDimension(id, height, min_y, ultraWarm = ultraWarm)
                    }
                }

                val dimension = packet.dimension
                // The login dimension decides minY and sectionCount before any chunk arrives. The
                // join packet carries the dimension's registry id, or -1 if it is unknown.
                val index = updateDimensionType(dimension)

                WrappedServerJoinGamePacket(packet.entityId, index, this.currentUltraWarm)
            }
            is ClientboundDisguisedChatPacket -> {
                // A known decoration becomes a translatable component. Its arguments are added in
                // the fixed order target, sender, content, for whichever parameters the decoration
                // lists. Without a decoration, only the message itself is shown.
                chatTypes[packet.chatType]?.let {
                    val builder = Component.translatable().key(it.translationKey()).style(it.style())

                    it.parameters().let { parameters ->
                        val args = ArrayList<Component>(3)
                        if (TextDecoration.Parameter.TARGET in parameters) {
                            args.add(packet.targetName);
                        }
                        if (TextDecoration.Parameter.SENDER in parameters) {
                            args.add(packet.name);
                        }
                        if (TextDecoration.Parameter.CONTENT in parameters) {
                            args.add(packet.message);
                        }

                        builder.args(args)
                    }

                    WrappedServerChatPacket("PLAYER", builder.build())
                } ?: WrappedServerChatPacket("PLAYER", packet.message)
            }
            is ClientboundDeleteChatPacket -> {
                // A deleted message's signature is dropped from the last-seen window, so it is not
                // acknowledged in later chat. Nothing is shown to the user.
                packet.messageSignature?.messageSignature?.let {
                    synchronized(this) {
                        lastSeenMessagesList.remove(it)
                    }
                }
                null
            }
            is ClientboundCommandsPacket -> {
                // Builds a Brigadier dispatcher whose root is resolved from the server's node list
                // and root index. Until this packet arrives, commandNodes stays null and
                // _sendMessage will not send commands.
                val nodes = packet.nodes
                val resolver = CommandResolver_v1_20(nodes)
                commandNodes = CommandDispatcher(resolver.resolve(packet.firstNodeIndex) as RootCommandNode<BasePacketHandler>)
                null
            }
            is ClientboundPlayerChatPacket -> {
                // Messages that carry unsigned content skip the session check. Otherwise the check
                // both advances and verifies the sender's signature chain.
                val verified =
                    if (packet.unsignedContent != null)
                        false
                    else
                        updateAndValidateSession(
                            packet.sender,
                            packet.content,
                            packet.messageSignature,
                            packet.index,
                            packet.lastSeenMessages,
                            packet.salt,
                            packet.timeStamp
                        )
                // Records this message's signature together with the full signatures of the
                // messages it references. Each reference is taken either from the packet or from
                // the cache by id, so later messages can refer to them by id alone.
                signatureCache.push(packet.lastSeenMessages.map { it.messageSignature ?: signatureCache[it.id] }, packet.messageSignature)

                // Server-supplied unsigned content is shown in place of the signed plain text when
                // present.
                val message: Component = packet.unsignedContent ?: Component.text(packet.content)

                // Only non-empty signatures join the last-seen window, so unsigned messages are
                // never acknowledged.
                packet.messageSignature?.let {
                    if (it.isNotEmpty()) {
                        synchronized(this) {
                            lastSeenMessagesList.add(it)
                            // If more than 64 messages are waiting unacknowledged, an explicit
                            // acknowledgement for that count is sent and the counter is cleared.
                            // Otherwise the acknowledgement goes along with the next outgoing
                            // chat.
                            if (lastSeenMessagesList.pending > 64) {
                                send(ServerboundChatAckPacket(lastSeenMessagesList.pending))
                                lastSeenMessagesList.pending = 0
                            }
                        }
                    }
                }

                // Uses the same decoration rule as disguised chat, but the content argument is the
                // chosen message, so unsigned content appears inside the decoration.
                chatTypes[packet.chatType]?.let {
                    val builder = Component.translatable().key(it.translationKey()).style(it.style())

                    it.parameters().let { parameters ->
                        val args = ArrayList<Component>(3)
                        if (TextDecoration.Parameter.TARGET in parameters) {
                            args.add(packet.targetName);
                        }
                        if (TextDecoration.Parameter.SENDER in parameters) {
                            args.add(packet.name);
                        }
                        if (TextDecoration.Parameter.CONTENT in parameters) {
                            args.add(message);
                        }

                        builder.args(args)
                    }

                    WrappedServerChatPacket("PLAYER", builder.build())
                } ?: WrappedServerChatPacket("PLAYER", message)
            }
            is ClientboundSystemChatPacket -> {
                // Overlay system messages are tagged NOTIFICATION. All other system messages are
                // tagged OTHER.
                WrappedServerChatPacket(if (packet.isOverlay) "NOTIFICATION" else "OTHER", packet.content)
            }
            is ClientboundCommandSuggestionsPacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoUpdatePacket -> {
                // Lets update the local list of players
                if (packet.actions.contains(PlayerListEntryAction.INITIALIZE_CHAT)) {
                    // Entries with a chat session get a fresh session record: the public key,
                    // session id, index 0, and an intact chain. Any earlier chain state for that
                    // profile is replaced.
                    packet.entries.forEach { entry ->
                        entry.sessionId?.let {
                            players[entry.profileId] = PlayerInfo(entry.publicKey, it, 0, true)
                        }
                    }
                }

                // Only adding players and updating display names are passed on, encoded as 0 and
                // 1. All other actions are dropped. Removal uses 2, in the remove branch below.
                val actions = packet.actions.mapNotNull {
                    when (it) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> null
                    }
                }

                // In this branch, players means the wrapped entry list, not the session map field
                // used just above.
                val players = packet.entries.map {
                    // The skin URL is read from the base64 JSON of the textures property, at
                    // textures.SKIN.url. Any decode or lookup failure gives a null URL instead of
                    // failing the packet.
                    val url = it.profile.getProperty("textures")?.value?.let { properties ->
                        try {
                            val json = JSONObject(String(Base64.decode(properties, 0)))
                            val textures = json.getJSONObject("textures")
                            textures.getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            null
                        }
                    }
                    
                    Entry(
                        it.profile.id, it.profile.name, it.displayName, url, it.publicKey
                    )
                }

                WrappedServerPlayerListEntryPacket(actions, players)
            }
            is ClientboundPlayerInfoRemovePacket -> {
                // Removed profiles also lose their chat session, so their later messages cannot be
                // verified.
                packet.profileIds.forEach {
                    players.remove(it)
                }
                WrappedServerPlayerListEntryPacket(2, packet.profileIds.map { Entry(it, null, null) })
            }
            is ClientboundPlayerPositionPacket -> {
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            is ClientboundHelloPacket -> {
                WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ClientboundOpenScreenPacket -> {
                // Generic chest-style containers and the 3x3 container count as generic
                // inventories. Every other container type is marked unused.
                val type = when (packet.type) {
                    ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3, ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6, ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }
                WrappedServerOpenWindowPacket(packet.containerId, type, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ClientboundContainerSetContentPacket -> {
                // The latest state id is stored because container clicks and drops must send it
                // back.
                stateId = packet.stateId
                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map {
                    it?.let {
                        // The protocol item id is mapped through the bundled item table. The raw
                        // id is kept as well so that clicks can rebuild the library item stack.
                        val mapped = items[it.id]
                        WrappedItemStack(mapped.first, mapped.second, it.amount, it.nbt, it.id)
                    }
                })
            }
            is ClientboundContainerSetSlotPacket -> {
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let {
                    val mapped = items[it.id]
                    WrappedItemStack(mapped.first, mapped.second, it.amount, it.nbt, it.id)
                })
            }
            is ClientboundSetCarriedItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // A respawn can change dimension, so the chunk layout is recomputed before the
                // client handles it.
                val index = updateDimensionType(packet.dimension)
                WrappedServerRespawnPacket(index, currentUltraWarm)
            }
            is ClientboundSetHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ClientboundResourcePackPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                WrappedServerMultiBlockChangePacket(packet.entries.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                })
            }
            is ClientboundBlockUpdatePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            }
            is ClientboundMapItemDataPacket -> {
                // A map update without colour data produces no wrapper.
                packet.data?.let {
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }
            is ClientboundPingPacket -> {
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundUpdateMobEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ClientboundRemoveMobEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ClientboundUpdateAttributesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                    WrappedAttribute(a.type.identifier, a.value, a.modifiers.map { m -> WrappedAttributeModifier(m.amount, m.operation.ordinal) })
                })
            }
            is ClientboundExplodePacket -> {
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> null
        }
    }

    /**
     * Only the view distance varies. Locale, chat visibility, shown skin parts and main hand are
     * fixed values.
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
                false
            )
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Always reports acceptance and then a successful load, in that order. The packet and hash
     * arguments are not consulted.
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

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * The teleport is confirmed only when the server supplied an id. The position and rotation are
     * then echoed back with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Every use or drop action carries the current sequence number, and the number is then
     * incremented. For example, the first use sends 0 and the next action sends 1.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND, sequence))
        ++sequence
    }

    /**
     * The drop action is sent with a zero position and a DOWN face. Only the single-item or
     * whole-stack choice varies.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ServerboundPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Vector3i.from(0, 0, 0), Direction.DOWN, sequence))
        ++sequence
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
     * The clicked item is rebuilt from its original protocol id, amount and NBT. NBT that is not a
     * compound tag is sent as null. The last received state id and an empty changed-slot map go
     * with it.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM, if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), mapOf()))
    }

    override fun sendPreviewRequest(id: Int, message: String) {
        //Not supported
    }

    /**
     * The drop is sent as a container click of the drop type with no carried item. singleDrop
     * chooses between dropping from the selected slot and dropping the whole stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM, if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK, null, mapOf()))
    }

    /**
     * Tracks the sender's signature chain and verifies this message against their session key.
     * Unknown senders, and senders whose chain is already broken, always give false.
     */
    private fun updateAndValidateSession(sender: UUID, content: String, messageSignature: ByteArray?, index: Int, lastSeenMessages: List<MessageSignature>, salt: Long, timeStamp: Long): Boolean {
        val session = players[sender]
        if (session != null && session.hasChainIntegrity) {
            // The order check applies only when a previous signature exists and this message's
            // signature is different from it. Repeating the same signature does not count as a new
            // message.
            val expectedIndex = session.lastSignature != null && !Arrays.equals(
                session.lastSignature,
                messageSignature
            )
            // A new message whose index is not greater than the last accepted index breaks the
            // chain for good. For example, stored index 5 followed by index 5 with a new signature
            // sets integrity to false.
            if (expectedIndex && index <= session.sessionIndex) {
                session.hasChainIntegrity = false
            } else {
                session.lastSignature = messageSignature
                session.sessionIndex = index
            }
        }

        if (session != null && session.hasChainIntegrity) {
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(session.publicKey)

            signature.apply {
                update(Ints.toByteArray(1))
                update(Longs.toByteArray(sender.mostSignificantBits))
                update(Longs.toByteArray(sender.leastSignificantBits))
                update(Longs.toByteArray(session.sessionId.mostSignificantBits))
                update(Longs.toByteArray(session.sessionId.leastSignificantBits))
                update(Ints.toByteArray(index))
                update(Longs.toByteArray(salt))
                // The packet timestamp is in milliseconds and is divided by 1000, because
                // signatures cover epoch seconds.
                update(Longs.toByteArray(timeStamp / 1000))

                val strBytes = content.toByteArray()
                update(Ints.toByteArray(strBytes.size))
                update(strBytes)

                // An entry the server gives by index is taken from the signature cache.
                update(Ints.toByteArray(lastSeenMessages.size))
                lastSeenMessages.forEach {
                    (it.messageSignature ?: signatureCache[it.id])?.let { messageSignature ->
                        update(messageSignature)
                    }
                }
            }

            // A missing signature, or one that fails RSA verification, clears chain integrity.
            // Later messages from this sender are then rejected without being verified.
            session.hasChainIntegrity = messageSignature != null && signature.verify(messageSignature)
        }

        return session?.hasChainIntegrity ?: false
    }

    /**
     * Maps section palette ids to block data. getBlock returns null for ids outside this table.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_20"))
    /**
     * The window has 20 slots, which matches the 20-bit acknowledgement bitset built in
     * _sendMessage.
     */
    protected val lastSeenMessagesList = LastSeenMessagesListWithInvalidation(20)
    /**
     * Remembers full signatures so that last-seen entries sent by id alone can be resolved, both
     * for verification and for pushing new entries.
     */
    private val signatureCache = SignatureCache()
    /**
     * The sequence number attached to use and drop actions. It is incremented after each send.
     */
    var sequence: Int = 0
    var commandNodes: CommandDispatcher<BasePacketHandler>? = null
    var stateId: Int = 0
    /**
     * The id for the next command suggestion request. It starts at 1 and is post-incremented.
     */
    private var tabRequests = 1
    /**
     * Maps protocol item ids to the pair that is unpacked into each WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_20"))

    /**
     * Inner class, so its vertical bounds and block lookups read the handler's current minY rather
     * than a value captured when the chunk was made.
     */
    inner class ChunkWrapper_v1_19(
        override val x: Int,
        override val z: Int,
        val chunks: Array<ChunkSection>
    ) : ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY

        // The top block is the highest y covered by the stored sections. For minY -64 and 24
        // sections: -64 + 384 - 1 = 319.
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        // World y is turned into a section index and a y within that section. For example, with
        // minY -64, y 100 gives relative 164, section 10, local y 4. A missing section or an
        // out-of-range palette id returns null.
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val relativeY = y - minY
            return chunks.getOrNull(Math.floorDiv(relativeY, 16))?.getBlock(x, relativeY % 16, z)?.let {
                if (it >= 0 && it < blockIdMap.size) blockIdMap[it] else null
            }
        }

        // Uses the same offset from minY as getBlock. The write reaches the stored section only if
        // that section index exists.
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }
    }

    /**
     * Set only by updateDimensionType. It stays 0 until a login or respawn names a known
     * dimension, so chunks decoded before that contain no sections.
     */
    var sectionCount: Int = 0
    /**
     * The bottom block y of the current dimension. Chunk wrappers read it live.
     */
    var minY: Int = 0

    /**
     * Maps chat type ids to their decoration, or null when the registry entry has no chat
     * component. Rebuilt on each login.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration?>()
    /**
     * Ultra-warm flag of the current dimension. It is reset to false when the dimension name is
     * not found.
     */
    private var currentUltraWarm: Boolean = false
    /**
     * Dimension types from the login registry, keyed by full name.
     */
    private val dimensions = hashMapOf<String, MinecraftDimension>()
    /**
     * Chat sessions by profile uuid. Filled when a player's chat is initialised, emptied when they
     * are removed, and read when verifying their messages.
     */
    private val players = hashMapOf<UUID, PlayerInfo>()
}
