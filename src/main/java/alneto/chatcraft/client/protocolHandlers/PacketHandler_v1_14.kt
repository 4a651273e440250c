/*
 * Translates between the client's version-neutral calls and the 1.14 packet classes in both
 * directions. Outgoing methods each build one or two client packets and hand them to send, while
 * getPacketWrapper maps each recognised server packet to a wrapper object and yields null for the
 * rest. Block, collision-shape and item tables are loaded from resources at construction and later
 * used for chunk reads, collision queries and window contents. The actionId counter is shared by
 * windowClick, windowDropItem and the open-window branch of getPacketWrapper, so opening a window
 * restarts the numbering used by later clicks and drops.
 */
package alneto.chatcraft.client.protocolHandlers

import alneto.chatcraft.client.data.BoundingBox
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_14.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_14.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_14.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_14.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_14.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_14.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_14.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_14.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_14.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_14.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_14.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_14.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_14.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_14.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_14.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_14.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_14.protocol.packet.login.server.EncryptionRequestPacket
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
 * All three tables below are read from resources while the object is being constructed, in
 * property-declaration order, before any send or wrapper method can be called.
 */
class PacketHandler_v1_14(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_14"

    /**
     * Request number for tab completion; it is post-incremented per sent request, so the first
     * request carries 1, the next 2, and so on.
     */
    private var tabRequests = 1

    // Keeps track of the actionId used in windowClick and windowDropItem
    private var actionId = 1

    /**
     * Indexed by the block-state id stored in a chunk section; the inner ChunkWrapper_v1_14 reads
     * it when resolving getBlock.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_14"))

    /**
     * Returns the table declared on the next line; it is only called after construction, by which
     * point that property is initialised.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_14"))

    /**
     * Indexed by protocol item id in the window-items and set-slot branches; each entry's first
     * and second values become the first two WrappedItemStack arguments.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_14"))

    /**
     * The 1.14 movement packet is built from the ground flag alone.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Everything except the view distance is fixed: locale, full chat visibility, only the cape
     * skin part and the main hand.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket(
            "en_GB",
            viewDistance,
            ChatVisibility.FULL,
            true,
            arrayOf(SkinPart.CAPE),
            Hand.MAIN_HAND))
    }

    /**
     * Two separate status packets go out back-to-back, ACCEPTED first and SUCCESSFULLY_LOADED
     * second.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The 1.14 constructors take onGround first, ahead of the coordinates, unlike the order of
     * this method's parameters.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(
            onGround,
            yaw,
            pitch
        ))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(
            onGround,
            x,
            y,
            z,
            yaw,
            pitch
        ))
    }

    /**
     * Only text beginning with a slash is sent; anything else returns without a request and
     * without advancing tabRequests. The reply is handled by the ServerTabCompletePacket branch of
     * getPacketWrapper.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    /**
     * Only the plain string goes into the chat packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The teleport is confirmed first when an id is present. The position and rotation packet is
     * then always sent with onGround false, including when teleportId is null.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The use packet always names the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * singleDrop chooses DROP_ITEM, otherwise DROP_ITEM_STACK. The block target is always position
     * (0, 0, 0) with face DOWN.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(
            if(singleDrop)
                PlayerAction.DROP_ITEM
            else
                PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0),
            BlockFace.DOWN))
    }

    /**
     * The slot number is forwarded unchanged.
     */
    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The packet constructor takes windowId before actionId, the reverse of this method's
     * parameter order.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The clicked stack is rebuilt from the wrapper's originalId, amount and nbt. The safe cast
     * turns any nbt that is not a CompoundTag into null, and the packet carries the current
     * actionId.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            ItemStack(
                item.originalId,
                item.amount,
                item.nbt as? CompoundTag
            ),
            WindowAction.CLICK_ITEM,
            if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK)
        )
        // Incrementing after sending gives each click or drop in the same window its own
        // increasing number. Example: after a window opens the first click carries 1 and a
        // following drop carries 2.
        actionId++
    }

    /**
     * A drop carries no item and uses DROP_ITEM. singleDrop maps to LEFT_CLICK, otherwise
     * RIGHT_CLICK.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            null,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK)
        )
        actionId++
    }

    /**
     * Branches are tested top to bottom and the first matching type wins. Null comes back for
     * unlisted packet types, for player-list actions other than the three handled, and for map
     * packets without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when {
            packet is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            // The chat type is passed as its enum constant name rather than as the enum itself.
            packet is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            packet is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            packet is ServerPlayerListEntryPacket -> {
                // Actions are numbered ADD_PLAYER 0, UPDATE_DISPLAY_NAME 1 and REMOVE_PLAYER 2.
                // Any other action hits the return null, which exits getPacketWrapper itself
                // rather than just this branch.
                val action = if(packet.action == PlayerListEntryAction.REMOVE_PLAYER) {
                    2
                } else if(packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME) {
                    1
                } else if(packet.action == PlayerListEntryAction.ADD_PLAYER) {
                    0
                } else {
                    return null
                }

                // For each entry, the textures property value is Base64-decoded to JSON and
                // textures.SKIN.url is read from it. Any exception on the way, such as bad input
                // or a missing key, gives a null url for that entry only. A missing profile gives
                // null id and name.
                val entries = packet.entries.map {
                    val textures = it.profile?.getProperty("textures")?.value
                    val url = if(textures != null) {
                        try {
                            JSONObject(String(Base64.decode(textures, 0)))
                                .getJSONObject("textures")
                                .getJSONObject("SKIN")
                                .getString("url")
                        } catch (ex: Exception) { null }
                    } else { null }

                    Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                }
                WrappedServerPlayerListEntryPacket(action, entries)
            }
            // Relative-position flags are converted by enum name through valueOf, which throws
            // IllegalArgumentException if WrappedPositionElement has no constant with the same
            // name.
            packet is ServerPlayerPositionRotationPacket -> {
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            // The encryption request wrapper is built without any of the packet's fields.
            packet is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            packet is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            packet is ServerOpenWindowPacket -> {
                actionId = 1 // reinitialize actionId when a window is opened
                // The six 9-column generic sizes and GENERIC_3X3 map to GENERIC_INVENTORY, and
                // every other type maps to UNUSED. The title is deserialised from the packet's
                // name with the default component serializer.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        WindowType.GENERIC_9X1,
                        WindowType.GENERIC_9X2,
                        WindowType.GENERIC_9X3,
                        WindowType.GENERIC_9X4,
                        WindowType.GENERIC_9X5,
                        WindowType.GENERIC_9X6,
                        WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name))
            }
            // Null slots stay null, so the list keeps its length and indexes still line up with
            // slot numbers. Each stack is resolved through the items table by id, and the raw id
            // is passed through as the last argument.
            packet is ServerWindowItemsPacket -> {
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { it?.let {
                    val res = items[it.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                } })
            }
            // Uses the same items lookup as the window-items branch, but for a single slot. A null
            // item stays null rather than becoming a stack.
            packet is ServerSetSlotPacket -> {
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                })
            }
            packet is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            packet is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            packet is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            packet is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            packet is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            packet is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            // Each record is flattened into its x, y and z coordinates and the block-state id.
            packet is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id) }
            )
            // The column coordinates go to both the packet wrapper and the chunk wrapper. The
            // chunk wrapper keeps the column's section array, so later reads and writes act on
            // that same data.
            packet is ServerChunkDataPacket -> {
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_14(packet.column.x, packet.column.z, packet.column))
            }
            packet is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            packet is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id)
                )
            }
            // If the packet has no data, the let yields null and so does the whole call.
            packet is ServerMapDataPacket -> {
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
            // The effect is identified by its enum constant name.
            packet is ServerEntityEffectPacket -> {
                WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }
            packet is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }
            // Attribute types travel by enum name and modifier operations by ordinal. The
            // operation number therefore follows the declaration order of the library's enum.
            packet is ServerEntityPropertiesPacket -> {
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        WrappedAttribute(
                            it.type.name,
                            it.value,
                            it.modifiers.map {
                                WrappedAttributeModifier(
                                    it.amount,
                                    it.operation.ordinal
                                )
                            }
                        )
                    }
                )
            }
            // Only the push components reach the wrapper.
            packet is ServerExplosionPacket -> {
                WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
                )
            }
            // The three motion components are combined into a single Vec3D.
            packet is ServerEntityVelocityPacket -> {
                WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(packet.motionX, packet.motionY, packet.motionZ)
                )
            }
            else -> null
        }
    }

    /**
     * Declared inner so it can read blockIdMap from the enclosing handler. Blocks are addressed by
     * section, with each section covering 16 rows of y.
     */
    inner class ChunkWrapper_v1_14(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Section index is floorDiv(y, 16), so y = 70 selects section 4 and local row 70 % 16
            // = 6. A section index past the array returns null.
            val chunk = chunks.getOrNull(Math.floorDiv(y, 16)) ?: return null
            // Null section blocks, or a null state at that position, return null before the map is
            // consulted. Otherwise the state id is looked up in blockIdMap.
            return blockIdMap[chunk.blocks?.get(x, y % 16, z)?.id ?: return null]
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class update runs first, so it still happens when the section is missing
            // and the method returns early.
            super.setBlock(x, y, z, id)
            // Example: y = 33 selects section 2 and local row 1. When no section exists there,
            // none is created and only the base update above has taken effect.
            val chunk = chunks.getOrNull(y / 16) ?: return
            chunk.blocks?.set(x, y % 16, z, BlockState(id))
        }
    }
}
