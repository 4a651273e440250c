/*
 * Adapts the client to the 1.10 protocol in two directions: actions requested through the shared
 * base handler are built into 1.10 client packets and sent, and incoming server packets are turned
 * by getPacketWrapper into version-neutral wrapper objects, with null for packets it does not
 * handle. Two resource tables are read once at construction: a block table keyed by packed id and
 * the collision shapes. Received chunk columns are wrapped in an inner class that resolves stored
 * block states through that block table. Window clicks and drops share one action counter that
 * rises per action and restarts at 1 whenever a window-open packet is wrapped.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_10.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_10.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_10.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_10.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_10.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_10.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_10.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_10.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_10.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_10.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_10.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_10.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_10.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_10.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_10.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_10.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_10.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Packet Handler for MC 1.10
 */
class PacketHandler_v1_10(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {

    /**
     * Block table keyed by packed id, that is block id shifted left by 4 plus the 4-bit data
     * value; for example id 35 with data 14 is stored under 35*16+14 = 574. Both the chunk
     * wrapper's lookups and the block-change records below use this same packing.
     */
    private val blockIdMap = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_10"))
    /**
     * Collision shapes, read once per handler from the 1.10 resource and returned unchanged by
     * getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_10"))

    /**
     * Returns the same array instance on every call, so callers that mutate it change what every
     * later caller sees.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Sends fixed settings: the en_GB locale, full chat visibility, the cape as the only skin part
     * and the main hand; only the view distance comes from the caller.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED back to back, in that order; the pack itself
     * is neither downloaded nor checked here.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The 1.10 packet takes onGround first and has no field for horizontal collision, so that
     * argument is not sent.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * As with position, onGround leads the argument list and horizontal collision is not
     * transmitted.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Also used by sendClientTeleportConfirmPacket to echo a server teleport back, in which case
     * onGround is passed as false.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain message string is sent; the component argument does not reach the packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    //Manually call the respawn method.
    override fun respawn() {
        // Respawn is requested through a client request packet rather than a dedicated respawn
        // packet.
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * When the server supplied a teleport id, the confirm is sent first and the position/rotation
     * echo second; with a null id only the echo goes out.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        // The let block skips the confirm packet entirely when teleportId is null.
        teleportId?.let { send(ClientTeleportConfirmPacket(it)) }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Channel and payload are passed through unchanged.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The packet is always built with position 0,0,0 and face DOWN; singleDrop chooses between
     * dropping one item and dropping the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(
            if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0),
            BlockFace.DOWN
        ))
    }

    /**
     * The slot is forwarded as given, with no range check here.
     */
    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The caller passes actionId before windowId, but the packet expects windowId first, so the
     * two are swapped here.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    /**
     * Sends the close for the given window id.
     */
    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Shared by windowClick and windowDropItem: each sends the current value and then increments
     * it, and wrapping a ServerOpenWindowPacket resets it to 1, so the first action in a newly
     * opened window carries 1, the next 2, and so on.
     */
    private var actionId = 1
    /**
     * Rebuilds a 1.10 ItemStack from the wrapped item: a null data value becomes 0, and NBT that
     * is not a CompoundTag is sent as null.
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
        // Incremented only after send, so the packet carries the pre-increment number.
        actionId++
    }

    /**
     * No item is attached; singleDrop maps to the LEFT_CLICK parameter and a whole-stack drop to
     * RIGHT_CLICK under the DROP_ITEM action.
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
        // Same counter as windowClick, so clicks and drops in one window share a single sequence.
        actionId++
    }

    /**
     * Only the onGround flag is carried; horizontal collision is not transmitted.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Converts a received packet into its wrapper by matching its runtime type; any type with no
     * branch yields null, and some branches also return null for inputs they cannot map.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        // Each branch copies the packet's fields into the wrapper; block changes reuse the
        // id-shl-4-plus-data packing of the block table, so id 1 with data 2 becomes 18.
        return when(packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> WrappedServerPlayerListEntryPacket(
                when(packet.action) {
                    // Player list actions are mapped to numeric codes 0, 1 and 2; any other action
                    // makes the whole function return null rather than producing a wrapper.
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                },
                packet.entries.map {
                    // The skin URL is read from the profile's textures property, which is Base64
                    // text decoded as UTF-8 JSON and followed through textures, then SKIN, then
                    // url; a missing profile or property leaves the URL null.
                    val url =  it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try {
                            // Any failure in decoding or in the JSON path (a missing key, bad
                            // Base64, malformed JSON) is caught below.
                            JSONObject(String(Base64.decode(textureBase64, 0), Charsets.UTF_8))
                                .getJSONObject("textures")
                                .getJSONObject("SKIN")
                                .getString("url")
                        } catch(exception: Exception) {
                            // A broken texture property only drops the URL; the entry itself is
                            // still produced.
                            null
                        }
                    }

                    // Profile id and name stay null when the entry has no profile.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                }
            )
            is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(
                packet.x,
                packet.y,
                packet.z,
                packet.yaw,
                packet.pitch,
                packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) },
                packet.teleportId
            )
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A new window restarts the shared action counter, so later clicks are numbered
                // from 1 within that window.
                actionId = 1
                // The window title is parsed into a Component by the shared serializer before it
                // is wrapped.
                WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
                    // Only generic inventories and chests keep a distinct type; every other window
                    // type becomes UNUSED.
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    // Chest windows map one-to-one; the else branch below collects all remaining
                    // types.
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { item -> item?.let { WrappedItemStack(it.id, it.data, it.amount, it.nbt) } })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let { WrappedItemStack(it.id, it.data, it.amount, it.nbt) })
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, (it.block.id shl 4) + (it.block.data and 0xF)) })
            is ServerChunkDataPacket -> WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_10(packet.column.x, packet.column.z, packet.column))
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, (packet.record.block.id shl 4) + (packet.record.block.data and 0xF)))
            is ServerMapDataPacket -> packet.data?.let { WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data) }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    // Attribute type and modifier operation are passed by enum name and ordinal
                    // respectively, so a consumer must expect the 1.10 operation ordering.
                    WrappedAttribute(
                        it.type.name,
                        it.value,
                        it.modifiers.map { modifier ->
                            WrappedAttributeModifier(
                                modifier.amount,
                                modifier.operation.ordinal
                            )
                        }
                    )
                }
            )
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * Inner class so that block lookups can read the outer handler's blockIdMap; it wraps the
     * column's 16-block-tall sections.
     */
    inner class ChunkWrapper_v1_10(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * Section index is floor(y/16); a section absent from the array is reported as air by
         * getBlock.
         */
        private val chunks = column.chunks

        /**
         * Looks up the exact packed id first; failing that, it takes the data-0 entry for the same
         * block id and copies it with the actual metadata, and returns null if neither exists.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // For example y = 37 reads section 2 at local y 5; a missing section or null block
            // storage gives a null state and thus air.
            val state = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)
            return if(state != null) {
                // With state id 35 and data 14 the exact key is 574; if only 560 exists, that
                // entry is returned with metadata 14.
                blockIdMap[(state.id shl 4) + (state.data and 0xF)] ?: (blockIdMap[state.id shl 4]?.copy(metadata = state.data) ?: blockIdMap[state.id shl 4]?.copy(metadata = state.data))

            } else BLOCK_AIR
        }

        /**
         * Takes a packed id and unpacks it with shr 4 and and 0xF, the reverse of the table's
         * packing: 574 becomes id 35, data 14.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first; when the target section is absent, only that base
            // update happens.
            super.setBlock(x, y, z, id)
            // Writes into the column's own section storage, so later getBlock calls see the
            // change.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xF))
        }
    }
}
