/*
 * Translates between the client's version-neutral packet handling and the 1.14.4 packet classes,
 * in both directions. Outgoing actions, such as movement, chat, inventory clicks and settings,
 * each build one or two client packets and pass them to send. Incoming packets go through
 * getPacketWrapper, which copies the needed fields into wrapper objects and returns null for
 * anything it does not translate. Three lookup tables read from bundled resources at construction
 * give block, collision and item data to the wrappers. Two mutable counters number the
 * tab-complete and window-action requests, and wrapping an open-window packet resets the
 * window-action counter.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_14_4.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_14_4.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_14_4.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_14_4.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_14_4.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_14_4.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_14_4.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_14_4.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_14_4.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_14_4.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_14_4.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_14_4.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_14_4.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_14_4.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_14_4.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_14_4.protocol.packet.login.server.EncryptionRequestPacket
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
 * Subclass of BasePacketHandler for protocol 1.14.4; the constructor arguments are passed
 * unchanged to the base class.
 */
class PacketHandler_v1_14_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_14"
    /**
     * Block-state table loaded once per handler. ChunkWrapper_v1_14_4.getBlock indexes it by the
     * raw state id stored in a chunk section.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_14_4"))
    /**
     * Collision shapes loaded from the matching resource, returned unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_14_4"))
    /**
     * Item table indexed by the protocol item id. Each entry is a pair whose first and second
     * values become the first two arguments of every WrappedItemStack built in getPacketWrapper.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_14_4"))

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * The 1.14.4 movement packet carries only the on-ground flag, so horizontalCollision is
     * dropped here and in the other movement senders.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Only the view distance comes from the caller. Locale, full chat visibility, chat colours
        // on, a skin-part list holding just the cape, and the main hand are fixed for every call.
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Reports the pack as accepted and then as loaded, in that order, straight away. The packet
     * and hash arguments are not read and nothing is fetched here.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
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
        // This constructor takes the on-ground flag first and then the coordinates.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // This constructor takes yaw before pitch, as does the position-rotation packet below.
        // Keep the orders matched to each constructor.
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
        // Argument order is on-ground, x, y, z, yaw, pitch. Swapping yaw and pitch would still
        // compile, because both are floats.
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Transaction id for tab-complete requests. It starts at 1, rises by one after each request
     * that is sent, and nothing shown here resets it. The first "/gi" request gets id 1 and the
     * next one gets 2.
     */
    private var tabRequests = 1
    override fun sendTabCompletePacket(message: String) {
        // Only text that starts with a slash is sent, so plain chat text yields no request and
        // uses no id.
        if (message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        // The optional component is not used. Only the raw text reaches the chat packet.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        // Respawn is a client request with the RESPAWN action rather than its own packet type.
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // The confirm is sent only when the server gave a teleport id, and it always goes before
        // the position echo below.
        teleportId?.let {
            send(ClientTeleportConfirmPacket(teleportId))
        }

        // The position is echoed back in every case, with on-ground and horizontal collision
        // passed as false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // The item argument is not read. The packet names only the main hand.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // A single drop maps to DROP_ITEM and a whole-stack drop to DROP_ITEM_STACK. The x, y and
        // z arguments are not used: the packet always carries position (0,0,0) and face DOWN.
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0,0,0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The parameter order here is action id then window id, but the constructor takes window
        // id first, so the two values are swapped on purpose when passed.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Shared by windowClick and windowDropItem, so both draw from one sequence. Wrapping a
     * ServerOpenWindowPacket sets it back to 1. After a window opens, a click uses 1 and a drop
     * that follows uses 2.
     */
    private var actionId = 1 // starts from 1
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // The stack is rebuilt from the protocol item id, not the table lookup. An NBT value that
        // is not a CompoundTag becomes null through the safe cast.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        // The counter is increased only after send, so the sent packet carries the value from
        // before the increase.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // Drop sends no item. The click-parameter slot carries the drop mode: a single drop uses
        // LEFT_CLICK and a whole stack uses RIGHT_CLICK.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Maps one incoming packet to a wrapper by its runtime type. It gives null for unlisted types,
     * for player-list actions other than the three mapped, and for map packets without data. Its
     * one side effect is resetting actionId when a window opens.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ServerPlayerListEntryPacket -> {
                WrappedServerPlayerListEntryPacket(
                    when (packet.action) {
                        // The wrapper takes the action as an integer code: add is 0, display-name
                        // update is 1, removal is 2. Any other action returns null from
                        // getPacketWrapper itself, not just from this when, so the whole packet is
                        // dropped.
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        else -> return null
                    },
                    packet.entries.map { it ->
                        val url = it.profile?.getProperty("textures")?.value?.let {
                            try {
                                JSONObject(
                                    String(
                                        Base64.decode(it, 0),
                                        Charsets.UTF_8
                                    )
                                )
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            } catch (ex: Exception) {
                                // A decode failure, malformed JSON or a missing key only clears
                                // the URL. The entry is still kept in the list.
                                null
                            }
                        }
                        // With no profile, both the id and the name become null, while the display
                        // name is still copied.
                        Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                    }
                )
            }
            is ServerPlayerPositionRotationPacket -> {
                // Each relative-position flag is carried over by enum name. valueOf throws if
                // WrappedPositionElement lacks a constant with the same name.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x, packet.y, packet.z,
                    packet.yaw, packet.pitch,
                    packet.relative.map { element ->
                        WrappedPositionElement.valueOf(
                            element.name
                        )
                    },
                    packet.teleportId
                )
            }
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // A new window starts the click sequence again, so the next windowClick or
                // windowDropItem sends id 1.
                actionId = 1 // Restore the counter
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        // All nine-wide generic chests from one to six rows, and the 3x3 grid,
                        // count as GENERIC_INVENTORY. Every other window type becomes UNUSED. The
                        // title is deserialized with the shared component serializer.
                        WindowType.GENERIC_9X1,
                        WindowType.GENERIC_9X2,
                        WindowType.GENERIC_9X3,
                        WindowType.GENERIC_9X4,
                        WindowType.GENERIC_9X5,
                        WindowType.GENERIC_9X6,
                        WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket ->
                WrappedServerWindowItemsPacket(packet.windowId,
                    packet.items.map {
                        // Empty slots stay null, so the list keeps the server's slot positions.
                        // Filled slots look up the item table by id and keep the raw id as the
                        // last argument.
                        it?.let {
                            val res = items[it.id]
                            WrappedItemStack(
                                res.first,
                                res.second,
                                it.amount,
                                it.nbt,
                                it.id
                            )
                        }
                    }
                )
            is ServerSetSlotPacket ->
                WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    packet.item?.let {
                        // Same item-table translation as the window list. An empty slot gives a
                        // null item rather than dropping the packet.
                        val res = items[it.id]
                        WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                        )
                    }
                )
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(
                packet.windowId,
                packet.actionId,
                packet.isAccepted
            )
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                packet.records.map {
                    // The block value passed on is the raw state id. It is not translated through
                    // blockIdMap here, unlike ChunkWrapper_v1_14_4.getBlock.
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id)
                }
            )
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id
                )
            )
            is ServerChunkDataPacket -> packet.column.let {
                // The column is wrapped rather than converted, so block lookups go through
                // ChunkWrapper_v1_14_4 when they are asked for.
                WrappedChunkDataPacket(
                    it.x, it.z,
                    ChunkWrapper_v1_14_4(it.x, it.z, it)
                )
            }
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerMapDataPacket -> {
                // A map packet without a data section yields null, so no wrapper is produced for
                // it.
                packet.data?.let {
                    WrappedMapDataPacket(
                        packet.mapId, it.columns, it.rows, it.x, it.y, it.data
                    )
                }
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(
                packet.entityId, packet.effect.name,
                packet.amplifier, packet.duration
            )
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(
                packet.entityId, packet.effect.name
            )
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    // Attribute types and effects are passed by enum name, while each modifier
                    // operation is passed as its ordinal.
                    WrappedAttribute(
                        it.type.name, it.value,
                        it.modifiers.map { modifier ->
                            WrappedAttributeModifier(
                                modifier.amount, modifier.operation.ordinal
                            )
                        }
                    )
                }
            )
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(
                packet.pushX, packet.pushY, packet.pushZ
            )
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(
                packet.entityId, Vec3D(
                    packet.motionX, packet.motionY, packet.motionZ
                )
            )
            else -> null
        }
    }

    /**
     * Declared inner so that getBlock can read the handler's blockIdMap; each instance therefore
     * keeps a reference to the handler.
     */
    inner class ChunkWrapper_v1_14_4(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {

        /**
         * Sections of the column, indexed by height: index n covers y from 16n to 16n+15.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Column sections are 16 blocks tall, so y = 37 reads section 2 at local height 5. A y
            // outside the sections, or a section that is absent, gives null.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.id?.let { blockIdMap[it] }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first. If the section is absent, only that update happens
            // and the column is left unchanged.
            super.setBlock(x, y, z, id)
            // A new state is built from the raw id and written into the section. For y = 20 this
            // writes section 1 at local height 4.
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, BlockState(id))
        }
    }
}
