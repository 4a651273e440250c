/*
 * Adapts the client to the 1.12.2 protocol in both directions: the send methods turn client
 * actions into this version's client packets, and getPacketWrapper turns incoming server packets
 * into the shared wrapper types. Block states use one packed integer, (id shl 4) + data, in the id
 * map, in block change records and in the chunk wrapper, so reads and writes stay consistent. The
 * block map and collision shapes are read from resources once, when the handler is built. The
 * actionId counter is shared between the window click methods and the open window branch, which
 * resets it.
 */
package alneto.chatcraft.client.protocolHandlers

import alneto.chatcraft.client.data.BoundingBox
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_12_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_12_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_12_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_12_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_12_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_12_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_12_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_12_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_12_2.protocol.packet.login.server.EncryptionRequestPacket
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
 * The base class receives the client, mods and resources; this class adds only protocol-specific
 * packet building and decoding, and sends through the inherited send.
 */
class PacketHandler_v1_12_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keys are packed block states, so a block with id 5 and data 2 is stored under 5 * 16 + 2 =
     * 82; getBlock looks blocks up with the same packing.
     */
    private val blockIdMap =
        ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_12"))
    /**
     * Returns the shape table built once at construction, so calls do no resource reading.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_12"))
    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Only the view distance varies; locale, full chat visibility, the cape-only skin parts
        // and the main hand are fixed values.
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL,  true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Sends two status packets in a fixed order, ACCEPTED first and then SUCCESSFULLY_LOADED, with
     * no step between them.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The 1.12.2 movement packets take onGround as their first argument, before the coordinates
     * and angles, unlike the order of this method's parameters.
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

    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    /**
     * Respawning is a client request packet in this protocol, not a dedicated packet.
     */
    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * The teleport confirmation goes out only when the server gave an id; the position and
     * rotation echo is sent in every case, after the confirmation and with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand; the packet names no item, so the server acts on what that
        // hand holds.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Both drop kinds use a zero position and the DOWN face as fixed values; singleDrop
        // chooses between dropping one item and the whole stack.
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The parameters come in as actionId then windowId, but the packet takes windowId first,
        // so the two are swapped here on purpose.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    /**
     * Numbers window actions: it starts at 1, goes up by one after each windowClick or
     * windowDropItem, and returns to 1 when a ServerOpenWindowPacket is wrapped. After an open, a
     * click sends 1, a drop then sends 2, and the next open restarts at 1.
     */
    private var actionId: Int = 1
    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Rebuilds a library ItemStack from the wrapper: a null data value becomes 0, and nbt that
        // is not a CompoundTag becomes null. leftClick picks LEFT_CLICK or RIGHT_CLICK.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.data?.toInt() ?: 0, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        // Incremented only after send, so the packet carries the number from before the increment.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // Drops carry no item; singleDrop is encoded as LEFT_CLICK and a full-stack drop as
        // RIGHT_CLICK in the click parameter.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Returns null for any packet type not matched below and for the branches that choose to drop
     * a packet, so callers must handle null as meaning the packet is ignored.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        var wrappedPacket: GenericWrappedPacket? = null
        when(packet) {
            is ServerJoinGamePacket -> wrappedPacket = WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is EncryptionRequestPacket -> wrappedPacket = WrappedEncryptionRequestPacket()
            is ServerChatPacket -> wrappedPacket = WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> wrappedPacket = WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> {
                // Maps list actions to plain codes: add is 0, display name update is 1, remove is
                // 2. Any other action returns null right away, so the whole packet is discarded.
                var action = 0
                when (packet.action) {
                    PlayerListEntryAction.REMOVE_PLAYER -> action = 2
                    PlayerListEntryAction.ADD_PLAYER -> action = 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> action = 1
                    else -> return null
                }
                // One Entry per listed player; a missing profile gives a null id, name and skin
                // URL, but the entry is still produced.
                wrappedPacket = WrappedServerPlayerListEntryPacket(action, packet.entries.map {
                    // The textures property value is Base64 text; when the property is absent the
                    // skin URL is null and no decoding happens.
                    val textureBase64 = it.profile?.getProperty("textures")?.value
                    Entry(
                        it.profile?.id,
                        it.profile?.name,
                        it.displayName,
                        textureBase64?.let { textureBase64 ->
                            try {
                                // Decodes with flag 0, parses the JSON and follows textures, then
                                // SKIN, then url. Bad Base64, bad JSON or a missing key all end in
                                // the catch.
                                String(Base64.decode(textureBase64, 0))
                                    .let { textureJson -> JSONObject(textureJson) }
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            } catch (ex: Exception) {
                                // A failed skin lookup affects only this entry's URL; the entry
                                // and the rest of the packet are kept.
                                null
                            }
                        }
                    )
                })}
            is ServerSpawnPositionPacket -> wrappedPacket = WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            is ServerPlayerPositionRotationPacket -> wrappedPacket = WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            is ServerPluginMessagePacket -> wrappedPacket = WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A new window restarts action numbering at 1, before the type and title are
                // converted.
                actionId = 1
                // Only chest and generic inventory windows get their own wrapper types; every
                // other window type becomes UNUSED.
                val type = when(packet.type) {
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }
                // The title arrives as serialized text and is turned into a Component with the
                // library's default serializer.
                val name = DefaultComponentSerializer.get().deserialize(packet.name)
                wrappedPacket = WrappedServerOpenWindowPacket(packet.windowId, type, name)
            }
            is ServerWindowItemsPacket -> wrappedPacket = WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                // Empty slots stay null rather than being removed, so each list index still
                // matches its slot number.
                if (it != null) WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                else null
            })
            is ServerSetSlotPacket -> {
                val item = packet.item
                // A null item means the slot is now empty and is passed on as null.
                wrappedPacket = WrappedServerSetSlotPacket(packet.windowId, packet.slot, if (item != null) WrappedItemStack(item.id, item.data, item.amount, item.nbt) else null)
            }
            is ServerPlayerChangeHeldItemPacket -> wrappedPacket = WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> wrappedPacket = WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> wrappedPacket = WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> wrappedPacket = WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> wrappedPacket = WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> wrappedPacket = WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> wrappedPacket = WrappedServerMultiBlockChangePacket(packet.records.map {
                // Packs each record's state as (id shl 4) + (data and 0xf). For id 5 and data 2
                // this gives 82; the mask keeps only the low four bits, so data 18 would also give
                // 2.
                WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, (it.block.id shl 4) + (it.block.data and 0xf))
            })
            is ServerChunkDataPacket -> {
                val chunk = packet.column
                // The wrapper keeps the library column itself, so later reads and writes go to the
                // same section data rather than a copy.
                wrappedPacket = WrappedChunkDataPacket(chunk.x, chunk.z, ChunkWrapper_v1_12_2(chunk.x, chunk.z, chunk))
            }
            is ServerUnloadChunkPacket -> wrappedPacket = WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> wrappedPacket = WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, (packet.record.block.id shl 4) + (packet.record.block.data and 0xf)))
            is ServerMapDataPacket -> {
                // A map packet without pixel data gives null, which drops the packet.
                wrappedPacket =
                    if (packet.data != null) WrappedMapDataPacket(packet.mapId, packet.data.columns, packet.data.rows, packet.data.x, packet.data.y, packet.data.data) else null
            }
            is ServerExplosionPacket -> wrappedPacket = WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket ->
                wrappedPacket = WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            is ServerEntityEffectPacket ->
                wrappedPacket = WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket ->
                wrappedPacket = WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> wrappedPacket = WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a ->
                WrappedAttribute(a.type.name, a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
            })
        }

        return wrappedPacket
    }

    /**
     * An inner class so that getBlock can reach the handler's blockIdMap.
     */
    inner class ChunkWrapper_v1_12_2 (override val x: Int, override val z: Int, column: Column) : ChunkWrapper(){
        /**
         * Sections of 16 block layers, indexed by y divided by 16; an entry may be null, which the
         * accessors below treat as missing.
         */
        private val chunks = column.chunks
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // floorDiv picks the section and y % 16 the layer inside it: y = 37 goes to section 2,
            // layer 5. A negative y gives a negative index, which getOrNull turns into null.
            val actualBlock = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)
            // A missing section or an out-of-range height reads as air, not as null.
            return if(actualBlock != null) {
                // Tries the exact packed state first: id 5 with data 7 looks up 87.
                var block = blockIdMap[(actualBlock.id shl 4) + (actualBlock.data and 0xf)]
                if (block == null) {
                    // Fall back to the base block id and keep the reported data value
                    block = blockIdMap[actualBlock.id shl 4]?.copy(metadata = actualBlock.data)
                }
                return block
            } else BLOCK_AIR
        }

        /**
         * Takes a packed state and writes it to both the base wrapper and the library section.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated before the section write, so its copy changes even when
            // the section is missing.
            super.setBlock(x, y, z, id)
            // Splits the packed value back apart, the reverse of the packing above: 82 becomes id
            // 5 and data 2. When the section is null or out of range, only the base wrapper
            // changes.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xf))
        }
    }
}
