/*
 * Translates between this client's version-neutral packet wrappers and the 1.19 protocol packets
 * in both directions. The send methods build serverbound packets from plain arguments, and
 * getPacketWrapper turns each handled clientbound packet into a wrapper or returns null. The login
 * packet fills the chat-type and dimension tables and sets minY and sectionCount. Chunk decoding
 * and every ChunkWrapper_v1_19 read those two values afterwards, so a login or respawn must come
 * before chunk data. The mutable counters sequence and stateId link server replies to later
 * inventory and item-use packets.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.JavaCodecEntry
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.common.TextDecoration
import com.github.steveice10.mc.v1_19.protocol.codec.MinecraftCodecHelper
import com.github.steveice10.mc.v1_19.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_19.protocol.data.game.PlayerListEntry
import com.github.steveice10.mc.v1_19.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_19.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_19.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_19.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_19.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_19.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_19.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_19.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_19.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_19.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_19.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_19.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_19.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_19.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundChatPreviewPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundPlayerInfoPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundSetDisplayChatPreviewPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundChatPreviewPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_19.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_19.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag
import com.github.steveice10.opennbt.common.tag.builtin.StringTag
import com.nukkitx.math.vector.Vector3i

import io.netty.buffer.Unpooled

import it.unimi.dsi.fastutil.bytes.ByteArrays
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap

import java.io.ByteArrayOutputStream
import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.UUID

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

import org.geysermc.mcprotocollib.network.io.NetOutput
import org.geysermc.mcprotocollib.network.io.stream.StreamNetOutput
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Loads the 1.19 block, collision and item tables from the raw resources when the handler is
 * built. It holds the per-connection state that the decode and encode paths share.
 */
