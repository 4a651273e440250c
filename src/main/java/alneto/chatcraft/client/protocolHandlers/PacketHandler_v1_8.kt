/*
 * Adapts the v1_8 protocol library to the client's version-neutral packet handler. Outgoing
 * actions such as movement, chat, item use and window clicks are built as v1_8 client packets and
 * passed to send. Incoming v1_8 server packets go through getPacketWrapper, which turns each
 * recognised type into a wrapped packet and returns null for every other type. Block lookups read
 * combined ids (block id shifted left by 4, plus a 4-bit metadata nibble) through a table loaded
 * at construction. The actionId counter is shared: windowClick and windowDropItem use it and then
 * increment it, and an incoming open-window packet resets it to 1.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_8.protocol.data.game.Chunk
import com.github.steveice10.mc.v1_8.protocol.data.game.ItemStack
import com.github.steveice10.mc.v1_8.protocol.data.game.Position
import com.github.steveice10.mc.v1_8.protocol.data.game.values.ClientRequest
import com.github.steveice10.mc.v1_8.protocol.data.game.values.Face
import com.github.steveice10.mc.v1_8.protocol.data.game.values.PlayerListEntryAction
import com.github.steveice10.mc.v1_8.protocol.data.game.values.ResourcePackStatus
import com.github.steveice10.mc.v1_8.protocol.data.game.values.entity.player.PlayerAction
import com.github.steveice10.mc.v1_8.protocol.data.game.values.window.ClickItemParam
import com.github.steveice10.mc.v1_8.protocol.data.game.values.window.WindowAction
import com.github.steveice10.mc.v1_8.protocol.data.game.values.window.WindowType
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientChangeHeldItemPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerPlaceBlockPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.player.ServerChangeHeldItemPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.entity.player.ServerUpdateHealthPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerMultiChunkDataPacket
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_8.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag

import kotlin.text.Charsets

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
 * Both resource tables are read once, when the handler is constructed, so a missing or malformed
 * resource fails construction instead of a later lookup.
 */
