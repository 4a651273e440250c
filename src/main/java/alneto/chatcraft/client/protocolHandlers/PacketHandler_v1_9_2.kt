/*
 * Adapts the client's version-neutral packet interface to the 1.9.2 protocol: outgoing actions
 * become 1.9.2 client packets handed to send, and incoming server packets are turned into wrapper
 * objects by getPacketWrapper. Block and collision tables are loaded from resources when the
 * handler is constructed. Blocks are keyed by a combined number, block id shifted left by 4 plus
 * the 4-bit data value. Block change records and ChunkWrapper_v1_9_2 lookups both use this key.
 * The actionId counter is shared by the two window-action senders, which raise it after each send,
 * and by the open-window branch, which resets it to 1.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_9_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_9_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_9_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_9_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_9_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_9_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_9_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_9_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_9_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_9_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_9_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_9_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_9_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_9_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_9_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_9_2.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag

import kotlin.text.Charsets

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
 * Both tables are read eagerly in property initializers, so the "blocks_v1_9" and
 * "collisions_v1_9" resources must be openable when the handler is constructed, or construction
 * fails.
 */
class PacketHandler_v1_9_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keys are the combined number (id shl 4) + data. For example, id 5 with data 2 is stored
     * under 5 * 16 + 2 = 82.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_9"))
    /**
     * Reads the property declared on the next line. Calling this before that initializer has run,
     * such as from the superclass constructor, would see an unset field.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_9"))
    /**
     * Sequence number stamped on each window action packet. It starts at 1, goes up by one after
     * each click or drop, and returns to 1 whenever a window-open packet is wrapped.
     */
    private var actionId = 1

    /**
     * Only the view distance varies. The locale, full chat visibility, the fixed true flag, the
     * cape-only skin parts and the main hand are always the same.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        val visibility = ChatVisibility.FULL
        val parts: Array<SkinPart> = arrayOf(SkinPart.CAPE)
        send(ClientSettingsPacket("en_GB", viewDistance, visibility, true, parts, Hand.MAIN_HAND))
    }

    /**
     * Reports acceptance and then successful loading back to back with the same hash. The wrapped
     * packet itself is not read here.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The 1.9.2 packet built here carries only onGround and the coordinates, so
     * horizontalCollision is not transmitted. Note that onGround moves to the first argument.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(
            onGround,
            x,
            y,
            z
        ))
    }

    /**
     * The library constructor takes onGround first, then yaw and pitch, unlike this method's
     * parameter order.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Argument order is onGround, coordinates, then rotation. horizontalCollision has no field in
     * this packet.
     */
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
     * Sends the partial text with the packet's boolean option fixed to false.
     */
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain string is sent; the optional component is not encoded by this protocol's chat
     * packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    /**
     * The teleport confirmation, when an id is given, goes out before the position echo. The echo
     * is always sent, with onGround and horizontalCollision passed as false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if(teleportId != null) send(ClientTeleportConfirmPacket(teleportId))
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The item argument is not encoded. The use packet always names the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The x, y and z parameters are not used. The action packet always carries position (0, 0, 0)
     * and face DOWN, and singleDrop picks DROP_ITEM over DROP_ITEM_STACK.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ClientPlayerActionPacket(
            if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0),
            BlockFace.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The library constructor expects windowId before actionId, the reverse of this method's
     * parameter order.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Converts the wrapped stack back into a library ItemStack. It uses originalId, treats missing
     * data as 0, and passes nbt only when it is a CompoundTag, otherwise null. The current
     * actionId is sent, so the first click after a window opens carries 1.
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
        // Incremented after sending so the next click or drop in this window gets the following
        // number.
        this.actionId++
    }

    /**
     * No item is attached for a drop. singleDrop selects LEFT_CLICK and otherwise RIGHT_CLICK as
     * the action parameter.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            null,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Shares the counter with windowClick, so clicks and drops in one window are numbered as a
        // single sequence.
        this.actionId++
    }

    /**
     * Sends an onGround-only movement packet; horizontalCollision has no field here.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Dispatches on the runtime packet type. Unmatched types fall through to the final null. Some
     * matched branches also yield null: list actions outside the three mapped ones, and map
     * packets without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when(packet) {
            is ServerJoinGamePacket -> return WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> {
                // The chat type is passed as its enum constant name, not as a number.
                return WrappedServerChatPacket(
                    packet.type.name,
                    packet.message
                )
            }
            is ServerTabCompletePacket -> return WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> {
                // Maps list actions to numbers: add is 0, display-name update is 1 and removal is
                // 2. Any other action returns null from getPacketWrapper itself, so the whole
                // packet is dropped.
                val action = when(packet.action) {
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> return null
                }

                // A null profile yields null id, name and skin URL for that entry while keeping
                // its display name.
                val wrappedEntries = packet.entries.map {
                    // The "textures" profile property value is base64 text, decoded below.
                    val textureBase64 = it.profile?.getProperty("textures")?.value

                    Entry(it.profile?.id, it.profile?.name, it.displayName, textureBase64?.let { base64 ->
                        try {
                            // Decodes the base64 with flags 0, reads it as UTF-8 JSON and walks
                            // textures, then SKIN, then url. Any failure, such as bad base64 or a
                            // missing key, gives a null URL for this entry instead of failing the
                            // packet.
                            JSONObject(String(Base64.decode(base64, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch(e: Exception) {
                            null
                        }
                    })
                }

                return WrappedServerPlayerListEntryPacket(action, wrappedEntries)
            }
            is ServerSpawnPositionPacket -> return WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            is ServerPlayerPositionRotationPacket -> return WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relativeElements.map {
                // Converts by constant name, so valueOf throws if WrappedPositionElement has no
                // constant with the same name.
                WrappedPositionElement.valueOf(it.name)
            }, packet.teleportId)
            is EncryptionRequestPacket -> return WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> return WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A new window restarts the action numbering, so the next click or drop is sent
                // with 1.
                actionId = 1
                // Only generic inventory and chest are distinguished; every other window type
                // becomes UNUSED. The title is built by deserializing packet.name with the default
                // component serializer.
                return WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> return WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                // Empty slots stay as null entries, so list indices still line up with slot
                // numbers.
                if(it == null) {
                    null
                } else {
                    // The wrapper's argument order is id, data, amount, nbt. The library ItemStack
                    // built in windowClick takes id, amount, data, nbt.
                    WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                }
            })
            is ServerSetSlotPacket -> return WrappedServerSetSlotPacket(packet.windowId, packet.slot, if(packet.item == null) { null } else {
                val item = packet.item
                WrappedItemStack(item.id, item.data, item.amount, item.nbt)
            })
            is ServerPlayerChangeHeldItemPacket -> return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> return WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> return WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> return WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> return WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> return WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> return WrappedServerMultiBlockChangePacket(packet.records.map {
                // Packs each record into the same combined key as blockIdMap. The data is masked
                // to its low 4 bits, so id 5 with data 18 becomes 5 * 16 + 2 = 82.
                WrappedBlockChangeRecord(
                    it.position.x,
                    it.position.y,
                    it.position.z,
                    (it.block.id shl 4) + (it.block.data and 0xF)
                )
            })
            is ServerChunkDataPacket -> return WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_9_2(packet.column.x, packet.column.z, packet.column))
            is ServerUnloadChunkPacket -> return WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> return WrappedServerBlockChangePacket(WrappedBlockChangeRecord(
                packet.record.position.x,
                packet.record.position.y,
                packet.record.position.z,
                (packet.record.block.id shl 4) + (packet.record.block.data and 0xF)
            ))
            is ServerMapDataPacket -> {
                // A map packet without data returns null, so it is not wrapped.
                return packet.data?.let{
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }
            is ServerEntityEffectPacket -> return WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
            is ServerEntityRemoveEffectPacket -> return WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> return WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    // The attribute is named by its enum constant name. Each modifier's operation
                    // is sent as its ordinal, which depends on the library enum's declaration
                    // order.
                    WrappedAttribute(it.type.name, it.value, it.modifiers.map {
                        WrappedAttributeModifier(
                            it.amount,
                            it.operation.ordinal
                        )
                    })
                }
            )
            is ServerExplosionPacket -> return WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> return WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
        }

        // Reached for every packet type not listed above.
        return null
    }

    /**
     * Inner so lookups can use the handler's blockIdMap. It keeps a reference to the column's
     * section array, so setBlock writes into the same sections that later getBlock calls read.
     */
    inner class ChunkWrapper_v1_9_2(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * Indexed by vertical section (y / 16). An entry may be null, and any position inside a
         * null section reads as BLOCK_AIR.
         */
        private val chunks = column.chunks

        /**
         * Uses floorDiv for the section, so y = 37 reads section 2 at local y 5. A negative y
         * gives a negative index, which getOrNull turns into BLOCK_AIR.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Unknown data variants fall back to the base id entry carrying the received data value
            return (chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)?.let {
                // This return exits getBlock directly. It tries the exact combined key first, then
                // the data-0 key: id 5 with data 2 tries 82, then 80 copied with metadata 2. If
                // neither is in the table, the result is null rather than BLOCK_AIR.
                return blockIdMap.get((it.id shl 4) + (it.data and 0xF)) ?: blockIdMap.get((it.id shl 4))?.copy(metadata = it.data)
            }) ?: BLOCK_AIR
        }

        /**
         * The superclass update runs first. The local write then decodes the combined id back with
         * shr 4 and and 0xF, the inverse of the packing used elsewhere.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            // If the section at y / 16 is null, nothing is written here and only the superclass
            // update applies.
            this@ChunkWrapper_v1_9_2.chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xF))
        }
    }

    /**
     * Requests a respawn by sending a client request with the RESPAWN action.
     */
    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }
}
