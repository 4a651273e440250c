/*
 * Translates between the client's version-neutral packet interface and the v1_11_2 protocol
 * classes. Outgoing actions become client packets passed to send(). Incoming server packets go
 * through getPacketWrapper, which returns wrapper objects or null for types it does not handle.
 * Window clicks and drops share the actionId counter, which each such packet advances and an
 * open-window packet resets to 1. Chunk data is exposed through an inner wrapper that reads and
 * writes the packet's column and maps packed id/metadata values through a block table loaded from
 * the "blocks_v1_11" resource.
 */
package alneto.chatcraft.client.protocolHandlers

import alneto.chatcraft.client.data.BoundingBox
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_11_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_11_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_11_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_11_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_11_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_11_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_11_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_11_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_11_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_11_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_11_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_11_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_11_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_11_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_11_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_11_2.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.packetWrappers.Entry
import alneto.chatcraft.client.packetWrappers.GenericWrappedPacket
import alneto.chatcraft.client.packetWrappers.WrappedAttribute
import alneto.chatcraft.client.packetWrappers.WrappedAttributeModifier
import alneto.chatcraft.client.packetWrappers.WrappedBlockChangeRecord
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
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
import alneto.chatcraft.client.packetWrappers.WrappedServerConfirmTransactionPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerJoinGamePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerMultiBlockChangePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerListEntryPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerPositionRotationPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPluginMessagePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerSetSlotPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerSpawnPositionPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.WrappedUpdateAttributesPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement
import alneto.chatcraft.compat.Base64
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Both resource files are opened and parsed while the handler is constructed, so they must be
 * readable through RawResources at that point.
 */
class PacketHandler_v1_11_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {

    /**
     * Keys are packed block values, id shl 4 or metadata, as built in
     * ChunkWrapper_v1_11_2.getBlock. For example, id 35 with data 14 gives 35*16+14 = 574.
     */
    private val blockIdMap = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_11"))
    /**
     * Hands out the shape table read from "collisions_v1_11" unchanged; its indexing is whatever
     * ProtocolUtils.readShapes produces.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_11"))

    /**
     * Action number sent with each window click or drop. It starts at 1, goes up by one after
     * every such packet, and goes back to 1 whenever a ServerOpenWindowPacket is wrapped in
     * getPacketWrapper.
     */
    private var actionId: Int = 1

