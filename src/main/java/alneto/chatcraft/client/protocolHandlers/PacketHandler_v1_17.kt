/*
 * Adapts the 1.17 protocol library to the client's version-neutral packet handler. Outgoing calls
 * from the base class each build one or two 1.17 client packets and pass them to send. Incoming
 * 1.17 server packets go through getPacketWrapper, which turns them into wrapped packets for the
 * rest of the client. Block-state, collision-shape and item tables are read from bundled resources
 * when the handler is built, and they translate raw ids in both directions. Two pieces of state
 * change over time: the tab-complete counter, and a dimension list that grows as join and respawn
 * packets name new worlds, so a world's index depends on the order names are first seen.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_17.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_17.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_17.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_17.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_17.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_17.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_17.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_17.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_17.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_17.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_17.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_17.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_17.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_17.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_17.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientPongPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerPingPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_17.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_17.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.data.BoundingBox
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

class PacketHandler_v1_17(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = PacketHandler_v1_17::class.java.simpleName
    /**
     * Request id for tab completion. It starts at 1, and the post-increment in
     * sendTabCompletePacket sends the current value and then advances it, so the first request
     * carries 1 and the next carries 2.
     */
    private var tabRequests = 1

    /**
     * Read once during construction. ChunkWrapper_v1_17.getBlock looks up this table with the raw
     * block-state id stored in a chunk section.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_17"))
    /**
     * Handed out unchanged by getCollisions; this class does not read it.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_17"))
    /**
     * Looked up with a raw item id from window packets. The first and second values of each entry
     * become the first two constructor arguments of WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_17"))
    /**
     * Join and respawn look a world name up here and report its index minus one. With this seed
     * list the nether is -1, the overworld is 0 and the end is 1. Any other name is appended when
     * first seen, so the first unknown world gets 2, the next 3, and so on.
     */
    private val dimensions = mutableListOf<String>("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * horizontalCollision is not sent. Only the onGround flag reaches the movement packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Every setting except view distance is fixed: locale en_GB, full chat, the boolean true, only
     * the cape skin part, left hand, and a trailing false.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND, false))
    }

    /**
     * Echoes the id taken from a ServerPingPacket, which getPacketWrapper wraps as
     * WrappedServerPingPacket.
     */
    override fun sendPongPacket(id: Int) {
        send(ClientPongPacket(id))
    }

    /**
     * Neither the wrapped packet nor the hash is read. The server is told ACCEPTED and then
     * SUCCESSFULLY_LOADED, in that order, as two separate packets.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes onGround first, before the coordinates. horizontalCollision is
     * dropped.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * Same argument order as the position packet: onGround first, then yaw and pitch.
     * horizontalCollision is dropped.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only text starting with '/' is sent. Anything else returns early and does not use up a
     * request id.
     */
    override fun sendTabCompletePacket(message: String) {
        if(!message.startsWith('/')) return
        send(ClientTabCompletePacket(tabRequests++, message))
    }

    /**
     * Only the plain string is sent. The component argument is ignored.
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
     * The teleport confirmation goes out only when the server supplied an id. The position and
     * rotation echo is sent in both cases, with onGround and horizontalCollision forced to false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, onGround = false, horizontalCollision = false)
    }

    /**
     * The item argument is not used. Every use goes out for the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The x, y and z arguments are not passed on: the action packet carries position 0,0,0 and
     * face DOWN. singleDrop picks between DROP_ITEM and DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    /**
     * The slot index is forwarded as given.
     */
    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Rebuilds a library ItemStack from the wrapper's originalId and amount. The NBT is kept only
     * when it is a CompoundTag; otherwise null is sent. The changed-slots map is always empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, slot, WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), emptyMap()))
    }

    /**
     * Sends DROP_ITEM with no item. singleDrop chooses the LEFT_CLICK parameter, otherwise
     * RIGHT_CLICK.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(windowId, slot, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK, null, emptyMap()))
    }

    /**
     * Picks the first matching packet type in the when chain. Unlisted types give null. Two listed
     * cases can also give null: a player-list action outside the three handled ones, and a map
     * packet with no data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when {
            packet is ServerJoinGamePacket -> {
                // Looks the world name up, and appends it if unseen, before computing the index,
                // so a later respawn into the same world gets the same number.
                var worldIndex = dimensions.indexOf(packet.worldName)
                if (worldIndex == -1) {
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // The second argument follows the dimensions rule, so minecraft:overworld gives 0.
                // The flag is true when the dimension compound holds a nonzero ByteTag under
                // ultrawarm. If that tag is absent or is not a ByteTag, the flag falls back to the
                // name after the colon, so minecraft:the_nether gives true.
                WrappedServerJoinGamePacket(packet.entityId, worldIndex - 1, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.run { this.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            packet is ServerChatPacket -> {
                // The chat type is passed as its enum constant name, not as an ordinal.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            packet is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            packet is ServerPlayerListEntryPacket -> {
                // Actions map to 0 (add), 1 (display name) and 2 (remove). The bare return null
                // exits getPacketWrapper itself, so any other action produces no wrapper at all.
                WrappedServerPlayerListEntryPacket(when (packet.action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        else -> return null
                    }, packet.entries.map { Entry(it.profile?.id, it.profile?.name, it.displayName, it.profile?.getProperty("textures")?.value?.run {
                        try {
                            JSONObject(String(Base64.decode(this, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch(ex: Exception) {
                            null
                        }
                    }) })
            }
            packet is ServerPlayerPositionRotationPacket -> {
                // Each relative flag is converted by its enum name with valueOf. A name with no
                // matching WrappedPositionElement constant makes valueOf throw
                // IllegalArgumentException.
                WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relative.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            }
            packet is EncryptionRequestPacket -> {
                // The wrapper carries none of the request's fields.
                WrappedEncryptionRequestPacket()
            }
            packet is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            packet is ServerOpenWindowPacket -> {
                // The six 9xN chest layouts and 3x3 map to GENERIC_INVENTORY; every other window
                // type maps to UNUSED. The title is deserialized from the packet's name string
                // with the library's default component serializer.
                WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
                    WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            packet is ServerWindowItemsPacket -> {
                // Empty slots stay null, so list positions still match slot numbers. For filled
                // slots, the raw id both selects the item table entry and is passed as the last
                // argument.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    if(it != null) {
                        val res = items[it.id]
                        WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                    } else {
                        null
                    }
                })
            }
            packet is ServerSetSlotPacket -> {
                // A null item, meaning an empty slot, is passed through as null. Otherwise it is
                // translated the same way as in the window items case.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                })
            }
            packet is ServerPlayerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            packet is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            packet is ServerRespawnPacket -> {
                // Uses the same lookup-or-append as the join packet, so a dimension first met on
                // respawn gets the next free index.
                var worldIndex = dimensions.indexOf(packet.worldName)
                if (worldIndex == -1) {
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // The index and the ultrawarm fallback follow the same rules as the join packet.
                WrappedServerRespawnPacket(worldIndex - 1, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.run { this.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            packet is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            packet is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            packet is ServerMultiBlockChangePacket -> {
                // Each record's position is split into x, y and z, and its block state value is
                // passed on unchanged.
                WrappedServerMultiBlockChangePacket(packet.records.map { blockRecord ->
                    WrappedBlockChangeRecord(blockRecord.position.x, blockRecord.position.y, blockRecord.position.z, blockRecord.block)
                })
            }
            packet is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            }
            packet is ServerChunkDataPacket -> {
                // The column coordinates appear both on the packet wrapper and on the chunk
                // wrapper built from the same column.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_17(packet.column.x, packet.column.z, packet.column))
            }
            packet is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            packet is ServerMapDataPacket -> {
                // When the packet has no map data, run is never invoked and the whole result is
                // null, so no wrapper is produced.
                packet.data?.run { WrappedMapDataPacket(packet.mapId, this.columns, this.rows, this.x, this.y, this.data) }
            }
            packet is ServerEntityEffectPacket -> {
                // The effect is identified by its enum name.
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            packet is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            packet is ServerEntityPropertiesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                    // Attributes pass their type as an enum name. Modifiers pass their operation
                    // as an ordinal, so the result depends on the library enum's declaration
                    // order.
                    WrappedAttribute(it.type.name, it.value, it.modifiers.map { modifier ->
                        WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                    })
                })
            }
            packet is ServerExplosionPacket -> {
                // Only the push vector is kept from the explosion.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            packet is ServerEntityVelocityPacket -> {
                // The three motion components are packed into one Vec3D.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            packet is ServerPingPacket -> {
                // Carries the ping id that sendPongPacket later echoes back.
                WrappedServerPingPacket(packet.id)
            }
            else -> null
        }
    }

    /**
     * An inner class, so it reads the outer handler's blockIdMap. x and z are the column
     * coordinates supplied by getPacketWrapper.
     */
    inner class ChunkWrapper_v1_17(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Keeps the column's own section list, so setBlock changes the data held by the received
         * column.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Block rows are split into 16-high sections, so y 37 reads section 2, row 5. An index
            // outside the section list, or an empty section slot, gives null instead of throwing.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.let {
                // The raw block-state id read from the section is translated through blockIdMap
                // into a Block.
                blockIdMap[it.get(x, y % 16, z)]
            }
        }

        /**
         * Calls the base implementation first, then writes the raw id into the section at y / 16,
         * row y % 16. When that section index is outside the list or its slot is null, only the
         * base call has any effect.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, id)
        }
    }
}
