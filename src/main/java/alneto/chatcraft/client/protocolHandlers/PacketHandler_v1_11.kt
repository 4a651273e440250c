/*
 * Adapts the shared packet handler to the v1_11 protocol library, in both directions. Outgoing
 * actions requested through the base handler's overrides become v1_11 client packets passed to
 * send. Incoming server packets are turned into protocol-neutral wrapped packets by
 * getPacketWrapper, or into null when they are not handled. The block table and collision shapes
 * are read from bundled resources at construction, and the inner chunk wrapper uses that table to
 * turn raw block states into Block objects. One window action counter is shared by the click and
 * drop methods and reset whenever a server window opens.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_11.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_11.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_11.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_11.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_11.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_11.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_11.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_11.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_11.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_11.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_11.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_11.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_11.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_11.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_11.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_11.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_11.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.compat.SparseArray
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Both resources are opened and parsed while the handler is constructed, so a missing or
 * unreadable "blocks_v1_11" or "collisions_v1_11" resource makes construction fail before any
 * packet is handled.
 */
class PacketHandler_v1_11(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keys are packed block states, id shifted left by 4 plus the 4-bit data value, matching the
     * lookups in ChunkWrapper_v1_11.getBlock; for example id 35 with data 14 is key 35 * 16 + 14 =
     * 574.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_11"))

    /**
     * Parsed once per handler and handed out as the same array by getCollisions, so callers share
     * one table rather than each getting a copy.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_11"))

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * Only the view distance varies; the locale, full chat visibility, the true flag, the cape as
     * the only listed skin part and the main hand are fixed for every call.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED back to back, with nothing in between. The
     * packet and hash arguments are not read, so the reply is the same for any pack.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The v1_11 movement packets take onGround as their first argument and have no horizontal
     * collision field, so horizontalCollision is dropped here and in the two rotation senders
     * below.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * The message is passed through unchanged, with the packet's boolean option set to false.
     */
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain text is sent; the component argument is not used by this protocol version.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * The confirm packet is sent only when the server supplied a teleport id. The position and
     * rotation echo follows in every case, with onGround and horizontalCollision passed as false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null)
            send(ClientTeleportConfirmPacket(teleportId))
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The item argument is not read: every use is sent for the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The x, y and z arguments are not used; the action always carries position 0,0,0 and face
     * DOWN. A single drop maps to DROP_ITEM and anything else to DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The method receives actionId before windowId, but the packet constructor takes windowId
     * first, so the order is swapped on purpose here.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Shared action number for outgoing window actions. It starts at 1 and goes up by one after
     * each click or drop, and translating a ServerOpenWindowPacket sets it back to 1. For example,
     * opening a window and then clicking twice sends ids 1 and 2 and leaves the counter at 3.
     */
    private var actionId = 1

    /**
     * Rebuilds a library ItemStack from the wrapped one. A null data value becomes 0, and nbt that
     * is not a CompoundTag is sent as null. The leftClick flag selects LEFT_CLICK or RIGHT_CLICK.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.data
                ?: 0, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        // The increment comes after the send, so the packet carries the current number and the
        // next action gets a fresh one.
        ++actionId
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // No item is sent with a drop. A single drop is encoded as LEFT_CLICK and a whole-stack
        // drop as RIGHT_CLICK, and it uses and advances the same counter as windowClick.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        ++actionId
    }

    /**
     * Only the onGround flag exists in this packet; horizontalCollision is ignored.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Translates one received packet into its wrapped form by matching its runtime type. The
     * result is null for every type not listed, for player list actions other than the three
     * mapped ones, and for map packets without data, so callers must treat null as a packet to
     * skip.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> {
                // The numbered codes 0, 1 and 2 are what the wrapped packet carries. Any other
                // action takes "return null" out of getPacketWrapper itself, not just out of this
                // when, so the whole packet is dropped.
                val action = when(packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }
                // Each entry is converted independently, so a failed skin lookup on one entry does
                // not affect the others.
                WrappedServerPlayerListEntryPacket(
                        action,
                        packet.entries.map { entry ->
                            val profile = entry.profile
                            // A missing profile or a missing "textures" property both leave this
                            // null, and the entry then goes out with no skin URL.
                            val textureBase64 = profile?.getProperty("textures")?.value

                            // Decodes the property from Base64, parses the result as JSON and
                            // reads textures.SKIN.url. Any exception along the way, such as bad
                            // Base64, invalid JSON or a missing key, is caught and yields null
                            // instead of failing the packet.
                            val textures = if(textureBase64 != null) {
                                try {
                                    val json = JSONObject(String(Base64.decode(textureBase64, 0)))
                                    json.getJSONObject("textures").getJSONObject("SKIN").getString("url")
                                } catch (ex: Exception) { null }
                            } else { null }

                            // The profile id and name stay null when the entry has no profile.
                            return@map Entry(profile?.id, profile?.name, entry.displayName, textures)
                        }
                )
            }
            is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A newly opened window starts numbering its actions again, so the first click
                // inside it is sent with id 1.
                actionId = 1
                // Only generic inventories and chests keep their type; every other window type
                // becomes UNUSED. The window name is deserialized into a Component.
                WrappedServerOpenWindowPacket(packet.windowId, when (packet.type) {
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay as null entries, so each list index keeps matching its slot
                // number.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    if(it != null)
                        WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                    else
                        null
                })
            }
            is ServerSetSlotPacket -> {
                // A null item, meaning an empty slot, is passed on as null instead of being
                // wrapped.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let { WrappedItemStack(it.id, it.data, it.amount, it.nbt) })
            }
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map {
                // Packs each changed block as id shifted left by 4 plus data masked to 4 bits, the
                // same key format as blockIdMap. For example id 35 with data 14 gives 574, and
                // data 17 would be masked to 1.
                WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z,
                        (it.block.id shl 4) + (it.block.data and 0xF)
                )
            })
            is ServerChunkDataPacket -> {
                // The wrapper holds the column's own section array, so later setBlock calls change
                // the same data that arrived in this packet.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_11(packet.column.x, packet.column.z, packet.column))
            }
            is ServerUnloadChunkPacket -> {
                // Only the chunk coordinates are carried; the caller decides which stored chunk to
                // discard.
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(
                    packet.record.position.x, packet.record.position.y, packet.record.position.z,
                    (packet.record.block.id shl 4) + (packet.record.block.data and 0xF)
            ))
            is ServerMapDataPacket -> {
                // A map packet whose data is null produces null, so the caller never sees a map
                // update with no pixels.
                packet.data?.let { packetData ->
                    WrappedMapDataPacket(packet.mapId, packetData.columns, packetData.rows, packetData.x, packetData.y, packetData.data)
                }
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> {
                // Each attribute keeps its type name and value, and each modifier is reduced to
                // its amount and the ordinal of its operation enum.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                    return@map WrappedAttribute(
                            a.type.name,
                            a.value,
                            a.modifiers.map { m ->
                                return@map WrappedAttributeModifier(
                                        m.amount,
                                        m.operation.ordinal
                                )
                            }
                    )
                })
            }
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> {
                // Packet types with no wrapper map to null and are ignored by callers.
                null
            }
        }
    }

    /**
     * Declared inner so that it can read the enclosing handler's blockIdMap when resolving blocks.
     */
    inner class ChunkWrapper_v1_11(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * One entry per 16-high section of the column; an entry may be null, or may have no block
         * storage, and both cases are read as air below.
         */
        private val chunks = column.chunks

        /**
         * Returns null only when neither the exact packed key nor the data-0 base key is in the
         * table. For example id 35 with data 3 first tries key 563, then key 560 copied with
         * metadata 3.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y / 16 picks the 16-high section and y % 16 the row inside it. For y = 37 that is
            // section 2, row 5. A section index out of range, or a section with no block storage,
            // reads as BLOCK_AIR rather than null.
            val block = chunks.getOrNull(Math.floorDiv(y, 16)) ?.blocks?.get(x, y % 16, z) ?: return BLOCK_AIR

            // Unknown id/data pairs fall back to the base block carrying this data value
            return blockIdMap.get((block.id shl 4) + (block.data and 0xF)) ?: blockIdMap.get(block.id shl 4)?.copy(metadata = block.data)
        }

        /**
         * Runs the base class's setBlock first, then writes the same change into the section data
         * held by this wrapper.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            // Unpacks the packed id back into block id and data, so 574 becomes id 35 and data 14.
            // When the section is missing or has no block storage, the write is skipped without an
            // error.
            chunks.getOrNull(y / 16) ?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xF))
        }
    }
}
