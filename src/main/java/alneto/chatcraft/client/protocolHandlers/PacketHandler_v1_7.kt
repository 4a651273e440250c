/*
 * Adapts the 1.7 protocol library to the client's version-neutral packet handler. Outgoing actions
 * become 1.7 client packets passed to send, and getPacketWrapper turns incoming server packets
 * into wrapper objects, returning null for any type it does not list. Block states are packed as
 * id shl 4 plus a 4-bit metadata value, which is the key format of blockIdMap and of the block
 * change wrappers. One actionId counter is shared by the window click and drop methods, which
 * increment it after each send, and by the open-window branch of getPacketWrapper, which resets it
 * to 1.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_7.protocol.data.game.Chunk
import com.github.steveice10.mc.v1_7.protocol.data.game.ItemStack
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientChangeHeldItemPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerDigPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerPlaceBlockPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.entity.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.player.ServerChangeHeldItemPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.entity.player.ServerUpdateHealthPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerMultiChunkDataPacket
import com.github.steveice10.mc.v1_7.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_7.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet

/**
 * The client, mods and resources are passed straight to BasePacketHandler. The resources object is
 * also read here for the block table and collision shapes.
 */
class PacketHandler_v1_7(client: MinecraftClient,
                         mods: List<Mod>,
                         resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keys are (id shl 4) + metadata, so block id 35 with metadata 14 is stored under 560 + 14 =
     * 574. getBlock and the block change wrappers build their keys the same way.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_7"))
    override fun getCollisions() = collisions
    /**
     * Collision shapes come from the collisions_v1_7 resource as an array of BoundingBox arrays,
     * and getCollisions above returns this array.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_7"))
    /**
     * Holds the id for the next window action. It starts at 1, goes up by one after each click or
     * drop, and goes back to 1 when the server opens a window.
     */
    private var actionId = 1

    /**
     * Both methods are empty, so for this protocol the calls send nothing.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {}
    override fun sendClientSettingsPacket(viewDistance: Int) {}
    /**
     * The 1.7 packet carries two heights: the y given here and a second value 1.62 higher. For y =
     * 64.0 the packet gets 64.0 and 65.62.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, y+1.62, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Uses the same 1.62 offset as the position packet and adds yaw and pitch. horizontalCollision
     * is not sent.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, y+1.62, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message))
    }

    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    /**
     * teleportId is not used. The teleport is answered by echoing the position and rotation back,
     * with onGround set to false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The wrapped item is rebuilt as a library ItemStack. Null data becomes 0, and NBT that is not
     * a CompoundTag becomes null.
     */
    override fun useItem(item: WrappedItemStack) {
        // Placing at -1, -1, -1 with an invalid face uses the held item
        send(ClientPlayerPlaceBlockPacket(-1, -1, -1, ClientPlayerPlaceBlockPacket.Face.INVALID, ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag), 0f, 0f, 0f))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientChangeHeldItemPacket(slot))
    }

    /**
     * The packet constructor takes the window id first and the action id second, the reverse of
     * this method's parameter order.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The click is sent with the current actionId, and the counter is then raised. Two clicks
     * after a window opens therefore carry ids 1 and 2.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag), ClientWindowActionPacket.Action.CLICK_ITEM, if (leftClick) ClientWindowActionPacket.ClickItemParam.LEFT_CLICK else ClientWindowActionPacket.ClickItemParam.RIGHT_CLICK))
        actionId++ // increase the action id
    }

    /**
     * No item is sent with a drop. singleDrop selects LEFT_CLICK and false selects RIGHT_CLICK as
     * the parameter of the DROP_ITEM action.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, null, ClientWindowActionPacket.Action.DROP_ITEM, if (singleDrop) ClientWindowActionPacket.ClickItemParam.LEFT_CLICK else ClientWindowActionPacket.ClickItemParam.RIGHT_CLICK))
        actionId++ // increase the action id
    }

    /**
     * The x, y and z arguments are not used; the dig packet always carries 0, 0, 0 and the BOTTOM
     * face. singleDrop picks DROP_ITEM and false picks DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerDigPacket(if (singleDrop) ClientPlayerDigPacket.Status.DROP_ITEM else ClientPlayerDigPacket.Status.DROP_ITEM_STACK, 0, 0, 0, ClientPlayerDigPacket.Face.BOTTOM))
    }

    /**
     * Only onGround is sent; horizontalCollision has no field in this packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }
    
    /**
     * Each branch copies fields from the server packet into a wrapper. The caller gets null for
     * any packet type not matched here.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerChunkDataPacket -> {
                // A packet flagged as an unload becomes WrappedUnloadChunkPacket. Any other packet
                // wraps its section array in ChunkWrapper_v1_7.
                if (!packet.isUnload()) {
                    WrappedChunkDataPacket(packet.getX(), packet.getZ(), ChunkWrapper_v1_7(packet.getX(), packet.getZ(), packet.getChunks()))
                } else {
                    WrappedUnloadChunkPacket(packet.getX(), packet.getZ())
                }
            }
            is ServerMultiChunkDataPacket -> {
                // Builds one WrappedChunkDataPacket per column index, from 0 up to getColumns() -
                // 1.
                WrappedMultiChunkDataPacket(Array(packet.getColumns()) { i ->
                    WrappedChunkDataPacket(packet.getX(i), packet.getZ(i), ChunkWrapper_v1_7(packet.getX(i), packet.getZ(i), packet.getChunks(i)))
                })
            }
            is ServerBlockChangePacket -> {
                // Packs the record as id shl 4 plus the low 4 bits of metadata. Id 1 with metadata
                // 3 becomes 16 + 3 = 19.
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.getRecord().getX(), packet.getRecord().getY(), packet.getRecord().getZ(), (packet.getRecord().id shl 4) + (packet.getRecord().metadata and 0xF)))
            }
            is ServerMultiBlockChangePacket -> {
                // Each record is packed with the same id shl 4 plus metadata formula as the single
                // block change above.
                WrappedServerMultiBlockChangePacket(packet.getRecords().map { WrappedBlockChangeRecord(it.getX(), it.getY(), it.getZ(), (it.id shl 4) + (it.metadata and 0xF)) })
            }
            is ServerJoinGamePacket -> {
                WrappedServerJoinGamePacket(packet.getEntityId(), packet.getDimension())
            }
            is ServerChatPacket -> {
                // The first wrapper argument is always null here; only the message is passed on.
                WrappedServerChatPacket(null, packet.getMessage())
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.getMatches())
            }
            is ServerPlayerListEntryPacket -> {
                // Online players map to action 0 and others to 2. The single entry has a null
                // first field, and its display name is the plain name as a text component.
                WrappedServerPlayerListEntryPacket(if (packet.getOnline()) 0 else 2, listOf(Entry(null, packet.getName(), Component.text(packet.getName()))))
            }
            is ServerSpawnPositionPacket -> {
                WrappedServerSpawnPositionPacket(packet.getX(), packet.getY(), packet.getZ())
            }
            is ServerPlayerPositionRotationPacket -> {
                // Takes 1.62 off the received y, the reverse of the offset added when sending. A y
                // of 65.62 becomes 64.0. The last argument is always an empty list.
                WrappedServerPlayerPositionRotationPacket(packet.getX(), packet.getY()-1.62, packet.getZ(), packet.getYaw(), packet.getPitch(), listOf())
            }
            is EncryptionRequestPacket -> {
                // No fields are copied from the encryption request.
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.getChannel(), packet.getData())
            }
            is ServerOpenWindowPacket -> {
                // A newly opened window restarts the action counter, so its first click carries id
                // 1.
                actionId = 1 // Reset action id
                // Only CHEST maps to GENERIC_INVENTORY; every other type maps to UNUSED. The
                // window name is deserialized with the library's default component serializer.
                WrappedServerOpenWindowPacket(packet.getWindowId(), if (packet.getType() == ServerOpenWindowPacket.Type.CHEST) WrappedWindowType.GENERIC_INVENTORY else WrappedWindowType.UNUSED, DefaultComponentSerializer.get().deserialize(packet.getName()))
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null in the list. Filled slots are converted field by field to
                // WrappedItemStack.
                WrappedServerWindowItemsPacket(packet.getWindowId(), packet.getItems().map { it?.let { itemStack -> WrappedItemStack(itemStack.getId(), itemStack.getData(), itemStack.getAmount(), itemStack.getNBT()) } })
            }
            is ServerSetSlotPacket -> {
                // A null item in the packet gives a null slot in the wrapper.
                WrappedServerSetSlotPacket(packet.getWindowId(), packet.getSlot(), packet.getItem()?.let { itemStack -> WrappedItemStack(itemStack.getId(), itemStack.getData(), itemStack.getAmount(), itemStack.getNBT()) })
            }
            is ServerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.getSlot())
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.getWindowId())
            }
            is ServerConfirmTransactionPacket -> {
                WrappedServerConfirmTransactionPacket(packet.getWindowId(), packet.getActionId(), packet.getAccepted())
            }
            is ServerRespawnPacket -> {
                WrappedServerRespawnPacket(packet.getDimension())
            }
            is ServerUpdateHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.getHealth(), packet.getFood(), packet.getSaturation())
            }
            is ServerEntityEffectPacket -> {
                // The effect is passed on as its enum constant name, not as a number.
                WrappedEntityEffectPacket(packet.getEntityId(), packet.getEffect().name, packet.getAmplifier(), packet.getDuration())
            }
            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.getEntityId(), packet.getEffect().name)
            }
            is ServerEntityPropertiesPacket -> {
                // For each attribute the key and value are kept, and each modifier keeps only its
                // amount and operation.
                WrappedUpdateAttributesPacket(packet.getEntityId(), packet.getAttributes().map { WrappedAttribute(it.key, it.value, it.modifiers.map { mod -> WrappedAttributeModifier(mod.amount, mod.operation) }) })
            }
            is ServerExplosionPacket -> {
                WrappedExplosionKnockbackPacket(packet.getPushX(), packet.getPushY(), packet.getPushZ())
            }
            is ServerEntityVelocityPacket -> {
                // The three motion components are grouped into one Vec3D.
                WrappedEntityVelocityPacket(packet.getEntityId(), Vec3D(packet.getMotionX(), packet.getMotionY(), packet.getMotionZ()))
            }
            else -> null
        }
    }

    /**
     * A respawn is requested with the RESPAWN value of the client request packet.
     */
    override fun respawn() {
        send(ClientRequestPacket(ClientRequestPacket.Request.RESPAWN))
    }

    /**
     * This is an inner class so that getBlock can read the handler's blockIdMap. The chunks array
     * is indexed by vertical section, that is y / 16.
     */
    inner class ChunkWrapper_v1_7(override val x: Int, override val z: Int, private val chunks: Array<Chunk>) : ChunkWrapper() {

        /**
         * The x and z arguments must be local 0–15 values; larger values would overlap the bits of
         * the array index. For x = 5, y = 70, z = 3 the code reads section 4 at index (6 shl 8) or
         * (3 shl 4) or 5 = 1589.
         */
        override fun getBlock(x: Int, y: Int, z: Int): alneto.chatcraft.client.data.Block? {
            // y / 16 picks the section. A y outside the sections, or a section without a block
            // array, yields null.
            chunks.getOrNull(Math.floorDiv(y, 16))?.let { chunk ->
                chunk.getBlocks()?.let { blocks ->
                    // block ids are stored as unsigned bytes
                    val id = blocks[((y % 16) shl 8) or (z shl 4) or x].toInt() and 0xFF
                    // The same section is looked up again to read its metadata. If the section has
                    // no metadata, the code reaches the return null below.
                    chunks.getOrNull(Math.floorDiv(y, 16))?.getMetadata()?.let { chunk ->
                        val meta = chunk.get(x, y % 16, z)
                        // The exact id and metadata key is tried first. If it is missing, the
                        // entry with metadata 0 is copied with the real metadata set. For id 17
                        // and metadata 5, key 277 is tried first, then 272.
                        return blockIdMap.get((id shl 4) + (meta and 0xF)) ?: blockIdMap.get(id shl 4)?.copy(metadata = meta)
                    }
                    return null
                }
            }

            return null
        }

        /**
         * The base class is updated first, then the section arrays are written. Packed id 574
         * stores block byte 35 and metadata 14.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.getBlocks()?.let {
                // Writes only the id part of the packed value into the byte array. Ids above 255
                // do not fit in a byte.
                it[((y % 16) shl 8) or (z shl 4) or x] = (id shr 4).toByte()
            }

            // A section without metadata keeps its old metadata, even after the block byte has
            // been written.
            chunks.getOrNull(y / 16)?.getMetadata()?.let {
                it.set(x, y % 16, z, id and 0xF)
            }
        }
    }
}