class PacketHandler_v1_8(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    /**
     * Lookup table keyed by combined id; ChunkWrapper_v1_8.getBlock queries it first with the
     * exact id and then with the metadata nibble cleared.
     */
    private val blockIdMap = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_8"))
    /**
     * Shape table returned unchanged by getCollisions for every call.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_8"))
    /**
     * Transaction number for the next window action. It starts at 1, rises by one after each
     * windowClick or windowDropItem, and returns to 1 whenever the server opens a window.
     */
    private var actionId: Int = 1

    override fun getCollisions() = collisions

    override fun respawn() {
        // Respawn is requested through a client request packet.
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * Sends nothing, so viewDistance has no effect with this handler.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {}

    /**
     * Two statuses go out for the same hash, accepted first and then successfully loaded, and only
     * the hash is read from the arguments.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // horizontalCollision is not passed on. The packet is built from onGround and the three
        // coordinates, with onGround as the first constructor argument.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        // As with position, only onGround, yaw and pitch reach the packet.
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
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // A movement packet carrying only the onGround flag, with no position or rotation.
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message))
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Only the raw text is sent, and component is ignored.
        send(ClientChatPacket(message))
    }

    /**
     * No separate confirm packet is sent. The teleport target is echoed as a full
     * position-and-rotation packet with onGround false, and teleportId is ignored.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        // Using the held item is sent as a place-block packet at position (-1, -1, -1) with
        // Face.INVALID and zero cursor offsets. A null data value becomes 0, and nbt that is not a
        // CompoundTag becomes null.
        send(ClientPlayerPlaceBlockPacket(Position(-1, -1, -1), Face.INVALID, ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag), 0f, 0f, 0f))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // The x, y and z arguments are not used. The packet always carries position (0, 0, 0) and
        // Face.BOTTOM, and singleDrop chooses between dropping one item and dropping the whole
        // stack.
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), Face.BOTTOM))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The library constructor takes windowId before actionId, which is the reverse of this
        // method's parameter order.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // The current actionId is sent and then incremented. For example, the first click after a
        // window opens carries 1 and the next carries 2. The item is converted with the same rules
        // as useItem.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // A drop carries no item. LEFT_CLICK is used for a single drop and RIGHT_CLICK for a
        // whole-stack drop, and the action number is consumed just as in windowClick.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM,  if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * A chunk column at x, z whose array holds 16-block-tall sections from the bottom up. It is an
     * inner class so it can read the handler's blockIdMap.
     */
    inner class ChunkWrapper_v1_8(override val x: Int, override val z: Int, private val chunks: Array<Chunk>): ChunkWrapper() {
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // The section index comes from floorDiv(y, 16) and the in-section height from y % 16.
            // For example, y = 37 reads section 2 at local y 5. A y below 0 or above the last
            // section, or a section without block storage, gives BLOCK_AIR. If neither the exact
            // id nor its base id is in the table, the result is null. For example, id 83 (block 5,
            // metadata 3) that is not in the table is looked up as 80 and copied with metadata 3.
            val block = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)
            // An unknown id falls back to its base block, keeping the metadata as damage
            return if(block != null) blockIdMap.get(block) ?: blockIdMap.get((block shr 4) shl 4)?.copy(metadata = block and 0xF)
            else BLOCK_AIR
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first, and then the section's storage is updated. The
            // combined id is split into block id and metadata, so 83 is stored as block 5 with
            // data 3.
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.blocks?.setBlockAndData(x, y % 16, z, id shr 4, id and 0xF)
        }
    }

    /**
     * Maps one incoming library packet to its wrapper. Any type not listed, and some cases inside
     * listed types, give null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerChunkDataPacket -> {
                // A chunk packet flagged as an unload produces only the unload wrapper with the
                // coordinates, and no chunk data is wrapped.
                if(!packet.isUnload) WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_8(packet.x, packet.z, packet.chunks))
                else WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerMultiChunkDataPacket -> {
                // One wrapped chunk is built per column index, from 0 up to the column count, each
                // with its own coordinates and sections.
                WrappedMultiChunkDataPacket(Array(packet.columns) {
                    WrappedChunkDataPacket(packet.getX(it), packet.getZ(it), ChunkWrapper_v1_8(packet.getX(it), packet.getZ(it), packet.getChunks(it)))
                })
            }
            is ServerBlockChangePacket -> {
                // The block value from the record is forwarded unchanged, in the same combined
                // form that ChunkWrapper_v1_8 splits.
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            }
            is ServerMultiBlockChangePacket -> {
                WrappedServerMultiBlockChangePacket(
                    packet.records.map {record ->
                        WrappedBlockChangeRecord(record.position.x, record.position.y, record.position.z, record.block)
                    }
                )
            }
            is ServerJoinGamePacket -> {
                WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            }
            is ServerChatPacket -> {
                // The chat type is passed as its enum name string, not as the enum value.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches)
            }
            is ServerPlayerListEntryPacket -> {
                // The three supported actions map to codes 0, 1 and 2. Any other action returns
                // null from getPacketWrapper itself, so the whole packet is dropped, not just the
                // entry.
                val action = when(packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }

                WrappedServerPlayerListEntryPacket(action, packet.entries.map {
                    // The skin URL is read from the profile's base64 "textures" property, parsed
                    // as JSON at textures.SKIN.url. A missing profile or property gives null, and
                    // so does any decoding or JSON error, because the catch turns it into null
                    // instead of failing the packet.
                    val texture = it.profile?.getProperty("textures")?.value?.let { enc ->
                        try {
                            JSONObject(String(Base64.decode(enc, 0), Charsets.UTF_8))
                                .getJSONObject("textures")
                                .getJSONObject("SKIN")
                                .getString("url")
                        } catch (ex: Exception) {
                            null
                        }
                    }

                    // An entry without a profile still produces an Entry, with null id and null
                    // name.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, texture)
                })
            }
            is ServerSpawnPositionPacket -> {
                WrappedServerSpawnPositionPacket(packet.position.x,packet.position.y,packet.position.z)
            }
            is ServerPlayerPositionRotationPacket -> {
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relativeElements.map {
                        // Relative flags are matched by enum name. valueOf throws
                        // IllegalArgumentException if a name has no counterpart in
                        // WrappedPositionElement.
                        WrappedPositionElement.valueOf(it.name)
                    }
                )
            }
            is EncryptionRequestPacket -> {
                // The wrapper carries no fields from the request.
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // The counter is reset before wrapping, so window actions in the newly opened
                // window are numbered from 1 again.
                actionId = 1

                // The window title is deserialized from the packet's name string with the common
                // component serializer.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when(packet.type) {
                        // Only chest and generic inventory are told apart. Every other window type
                        // becomes UNUSED.
                        WindowType.CHEST -> alneto.chatcraft.client.packetWrappers.WrappedWindowType.CHEST
                        WindowType.GENERIC_INVENTORY -> alneto.chatcraft.client.packetWrappers.WrappedWindowType.GENERIC_INVENTORY
                        else -> alneto.chatcraft.client.packetWrappers.WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> {
                WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map {
                        // Empty slots stay as null entries, so list positions keep matching slot
                        // numbers. WrappedItemStack takes id, data, amount and nbt, in a different
                        // order from the ItemStack constructor used for outgoing packets.
                        if(it != null) WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                        else null
                    }
                )
            }
            is ServerSetSlotPacket -> {
                // The item is copied to a local val so the null check smart-casts it.
                val item = packet.item
                WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    if(item != null) WrappedItemStack(item.id, item.data, item.amount, item.nbt) else null
                )
            }
            is ServerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                // The action number is widened with toInt to match the wrapper.
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId.toInt(), packet.accepted)
            }
            is ServerRespawnPacket -> {
                // Only the dimension is forwarded from the respawn packet.
                WrappedServerRespawnPacket(packet.dimension)
            }
            is ServerUpdateHealthPacket -> {
                // Health, food and saturation are forwarded as they are.
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ServerResourcePackSendPacket -> {
                // The hash kept here is the one that sendResourcePackStatusLoaded later sends
                // back.
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMapDataPacket -> {
                // A map packet without data gives null instead of a wrapper.
                packet.data?.let { mapData ->
                    WrappedMapDataPacket(packet.mapId.toInt(), mapData.columns, mapData.rows, mapData.x, mapData.y, mapData.data)
                }
            }
            is ServerEntityEffectPacket -> {
                // The effect is identified by its enum name, along with the amplifier and
                // duration.
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                // The removed effect is also identified by enum name, so it matches the name used
                // when the effect was added.
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                // Attribute types are passed by enum name, but modifier operations are passed by
                // ordinal, so the order of the library's operation enum decides the number each
                // consumer sees.
                WrappedUpdateAttributesPacket(packet.entityId,
                    packet.attributes.map { attribute ->
                        WrappedAttribute(attribute.type.name, attribute.value, attribute.modifiers.map { modifier ->
                            WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                        })
                    }
                )
            }
            is ServerExplosionPacket -> {
                // Only the push applied to the player is forwarded. Nothing else from the
                // explosion packet goes into the wrapper.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                // The three motion components are packed into one Vec3D, keyed by entity id.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> null
        }
    }
}
