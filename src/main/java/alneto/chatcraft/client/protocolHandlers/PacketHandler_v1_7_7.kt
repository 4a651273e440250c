/*
 * Adapts the 1.7.7 protocol library to the client's version-neutral handler. Outgoing actions are
 * built as 1.7.7 client packets and passed to send. Incoming server packets are turned into
 * wrapped packets by getPacketWrapper, which returns null for any type it does not map. Block
 * states are handled as one packed number, (block id shl 4) + metadata. The chunk wrapper, the
 * block-change records and the blockIdMap lookup all use that packing. Window clicks and drops
 * share the actionId counter, which a server window-open resets. Positions gain 1.62 for the
 * stance on the way out and lose it on the way in.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_7_7.protocol.data.game.Chunk
import com.github.steveice10.mc.v1_7_7.protocol.data.game.ItemStack
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientChangeHeldItemPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerDigPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerPlaceBlockPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.player.ServerChangeHeldItemPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.entity.player.ServerUpdateHealthPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerMultiChunkDataPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_7_7.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.client.packetWrappers.WrappedMultiChunkDataPacket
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
import alneto.chatcraft.compat.SparseArray
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet

class PacketHandler_v1_7_7(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keyed by the packed value (block id shl 4) + metadata, so block 35 with metadata 14 sits at
     * 574; ChunkWrapper_v1_7_7.getBlock resolves chunk data through this map.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_7"))
    /**
     * Reads the collisions property when called rather than capturing it, so it returns the loaded
     * shape table once construction has run past its initializer.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_7"))
    /**
     * The 1.7.7 protocol gets no resource-pack status here, so this override sends nothing.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {}
    /**
     * No client-settings packet is sent on this protocol; viewDistance is ignored.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {}
    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // The 1.7 protocol also carries the eye-level stance (feet y + 1.62)
        send(ClientPlayerPositionPacket(onGround, x, y, y+1.62, z))
    }
    /**
     * horizontalCollision has no field in the 1.7.7 rotation packet and is dropped; onGround comes
     * first in this packet's constructor.
     */
    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }
    /**
     * Same stance rule as the position-only packet: the eye-level value is y + 1.62, passed
     * between y and z, and horizontalCollision is dropped.
     */
    override fun sendPlayerPositionRotationPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, y+1.62, z, yaw, pitch))
    }
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message))
    }
    /**
     * Only the plain string is sent; component is ignored because the 1.7.7 chat packet carries
     * raw text.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }
    /**
     * 1.7.7 has no teleport id, so the confirmation echoes the given position and rotation as a
     * normal position-rotation packet with onGround false; teleportId is unused.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }
    /**
     * A place-block packet at (-1, -1, -1) with face UNKNOWN stands for using the held item
     * without a target block. A null data value becomes 0. The NBT is kept only when it is a
     * CompoundTag and is otherwise sent as null.
     */
    override fun useItem(item: WrappedItemStack) {
        send(
            ClientPlayerPlaceBlockPacket(
                -1,
                -1,
                -1,
                ClientPlayerPlaceBlockPacket.Face.UNKNOWN,
                ItemStack(
                    item.originalId,
                    item.amount,
                    item.data ?: 0,
                    item.nbt as? CompoundTag
                ),
                0f,
                0f,
                0f
            )
        )
    }
    /**
     * The x, y and z arguments are not used; the dig packet carries position 0, 0, 0 with face
     * BOTTOM. singleDrop selects DROP_ITEM (one item) versus DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ClientPlayerDigPacket(
                if (singleDrop) ClientPlayerDigPacket.Status.DROP_ITEM else ClientPlayerDigPacket.Status.DROP_ITEM_STACK,
                0,
                0,
                0,
                ClientPlayerDigPacket.Face.BOTTOM
            )
        )
    }
    override fun setItemInHand(slot: Int) {
        send(ClientChangeHeldItemPacket(slot))
    }
    /**
     * The 1.7.7 constructor takes windowId before actionId, the reverse of this method's parameter
     * order.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }
    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Transaction number for window actions. It is shared by windowClick and windowDropItem and
     * goes up by one after each send. getPacketWrapper sets it back to 1 whenever a
     * ServerOpenWindowPacket arrives.
     */
    private var actionId = 1
    /**
     * The packet carries the current actionId, and the counter is bumped only after sending. Right
     * after a window opens, the first click therefore goes out as 1 and the next as 2. The item is
     * converted the same way as in useItem.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag),
                ClientWindowActionPacket.Action.CLICK_ITEM,
                if(leftClick) ClientWindowActionPacket.ClickItemParam.LEFT_CLICK else ClientWindowActionPacket.ClickItemParam.RIGHT_CLICK
            )
        )
        actionId++
    }
    /**
     * A drop is sent as a DROP_ITEM window action with no item. The single-item case uses the
     * LEFT_CLICK parameter and the whole-stack case uses RIGHT_CLICK. It consumes an actionId like
     * a click does.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                ClientWindowActionPacket.Action.DROP_ITEM,
                if(singleDrop) ClientWindowActionPacket.ClickItemParam.LEFT_CLICK else ClientWindowActionPacket.ClickItemParam.RIGHT_CLICK
            )
        )
        actionId++
    }
    /**
     * Sends only the onGround flag, for ticks where neither position nor rotation changes;
     * horizontalCollision is not carried.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Inner class so that getBlock can reach the outer blockIdMap. chunks holds one section per 16
     * block rows of the column, indexed by y / 16, and a section may be missing or null.
     */
    inner class ChunkWrapper_v1_7_7(override val x: Int, override val z: Int, private val chunks: Array<Chunk>): ChunkWrapper() {

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Example: y = 37 selects section floorDiv(37, 16) = 2 at local row 37 % 16 = 5. A
            // negative y floors to section -1, where getOrNull yields null and the result is
            // BLOCK_AIR.
            val block = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y%16, z)
            val metadata = chunks.getOrNull(Math.floorDiv(y, 16))?.metadata?.get(x, y%16, z)
            // The exact packed id is looked up first. Example: block 35 with metadata 14 tries
            // 574; if that is absent, it takes the base entry 560 and copies it with metadata 14.
            // A missing section or null block array gives BLOCK_AIR. A block id with neither entry
            // gives null.
            return if(block != null) blockIdMap[(block shl 4) + ((metadata ?: 0) and 0xf)] ?: blockIdMap[block shl 4]?.copy(metadata = metadata ?: 0) else BLOCK_AIR
        }

        /**
         * id is packed like blockIdMap keys. Example: 574 stores block 574 shr 4 = 35 and metadata
         * 574 and 0xf = 14 in section 574 / 16… no — in section y / 16 at row y % 16. If the
         * section is missing, only the super call has any effect.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y/16)?.blocks?.set(x, y%16, z, id shr 4)
            chunks.getOrNull(y/16)?.metadata?.set(x, y%16, z, id and 0xf)
        }
    }

    /**
     * Translates one incoming protocol packet into the client's version-neutral wrapper. Any
     * packet type not listed falls through to null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        // Some mappings adjust values. The player-list action is 0 when online and 2 otherwise,
        // with the name used as the display text and no id. The server position has 1.62
        // subtracted to turn the stance-based y back into feet height. The chat packet is wrapped
        // with a null first argument. Effect packets pass the effect enum's name string.
        return when(packet) {
            is ServerChunkDataPacket -> if (!packet.isUnload) WrappedChunkDataPacket(
                packet.x,
                packet.z,
                ChunkWrapper_v1_7_7(packet.x, packet.z, packet.chunks)
            ) else WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerMultiChunkDataPacket -> {
                // One WrappedChunkDataPacket per column index 0 until columns. Each index reads
                // its own x, z and section array, so a packet with zero columns yields an empty
                // array.
                val packets = Array(packet.columns) {
                    WrappedChunkDataPacket(
                        packet.getX(it),
                        packet.getZ(it),
                        ChunkWrapper_v1_7_7(packet.getX(it), packet.getZ(it), packet.getChunks(it))
                    )
                }
                // The columns are grouped into one wrapper so a single incoming packet still
                // produces a single result.
                WrappedMultiChunkDataPacket(packets)
            }
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.x,
                    packet.record.y,
                    packet.record.z,
                    (packet.record.id shl 4) + (packet.record.metadata and 0xf)
                )
            )
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map {
                // Each record's id and metadata are packed as (id shl 4) + (metadata and 0xf), the
                // same form setBlock and blockIdMap use. For example, id 1 with metadata 3 becomes
                // 19.
                WrappedBlockChangeRecord(
                    it.x,
                    it.y,
                    it.z,
                    (it.id shl 4) + (it.metadata and 0xf)
                )
            })
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(null, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> WrappedServerPlayerListEntryPacket(
                action = if(packet.online) 0 else 2,
                entries = listOf(
                    Entry(null, name = packet.name, displayName = Component.text(packet.name))
                )
            )
            is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.x, packet.y, packet.z)
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(packet.x, packet.y-1.62, packet.z, packet.yaw, packet.pitch, emptyList())
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A newly opened window starts the click and drop transaction numbering again at
                // 1, before the wrapper is returned.
                actionId = 1
                // Only CHEST has its own wrapped type; every other 1.7.7 window type maps to
                // UNUSED. The title string is parsed into a Component with the library's default
                // serializer.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    if (packet.type == ServerOpenWindowPacket.Type.CHEST) WrappedWindowType.CHEST else WrappedWindowType.UNUSED,
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(
                packet.windowId,
                packet.items.asList().map {
                    // Empty slots stay null rather than being skipped, so list index i still
                    // matches window slot i.
                    return@map if (it != null) {
                        // The wrapper takes id, then data, then amount, which differs from the
                        // protocol ItemStack's id, amount, data order used when sending.
                        WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                    } else {
                        null
                    }
                })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(
                packet.windowId,
                packet.slot,
                if(packet.item != null) WrappedItemStack(packet.item.id, packet.item.data, packet.item.amount, packet.item.nbt) else null
            )
            is ServerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(
                packet.windowId,
                packet.actionId.toInt(),
                packet.accepted
            )
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerUpdateHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map { a ->
                    WrappedAttribute(
                        a.key,
                        a.value,
                        a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation) }
                    )
                }
            )
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * Respawn is requested through the generic client request packet with the RESPAWN request
     * type.
     */
    override fun respawn() {
        send(ClientRequestPacket(ClientRequestPacket.Request.RESPAWN))
    }
}
