/*
 * Adapts a version-neutral client to one fixed protocol library. Outgoing actions called on the
 * base handler become that library's client packets and are handed to send. Incoming packets go
 * through getPacketWrapper, which turns each recognised server packet into a version-neutral
 * wrapped object and returns null for anything else. Block states travel between the two sides as
 * one integer, the block id shifted left by four plus a four-bit data value. The class shares two
 * pieces of state: the block and collision tables loaded at construction, which the inner chunk
 * wrapper reads, and a window action counter that the click and drop methods advance and that an
 * incoming open-window packet resets.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_12.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_12.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_12.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_12.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_12.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_12.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_12.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_12.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_12.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_12.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_12.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_12.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_12.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_12.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_12.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_12.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_12.protocol.packet.login.server.EncryptionRequestPacket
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

class PacketHandler_v1_12(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    /**
     * Maps a combined state integer (id shl 4 plus data) to a Block; the chunk wrapper looks
     * blocks up here, so it must be filled before any chunk is wrapped.
     */
    private val blockIdMap: SparseArray<Block>
    private val collisions: Array<Array<BoundingBox>>

    /**
     * Both tables are read once per handler from bundled resources, so a missing or malformed
     * resource fails construction rather than a later lookup.
     */
    init {
        blockIdMap = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_12"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_12"))
    }

    /**
     * Hands out the table loaded at construction, the same array on every call.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * Only the view distance comes from the caller; locale, full chat visibility, chat colours on,
     * a cape-only skin part set and main hand are fixed for every call.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        val chatVisibility = ChatVisibility.FULL
        send(ClientSettingsPacket(
            "en_GB",
            viewDistance,
            chatVisibility,
            true,
            arrayOf(SkinPart.CAPE),
            Hand.MAIN_HAND
        ))
    }

    /**
     * Must send the following packets:
     *  - Accepted
     *  - Loaded
     */
    override fun sendResourcePackStatusLoaded(
        packet: WrappedResourcePacketSend,
        hash: String
    ) {
        // ACCEPTED must go out before SUCCESSFULLY_LOADED, as the KDoc above requires; both are
        // sent at once, with no actual download between them.
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // The packet built here carries only onGround and the three coordinates, so
        // horizontalCollision does not reach the server.
        send(ClientPlayerPositionPacket(
            onGround,
            x,
            y,
            z
        ))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // As with the position packet, only onGround, yaw and pitch go into the packet.
        send(ClientPlayerRotationPacket(
            onGround,
            yaw,
            pitch
        ))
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
        // Note the constructor takes onGround first, then coordinates and angles, unlike the order
        // of this method's own parameters.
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
     * Forwards the partial text for completion; the server's answer comes back through the
     * ServerTabCompletePacket branch of getPacketWrapper.
     */
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain string reaches the chat packet, so any formatting held in component is not
     * transmitted.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    /**
     * Respawning is a client status request in this protocol, not a dedicated packet.
     */
    override fun respawn() {
        send(
            ClientRequestPacket(ClientRequest.RESPAWN)
        )
    }

    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // A null teleportId skips the confirmation but still sends the position echo below, so the
        // server always receives the new position.
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }

        // Sent after the confirmation so the server sees the teleport acknowledged before the
        // position update; onGround and horizontalCollision are passed as false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(
        channel: String,
        data: ByteArray
    ) {
        // The raw bytes go through unchanged; no channel registration or encoding happens here.
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand; which item is held is decided by the server from the selected
        // slot, not from the item argument.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * Drops from the held item are block-digging actions; singleDrop true maps to DROP_ITEM (one
     * item) and false to DROP_ITEM_STACK (the whole stack).
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(
            if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0), // the position is not used when dropping items
            BlockFace.DOWN // I think we can't set this. So let's just put BlockFace.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        // The slot is sent as given with no range check, so callers must pass a valid hotbar
        // index.
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The caller passes actionId before windowId, but the packet constructor takes windowId first;
     * the arguments are reordered here on purpose.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    /**
     * Only notifies the server; clearing any local window state is left to the caller.
     */
    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Transaction number for window actions: starts at 1, is reset to 1 when an open-window packet
     * is wrapped, and grows by one after every click or drop, e.g. open window, click sends 1,
     * drop sends 2, next click sends 3.
     */
    private var actionId = 1
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // The library ItemStack takes (id, amount, data, nbt); a null data becomes 0, and nbt is
        // kept only when it is a CompoundTag, otherwise null.
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag),
            WindowAction.CLICK_ITEM,
            if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Incremented only after send so the packet just built carries the current number and the
        // next action gets a fresh one.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // Drops send no item; singleDrop true is expressed as LEFT_CLICK and false as RIGHT_CLICK.
        send(ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            null,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Shares the counter with windowClick, so clicks and drops in one window get consecutive
        // numbers.
        actionId++
    }

    /**
     * Besides converting, one branch has a side effect: wrapping an open-window packet resets
     * actionId, so this must be called for every received packet in arrival order.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // Only entity id and dimension are carried over; other join data is dropped.
                WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            }
            is ServerChatPacket -> {
                // The chat type is passed as its enum name string, so the wrapper never depends on
                // the library enum.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches)
            }
            is ServerPlayerListEntryPacket -> {
                // An action other than the three mapped below makes the whole method return null,
                // so such a packet is dropped entirely, not just its entries.
                WrappedServerPlayerListEntryPacket(
                    // 0 = add, 1 = update display name, 2 = remove
                    when (packet.action) {
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> return null
                    },
                    packet.entries.map {
                        // Each profile's textures property is base64 text of the JSON shown below;
                        // the skin URL is pulled out of it, and any failure along the way (bad
                        // base64, no SKIN object) yields a null URL instead of an exception.
                        val url = try {
                            // This is the JSON we need to access
                            /*
                            {
                                "timestamp":...,
                                "profileId":"...",
                                "profileName":"...",
                                "textures":{
                                    "SKIN":{"url":"...", "metadata":{"model":"slim"}},
                                    "CAPE":{"url":"..."}
                                }
                            }
                             */
                            it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                                JSONObject(Base64.decode(textureBase64, 0).toString(Charsets.UTF_8))
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            }
                        } catch (ex: Exception) {
                            null
                        }

                        // A missing profile gives null id and name, and a missing textures
                        // property gives a null URL through the safe calls above.
                        Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                    }
                )
            }
            is ServerSpawnPositionPacket -> {
                // The spawn position is unpacked into three integers.
                WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are mapped by enum name; valueOf throws IllegalArgumentException
                // if a library name has no counterpart in WrappedPositionElement.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) /* They are the same */ },
                    packet.teleportId
                )
            }
            is EncryptionRequestPacket -> {
                // The wrapper carries no fields; it only signals that an encryption request
                // arrived.
                return WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                return WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // A new window starts a new transaction sequence, so the next click or drop is
                // numbered 1.
                actionId = 1
                // Only generic inventories and chests are told apart; every other window type
                // becomes UNUSED, and the title is parsed from its JSON text into a Component.
                return WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when(packet.type) {
                        WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                        WindowType.CHEST -> WrappedWindowType.CHEST
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null in the list, so slot indices keep their positions.
                WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map {
                        // WrappedItemStack takes (id, data, amount, nbt), unlike the library order
                        // (id, amount, data, nbt) used in windowClick.
                        if(it == null) null else
                            WrappedItemStack(it.id, it.data, it.amount, it.nbt)
                    }
                )
            }
            is ServerSetSlotPacket -> {
                // Same null handling and argument order as the window items branch, for one slot.
                WrappedServerSetSlotPacket(
                    packet.windowId, packet.slot,
                    if(packet.item == null) null else
                        WrappedItemStack(packet.item!!.id, packet.item!!.data, packet.item!!.amount, packet.item!!.nbt)
                )
            }
            is ServerPlayerChangeHeldItemPacket -> {
                // Carries the slot index the server selected.
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                // Passes window id, action id and the accepted flag through unchanged.
                WrappedServerConfirmTransactionPacket(
                    packet.windowId,
                    packet.actionId,
                    packet.accepted
                )
            }
            is ServerRespawnPacket -> {
                // Only the dimension is kept from the respawn data.
                WrappedServerRespawnPacket(
                    packet.dimension
                )
            }
            is ServerPlayerHealthPacket -> {
                // Health, food and saturation pass through unchanged.
                WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }
            is ServerResourcePackSendPacket -> {
                // URL and hash are kept so a later sendResourcePackStatusLoaded call can receive
                // them.
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMultiBlockChangePacket -> {
                // Each record becomes a combined state integer, e.g. block id 35 with data 14
                // gives 35 shl 4 plus 14 = 574; masking data with 15 keeps it from spilling into
                // the id bits.
                WrappedServerMultiBlockChangePacket(packet.records.map {
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        ((it.block.id shl 4) + (it.block.data and 15))
                    )
                })
            }
            is ServerChunkDataPacket -> {
                // The inner wrapper reads and writes through the column's sections and resolves
                // blocks with this handler's blockIdMap.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_12(packet.column.x, packet.column.z, packet.column))
            }
            is ServerUnloadChunkPacket -> {
                // Only the chunk coordinates are needed to unload.
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerBlockChangePacket -> {
                // Encodes the single record the same way as the multi-block branch, so both feed
                // one state format.
                WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.record.position.x,
                        packet.record.position.y,
                        packet.record.position.z,
                        ((packet.record.block.id shl 4) + (packet.record.block.data and 15))
                    )
                )
            }
            is ServerMapDataPacket -> {
                // A packet whose map data is null produces null, so it is dropped.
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
            is ServerEntityEffectPacket -> {
                // The effect is passed by its enum name, with amplifier and duration unchanged.
                WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }
            is ServerEntityRemoveEffectPacket -> {
                // Identified by entity id and effect name only.
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                // Attribute types are passed by name and modifier operations by ordinal, so the
                // wrapper's consumer must use the library's enum order for operations.
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map { a ->
                        WrappedAttribute(
                            a.type.name,
                            a.value,
                            a.modifiers.map { b ->
                                WrappedAttributeModifier(b.amount, b.operation.ordinal)
                            }
                        )
                    }
                )
            }
            is ServerExplosionPacket -> {
                // Only the knockback push is kept; the explosion's position and affected blocks
                // are discarded.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                // Motion components are packed into one vector.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> {
                // Unrecognised packets produce null.
                null
            }
        }
    }

    /**
     * Gives the version-neutral chunk interface access to one column, using combined state
     * integers for writes and Block objects for reads.
     */
    inner class ChunkWrapper_v1_12(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Sections are stored bottom to top, 16 blocks high each, and indexed by y divided by 16.
         */
        private val chunks = column.chunks

        /**
         * Example: y = 37 reads section 2 at local height 5; a y below 0 gives a negative section
         * index, which getOrNull turns into null. A missing section or block array yields
         * BLOCK_AIR. Otherwise the exact id and data pair is looked up, falling back to the entry
         * for data 0 copied with the real metadata; if neither exists the result is null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // each chunk section is 16 blocks high
            val block = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)

            return if (block != null) blockIdMap[(block.id shl 4) + (block.data and 0xF)] ?: blockIdMap[block.id shl 4]?.copy(metadata = block.data) else BLOCK_AIR
        }

        /**
         * Takes a combined state integer: 574 splits into id 574 shr 4 = 35 and data 574 and 0x0F
         * = 14.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first; the column is then written only if the section
            // exists, otherwise the library data stays as it was.
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0x0F))
        }
    }
}