    /**
     * Only the view distance comes from the caller. Locale "en_GB", full chat visibility, the
     * boolean flag set to true, the cape as the only skin part and the main hand are fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        val chatVisibility: ChatVisibility = ChatVisibility.FULL
        val usedSkinParts = arrayOf<SkinPart>(SkinPart.CAPE)
        val hand: Hand = Hand.MAIN_HAND

        send(ClientSettingsPacket("en_GB", viewDistance, chatVisibility, true, usedSkinParts, hand))
    }

    /**
     * Sends ACCEPTED and then SUCCESSFULLY_LOADED straight away, in that order, without reading
     * the packet or the hash.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * This protocol's packet has no horizontal-collision field, so that argument is dropped; the
     * constructor takes onGround first, ahead of the coordinates.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * As with position, horizontalCollision is not sent and onGround comes first in the
     * constructor.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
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
        // horizontalCollision is dropped here too; only onGround, position and rotation are sent.
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // The message text is sent with the packet's boolean argument set to false.
        send(ClientTabCompletePacket(message, false))
    }
    override fun _sendMessage(message: String, component: Component?) {
        // Only the plain text is sent; the component argument is not used by this version.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * When teleportId is null, no confirm packet goes out and only the position/rotation echo is
     * sent. Otherwise the confirm goes first and the echo follows with onGround and
     * horizontalCollision both false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let { send(ClientTeleportConfirmPacket(it)) }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The item argument is not used; the packet always names the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // The x, y, z arguments are not used: the action is sent with position (0, 0, 0) and face
        // DOWN. singleDrop picks DROP_ITEM, otherwise DROP_ITEM_STACK.
        send(ClientPlayerActionPacket((if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK), Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The interface passes actionId before windowId, but the packet constructor takes windowId
     * first, so the two are swapped here on purpose.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The wrapped item is rebuilt as a protocol ItemStack from originalId and amount. Null data
     * becomes 0, and the nbt is kept only if it is a CompoundTag, otherwise null. The current
     * actionId is sent and then advanced.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag),
            WindowAction.CLICK_ITEM,
            if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Incrementing after sending means that, right after a window opens, the first click
        // carries 1 and the second carries 2.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // No item is sent with a drop. singleDrop maps to LEFT_CLICK and the other case to
        // RIGHT_CLICK under the DROP_ITEM action.
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            null,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Drops advance the same counter as clicks, so clicks and drops in one window get one
        // shared sequence of numbers.
        actionId++
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // Sends the bare movement packet carrying only onGround; horizontalCollision is not used.
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Dispatches on the packet's runtime type. Unlisted types, player-list actions other than the
     * three mapped ones, and map packets without data all yield null. Block change records pack id
     * and metadata as (id shl 4) or (data and 0xF), the same key format blockIdMap uses.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> {
                // Maps ADD_PLAYER to 0, UPDATE_DISPLAY_NAME to 1 and REMOVE_PLAYER to 2. Any other
                // action returns null from getPacketWrapper itself, not just from this when, so no
                // wrapper is built.
                val action: Int = when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER ->  2
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> 0
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> return null // other actions are not handled
                }
                // A null profile still produces an entry, with null id, name and skin.
                val newEntries = packet.entries.map { entry ->
                    val profile = entry.profile
                    // The "textures" property value is Base64-encoded JSON. It is decoded as UTF-8
                    // and parsed, and the skin URL is read from textures.SKIN.url.
                    val skin = if (profile?.getProperty("textures")?.value != null) {
                        try {
                            JSONObject(
                                String(
                                    Base64.decode(profile.getProperty("textures").value, 0),
                                    Charsets.UTF_8
                                )
                            ).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            // Any failure, such as bad Base64, invalid JSON or a missing "SKIN"
                            // key, leaves the skin null instead of discarding the entry or the
                            // packet.
                            null
                        }
                    } else {
                        null
                    }

                    Entry(profile?.id, profile?.name, entry.displayName, skin)
                }
                WrappedServerPlayerListEntryPacket(action, newEntries)
            }
            is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.position.x.toDouble(), packet.position.y.toDouble(), packet.position.z.toDouble())
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // Restarting the counter here makes click numbering begin at 1 again for each
                // newly opened window.
                actionId = 1
                val windowId = packet.windowId
                // Only generic inventories and chests keep their type; every other window type is
                // reported as UNUSED.
                val windowType = when (packet.type) {
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    else -> WrappedWindowType.UNUSED
                }
                // The window name string is parsed into an adventure Component before it is
                // wrapped.
                WrappedServerOpenWindowPacket(windowId, windowType, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                // Empty slots stay null in the list, so list positions still line up with slot
                // numbers. Note that WrappedItemStack takes id, data, amount, nbt in that order.
                if (it != null)
                    WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                else
                    null
            })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(packet.windowId, packet.slot, if (packet.item != null) {
                // Same conversion as for window items; a null item yields a null wrapped item for
                // the slot.
                WrappedItemStack(packet.item.id, packet.item.data, packet.item.amount, packet.item.nbt)
            } else {
                null
            })
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, (it.block.id shl 4) or (it.block.data and 0x000F)) })
            is ServerChunkDataPacket -> {
                // The wrapper keeps the packet's column, so later setBlock calls change that
                // column's sections in place.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_11_2(packet.column.x, packet.column.z, packet.column))
            }
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, (packet.record.block.id shl 4) or (packet.record.block.data and 0x000F))
            )
            is ServerMapDataPacket -> packet.data?.let { WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data) }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { WrappedAttribute(it.type.name, it.value, it.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }) })
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * It is an inner class so getBlock can reach the outer handler's blockIdMap.
     */
    inner class ChunkWrapper_v1_11_2(override val x: Int, override val z: Int, column: Column) :
        ChunkWrapper() {

        /**
         * The column's sections, each 16 blocks tall and indexed by y divided by 16. The code
         * treats a null entry as a section with no block data.
         */
        private val chunks = column.chunks

        /**
         * Picks the section with floorDiv(y, 16) and the local height with y % 16; for y = 70 that
         * is section 4, row 6. A missing or out-of-range section, including negative y, gives
         * BLOCK_AIR, while a packed value absent from the table gives null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val chunkState = chunks.getOrNull(Math.floorDiv(y, 16))
            val block = chunkState?.blocks?.get(x, y % 16, z)
            if (block != null) {
                // For example, block id 35 with data 14 looks up key 574.
                var b = blockIdMap.get(
                    (block.id shl 4) or (block.data and 0x000F)
                )
                // Fallback for a given case: block 35 with data 14, key 574, is missing, so key
                // 560 (35 shl 4) is looked up and copied with metadata 14. If that is missing too,
                // b stays null and null is returned.
                if(b == null) {
                    // unknown metadata: fall back to the base block with this metadata
                    val nb = blockIdMap.get(block.id shl 4)
                    b = nb?.copy(metadata = block.data)
                }

                return b
            } else {
                return BLOCK_AIR
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            // The packed id is split back into id shr 4 and the low four bits, so 574 becomes id
            // 35 with data 14. When the section is null, nothing is written into the column.
            val chunkState = chunks.getOrNull(y/16)
            chunkState?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0x000F))
        }
    }
}