class PacketHandler_v1_19(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_19"

    /**
     * Transaction id for command-suggestion requests; it starts at 1 and goes up by one for each
     * request sent, so the first request uses 1 and the next uses 2.
     */
    private var tabRequests = 1
    /**
     * Maps a numeric block state id to a Block; getBlock in ChunkWrapper_v1_19 indexes into it and
     * rejects ids outside 0 until its size.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_19"))
    /**
     * Collision shapes read once at construction and handed out unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_19"))
    /**
     * Indexed by protocol item id; each entry is a pair whose two parts become the first two
     * WrappedItemStack arguments when inventory packets are decoded.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_19"))

    /**
     * Counter stamped on item-use and drop-action packets; each of those methods sends the current
     * value and then increments it, so successive actions carry 0, 1, 2 and so on.
     */
    var sequence = 0
    /**
     * Last container state id received from a content or slot packet; click and drop packets echo
     * it back, so it must be refreshed by those packets before a click is sent.
     */
    var stateId = 0
    /**
     * Number of 16-block sections in the current dimension, derived in updateDimensionType; the
     * chunk decoder stops reading sections once it reaches this count.
     */
    var sectionCount = 0
    /**
     * Lowest block Y of the current dimension; chunk wrappers read it live to convert world Y into
     * section index and local Y.
     */
    var minY = 0

    /**
     * Decoration per chat type id, rebuilt from the login registry; a null value or a missing id
     * makes player chat fall back to the bare message.
     */
    private val chatTypes = Int2ObjectOpenHashMap<TextDecoration?>()
    /**
     * Whether the current dimension is flagged ultrawarm, set on every dimension update and passed
     * along with join and respawn wrappers.
     */
    private var currentUltraWarm: Boolean = false


    /**
     * Chunk column holding the sections decoded from one chunk packet. As an inner class it reads
     * the handler's current minY on each call instead of a copy, so a dimension change moves the
     * vertical range of wrappers that already exist.
     */
    inner class ChunkWrapper_v1_19(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) :
        ChunkWrapper() {

        /**
         * Equals the handler's minY at the moment of the call, for example -64 in a dimension
         * whose min_y is -64.
         */
        override val chunkMinY: Int
            get() = minY
        /**
         * The top block of the highest stored section; with minY -64 and 24 sections it is -64 +
         * 384 - 1 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + (chunks.size * 16) - 1

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Uses floor division so a Y below minY yields section -1, which getOrNull turns into
            // null. For example, with minY -64, y = 100 gives relative 164, section 10 and local Y
            // 4.
            val blockId = chunks.getOrNull(Math.floorDiv(y - minY, 16))
                ?.getBlock(x, (y - minY) % 16, z)
                ?: return null

            // Ids outside the loaded block table give null instead of an index exception.
            if (blockId < 0 || blockId >= blockIdMap.size) return null

            return blockIdMap[blockId]
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // Converts to a Y counted from minY before passing it to the base class and before
            // locating the section.
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)

            // Writes into the matching section if one exists; a section index past the stored
            // sections is ignored through getOrNull.
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }

    }

    /**
     * Returns the table loaded at construction; every call returns the same array.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Sends only the onGround flag in a status-only movement packet; the collision argument is not
     * part of this packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Reports the given render distance with fixed values for the other fields: English (GB)
     * locale, full chat visibility, colors on, only the cape skin part, left main hand, no text
     * filtering and no server listing.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket(
            /* language = */ "en_GB",
            /* renderDistance = */ viewDistance,
            /* chatVisibility = */ ChatVisibility.FULL,
            /* chatColors = */ true,
            /* displayedSkinParts = */ listOf(SkinPart.CAPE),
            /* mainHand = */ HandPreference.LEFT_HAND,
            /* textFilteringEnabled = */ false,
            /* allowsListing = */ false)
        )
    }

    /**
     * Answers a server ping by sending back the same id, which getPacketWrapper extracts from the
     * ping packet.
     */
    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports the pack as accepted and then as loaded, in that order, without downloading
     * anything.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // TODO: see if is possible to download and install the resource pack
        send(ServerboundResourcePackPacket(ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * Argument order differs from the parameters: the 1.19 packet takes onGround first, then the
     * coordinates.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosPacket(onGround, x, y, z))
    }

    /**
     * Yaw and pitch are sent as given, with onGround placed first as this packet type expects.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(onGround, yaw, pitch))
    }

    /**
     * Also used by the teleport confirmation below, which sends the new position through it with
     * onGround false.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only text beginning with '/' produces a request, and only such requests use up a transaction
     * id; other text sends nothing.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    /**
     * Computes a SHA256withRSA signature over a 32-byte header of salt, UUID and timestamp
     * seconds, followed by the UTF-8 message bytes. _sendMessage is the only caller here.
     */
    private fun signSHA256RSA(salt: Long, uuid: UUID, timestamp: Instant, message: String, privateKey: PrivateKey): ByteArray {
        val privateSignature = Signature.getInstance("SHA256withRSA")
        privateSignature.initSign(privateKey)

        // Capacity 32 matches the header: an 8-byte long, a 16-byte UUID and another 8-byte long.
        val buffer = ByteArrayOutputStream(32)
        val out: NetOutput = StreamNetOutput(buffer)
        out.writeLong(salt)
        out.writeUUID(uuid)
        out.writeLong(timestamp.epochSecond)

        // The header is fed to the signature before the message text; changing this order changes
        // the signed bytes.
        privateSignature.update(buffer.toByteArray())
        privateSignature.update(message.toByteArray(Charsets.UTF_8))

        return privateSignature.sign()
    }

    /**
     * Routes text starting with '/' to a command packet and everything else to a chat packet. Chat
     * packets are signed when the client has both a UUID and a private key, and are sent with an
     * empty signature otherwise.
     */
    override fun _sendMessage(message: String, component: Component?) {
        val timestamp = Instant.now().toEpochMilli()
        val uuid = mc_client.uuid
        val privateKey = mc_client.privateKey

        // Commands drop the leading slash (so "/help" is sent as "help") and go out with salt 0,
        // no argument signatures and signedPreview false.
        if(message.startsWith('/')) {
            send(ServerboundChatCommandPacket(
                /* command = */ message.substring(1),
                /* timeStamp = */ timestamp,
                /* salt = */ 0,
                /* argumentSignatures = */ emptyMap(),
                /* signedPreview = */ false)
            )
        } else {
            // Both values must be present for the signed path; if either is null the unsigned
            // packet below is used.
            if (uuid != null && privateKey != null) {
                // Takes a fresh timestamp and reads the UUID and key again, so the signature is
                // built from values checked non-null right here. The same instant goes into both
                // the packet and the signature.
                val signTime = Instant.now()
                val signUuid = mc_client.uuid
                val signKey = mc_client.privateKey
                if (signUuid != null && signKey != null) {
                    // The signed text is the message wrapped as a JSON text object, for example
                    // "hi" becomes {"text":"hi"}, while the packet itself carries the plain
                    // message. previewed is true only when a preview component was passed in.
                    send(
                        ServerboundChatPacket(
                            /* message = */ message,
                            /* timeStamp = */ signTime.toEpochMilli(),
                            /* salt = */ 0,
                            /* signature = */ signSHA256RSA(0L, signUuid,
                                signTime,
                                JSONObject().put("text", message).toString(),
                                signKey
                            ),
                            /* previewed = */ component != null)
                    )
                }
            } else {
                // Used when no UUID or key is available: the packet carries an empty signature and
                // the millisecond timestamp taken at the start of the method.
                send(
                    ServerboundChatPacket(
                        /* message = */ message,
                        /* timeStamp = */ timestamp,
                        /* salt = */ 0,
                    /* signature = */ ByteArrays.EMPTY_ARRAY,
                    /* previewed = */ component != null)
                )
            }
        }
    }

    /**
     * Asks the server to respawn the player using the client-command packet.
     */
    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    /**
     * Forwards the channel and raw bytes unchanged in a custom payload packet.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * Confirms a server teleport and then reports the resulting position and rotation.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // The accept packet is sent only when the server supplied a teleport id; a null id skips
        // it.
        teleportId?.let { send(ServerboundAcceptTeleportationPacket(it)) }
        // The position echo is sent whether or not an id was present, always with onGround false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Sends a main-hand use with the current sequence value; the item argument is not part of this
     * packet.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(
            Hand.MAIN_HAND,
            sequence
        ))
        // Increments after sending, so the packet carries the pre-increment value.
        sequence++
    }

    /**
     * Sends a drop action for the held item, choosing a single item or the whole stack. The
     * position is fixed at 0,0,0 with direction DOWN, and the current sequence value is attached.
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

        // Shares the sequence counter with useItem, so the two kinds of action number each other
        // in turn.
        sequence++
    }

    /**
     * Passes the hotbar slot through unchanged.
     */
    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // Nothing is sent for this protocol version
    }

    /**
     * Sends the container id as given.
     */
    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Builds a click-item action that carries the last received stateId. The item is rebuilt from
     * the original protocol id stored in WrappedItemStack; its NBT is kept only if it is a
     * CompoundTag and becomes null otherwise.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // TODO Set this item to prediction (item to carry)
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

    /**
     * Uses the drop action type on the given slot with the last stateId, choosing one item or the
     * whole stack. No carried item and no changed slots are sent.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.DROP_ITEM,
                if(singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
                null,
                emptyMap()
            )
        )
    }

    /**
     * Sends the query id with the text; the server's answer comes back through the chat-preview
     * branch of getPacketWrapper with the same id.
     */
    override fun sendPreviewRequest(id: Int, message: String) {
        send(ServerboundChatPreviewPacket(id, message))
    }

    /**
     * Looks up a dimension by name and, if it is found, updates minY, sectionCount and the
     * ultrawarm flag. It returns the dimension's numeric id, or -1 if the name is unknown.
     */
    private fun updateDimensionType(dimensionId: String): Int {
        // Names without a namespace get "minecraft:", so "overworld" is looked up as
        // "minecraft:overworld"; names that already contain a colon are used as they are.
        val prefixedDimensionId = if(dimensionId.contains(":")) {
            dimensionId
        } else {
            "minecraft:${dimensionId}"
        }
        
        // Tries the prefixed key first and the raw name second, which covers registries keyed
        // either way.
        val dimension = this.dimensions[prefixedDimensionId] ?: dimensions[dimensionId]

        dimension?.let {
            val oldMinY = minY
            minY = it.min_y
            // Counts every section between the bottom and top block. For min_y -64 and height 384:
            // ((319 shr 4) + 1) - (-64 shr 4) = 20 - (-4) = 24. For min_y 0 and height 256 the
            // count is 16.
            sectionCount = (((minY + it.height - 1) shr 4) + 1) - (minY  shr 4)
            // Existing chunk wrappers read minY live, so the client is told when the base height
            // actually changes; if minY is unchanged it is not notified.
            if (oldMinY != minY) {
                mc_client.onChunkDataChanged()
            }
        }

        // An unknown dimension clears the flag instead of keeping the previous value.
        currentUltraWarm = dimension?.ultraWarm ?: false

        // -1 signals that the name is missing from the table built at login.
        return dimension?.id ?: -1
    }

    /**
     * Dimension table keyed by the registry name, filled in the login branch and read by
     * updateDimensionType.
     */
    private val dimensions = HashMap<String, MinecraftDimension>()
    /**
     * Converts one clientbound packet into its wrapper and updates handler state where the packet
     * carries it. Packet types with no branch, and player-info actions other than add,
     * display-name update and remove, return null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when(packet) {
            is ClientboundLoginPacket -> {
                // TODO: Parse and use metadata

                with(chatTypes) {
                    // Cleared first so a second login does not keep chat types from an earlier
                    // registry.
                    clear()
                    // Entries are read only if the registry has the chat type key with or without
                    // namespace. The unprefixed key is tried first, then the prefixed one.
                    if(packet.registry.contains("minecraft:chat_type") || packet.registry.contains("chat_type")) {
                        // Each entry stores its integer id together with the decoration found at
                        // element.chat.decoration; if any level is missing, null is stored under
                        // that id.
                        JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("chat_type") ?: packet.registry.get<CompoundTag>("minecraft:chat_type"))
                            .forEach { typeTag ->
                                put(
                                    (typeTag["id"] as IntTag).value,
                                    (typeTag["element"] as CompoundTag?)
                                        ?.let { it["chat"] as CompoundTag? }
                                        ?.let { it["decoration"] as CompoundTag? }
                                        ?.let { TextDecoration(it) }
                                )
                            }
                    }
                }

                with(dimensions) {
                    // Rebuilt on every login, so names from an earlier registry do not remain.
                    clear()
                    JavaCodecEntry.iterateAsTag(packet.registry.get<CompoundTag>("dimension_type") ?: packet.registry.get<CompoundTag>("minecraft:dimension_type"))
                        .forEach { typeTag ->
                            val tag = (typeTag["name"] as StringTag).value
                            val id = (typeTag["id"] as IntTag).value
                            (typeTag["element"] as CompoundTag?)?.let { element ->
                                val minY = (element["min_y"] as? IntTag)?.value ?: 0
                                val height = (element["height"] as? IntTag)?.value ?: 256
                                val ultraWarm =
                                    (element["ultrawarm"] as? ByteTag)?.value?.let{ it.toInt() != 0 }
                                        ?: (tag.substringAfter(':') == "the_nether") // without the flag, only the nether counts as ultra warm

                                // Keyed by the full name string from the registry, which is why
                                // updateDimensionType tries both prefixed and raw names.
                                put(tag, MinecraftDimension(
                                    id,
                                    height,
                                    minY,
                                    ultraWarm
                                ))
                            }
                        }
                }

                // Must run after the dimension table is rebuilt above, since the lookup reads that
                // table.
                val dimension = updateDimensionType(packet.dimension)

                // The ultrawarm value passed on here is the one updateDimensionType just set.
                return WrappedServerJoinGamePacket(packet.entityId, dimension, currentUltraWarm)
            }

            is ClientboundPlayerChatPacket -> {
                // Prefers the unsigned content when the server sent one and falls back to the
                // signed content.
                val messageString = packet.unsignedContent ?: packet.signedContent

                // When the chat type has a decoration, the message becomes a translatable
                // component using that decoration's key and style; an unknown or undecorated type
                // leaves component null.
                val component = chatTypes[packet.typeId]?.let { decoration ->
                    val parameters = decoration.parameters()
                    val args = ArrayList<Component>(3)
                    // Arguments are added in a fixed order (team name, sender, content), and each
                    // one only if the decoration lists that parameter. A decoration listing only
                    // sender and content gets two arguments.
                    if (parameters.contains(TextDecoration.Parameter.TEAM_NAME)) {
                        args.add(packet.senderTeamName)
                    }
                    if (parameters.contains(TextDecoration.Parameter.SENDER)) {
                        args.add(packet.senderName)
                    }
                    if (parameters.contains(TextDecoration.Parameter.CONTENT)) {
                        args.add(messageString)
                    }
                    Component.translatable().key(decoration.translationKey())
                        .style(decoration.style())
                        .args(args)
                        .build()
                }

                // Every player message is tagged "PLAYER"; the plain message is used when no
                // decorated component was built.
                return WrappedServerChatPacket("PLAYER", component ?: messageString)
            }
            is ClientboundSystemChatPacket -> {
                // Type id 2 is tagged "NOTIFICATION" and every other id "OTHER"; the content is
                // passed through unchanged.
                return WrappedServerChatPacket(
                    /* typeName = */ if (packet.typeId == 2) "NOTIFICATION" else "OTHER",
                    /* rawMessage = */ packet.content
                )
            }
            is ClientboundCommandSuggestionsPacket -> {
                // Passes the suggestions with the start and length of the text span they replace.
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoPacket -> {
                // Maps the three supported list actions to 0, 1 and 2; any other action makes the
                // whole packet return null.
                val action: Int
                when (packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> {
                        action = 0
                    }
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> {
                        action = 1
                    }
                    PlayerListEntryAction.REMOVE_PLAYER -> {
                        action = 2
                    }
                    else -> return null
                }
                // Each entry keeps the profile id, name and display name. When there is no
                // profile, id and name are null.
                return WrappedServerPlayerListEntryPacket(
                    action,
                    packet.entries.map { entry: PlayerListEntry ->
                        val profile: GameProfile? = entry.profile
                        // The textures property is Base64-decoded as UTF-8 JSON and read at
                        // textures.SKIN.url.
                        val decodedUrl = profile?.getProperty("textures")?.value?.let { property ->
                            try {
                                JSONObject(String(Base64.decode(property, 0), Charsets.UTF_8))
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            } catch (e: Exception) {
                                // Bad Base64, bad JSON or a missing key all produce a null URL
                                // instead of failing the whole packet.
                                null
                            }
                        }
                        return@map Entry(
                            profile?.id,
                            profile?.name,
                            entry.displayName,
                            decodedUrl
                        )
                    }
                )
            }
            is ClientboundPlayerPositionPacket -> {
                // Coordinates and rotation are copied as received; whether each one is relative is
                // carried in the mapped list, and the teleport id is kept for the confirmation
                // send.
                return WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relative.map {
                        // Matches flags by enum constant name, so this relies on the wrapper
                        // having a constant with each flag's exact name.
                        WrappedPositionElement.valueOf(it.name)
                    },
                    packet.teleportId
                )
            }
            is ClientboundHelloPacket -> {
                // The wrapper carries none of the packet's fields.
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                // Channel and payload bytes are passed through unchanged.
                return WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                return WrappedServerOpenWindowPacket(
                    packet.containerId,
                    when (packet.type) {
                        // All generic chest sizes and the 3x3 grid map to the generic inventory
                        // type; every other screen type maps to UNUSED.
                        ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3,
                        ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6,
                        ContainerType.GENERIC_3X3 -> {
                            WrappedWindowType.GENERIC_INVENTORY
                        }
                        // TODO other windows
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ClientboundContainerSetContentPacket -> {
                // Stored before decoding so later clicks echo the state the server sent last.
                stateId = packet.stateId
                return WrappedServerWindowItemsPacket(
                    packet.containerId,
                    packet.items.map { item: ItemStack? ->
                        if (item != null) {
                            // Item ids missing from the table become null slots, just like empty
                            // slots.
                            val res = items.getOrNull(item.id) ?: return@map null
                            // The raw protocol id is kept as the last argument so windowClick can
                            // rebuild a protocol ItemStack from it.
                            WrappedItemStack(
                                res.first,
                                res.second,
                                item.amount,
                                item.nbt,
                                item.id
                            )
                        } else {
                            return@map null
                        }
                    }
                )
            }
            is ClientboundContainerSetSlotPacket -> {
                // Single-slot updates also refresh the state id used by later clicks.
                stateId = packet.stateId
                return WrappedServerSetSlotPacket(
                    packet.containerId,
                    packet.slot,
                    packet.item?.let {
                        // An empty slot or an unknown item id both give a null item.
                        val res = items.getOrNull(it.id) ?: return@let null
                        WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                        )
                    }
                )
            }
            is ClientboundSetCarriedItemPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // TODO: Reset current world data
                val dimension = updateDimensionType(packet.dimension)

                // Respawn goes through the same dimension update as login, so minY, sectionCount
                // and the ultrawarm flag follow the new dimension.
                return WrappedServerRespawnPacket(dimension, currentUltraWarm)
            }
            is ClientboundSetDisplayChatPreviewPacket -> {
                // Carries only whether chat preview should be shown.
                return WrappedServerSetPreview(packet.isEnabled)
            }
            is ClientboundChatPreviewPacket -> {
                // The query id pairs this preview with the request made by sendPreviewRequest.
                return WrappedClientboundChatPreviewPacket(packet.queryId, packet.preview)
            }
            is ClientboundSetHealthPacket -> {
                // Health, food and saturation are copied unchanged.
                return WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }
            is ClientboundResourcePackPacket -> {
                // URL and hash are passed on; sendResourcePackStatusLoaded later receives this
                // wrapper.
                return WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // Each record carries its absolute position and the new block state id.
                return WrappedServerMultiBlockChangePacket(packet.entries.map {
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        it.block
                    )
                })
            }
            is ClientboundBlockUpdatePacket -> {
                // Same record shape as the multi-block branch, for a single block.
                return WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.entry.position.x,
                        packet.entry.position.y,
                        packet.entry.position.z,
                        packet.entry.block)
                )
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Wraps the packet's byte array for reading without copying it.
                val data = Unpooled.wrappedBuffer(packet.chunkData)
                val sections = ArrayList<ChunkSection>()
                // Reads sections until the dimension's section count is reached or the data runs
                // out. With sectionCount 24 and a buffer holding only 20 sections, the chunk gets
                // 20. Before any dimension is known, sectionCount is 0 and no sections are read.
                while (sections.size < sectionCount && data.isReadable) {
                    sections.add(MinecraftCodecHelper.instance().readChunkSection(data, 4))
                }
                val chunks = sections.toTypedArray()

                // The wrapper reads its vertical range from the handler's minY at call time.
                return WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_19(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> {
                // Passes the column coordinates of the chunk to unload.
                return WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // A map packet with no pixel data returns null instead of a wrapper.
                return packet.data?.let {
                    WrappedMapDataPacket(
                        id = packet.mapId,
                        columns = it.columns,
                        rows = it.rows,
                        x = it.x,
                        z = it.y,
                        data = it.data
                    )
                }
            }
            is ClientboundUpdateMobEffectPacket -> {
                // The effect goes into the wrapper by its enum name, not by a numeric id.
                return WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }
            is ClientboundRemoveMobEffectPacket -> {
                // Identifies the removed effect by the same enum name used when it was added.
                return WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }
            is ClientboundUpdateAttributesPacket -> {
                // Each attribute is keyed by its type identifier and keeps its base value.
                return WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        // Modifier operations become their enum ordinal; reordering that enum
                        // would change the numbers sent on.
                        WrappedAttribute(
                            it.type.identifier,
                            it.value,
                            it.modifiers.map { modifier ->
                                WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                            }
                        )
                    }
                )
            }
            is ClientboundExplodePacket -> {
                // Only the push applied to the player is passed on.
                return WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
                )
            }
            is ClientboundSetEntityMotionPacket -> {
                // The three motion components are packed into one vector.
                return WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(packet.motionX, packet.motionY, packet.motionZ)
                )
            }
            is ClientboundPingPacket -> {
                // The id is sent back unchanged through sendPongPacket.
                return WrappedServerPingPacket(packet.id)
            }
        }

        // Reached by every packet type not matched above.
        return null
    }
}
