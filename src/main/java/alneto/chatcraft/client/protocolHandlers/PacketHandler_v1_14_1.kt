/*
 * Translates between the client's version-neutral packet calls and the 1.14.1 protocol classes, in
 * both directions. Each outgoing call builds the matching client packet and hands it to send.
 * getPacketWrapper turns each recognised server packet into a wrapper type and returns null for
 * anything it does not handle. Block, collision and item tables are read from bundled resources
 * when the handler is built, and are used to translate block-state and item ids. Two counters
 * carry state between calls: tabRequests numbers tab-complete requests, and actionId numbers
 * window clicks and drops and is reset to 1 whenever the server opens a window.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_14_1.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_14_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_14_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_14_1.protocol.data.game.chunk.Chunk
import com.github.steveice10.mc.v1_14_1.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_14_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_14_1.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_14_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_14_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_14_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_14_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_14_1.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_14_1.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_14_1.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_14_1.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_14_1.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_14_1.protocol.packet.login.server.EncryptionRequestPacket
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
 * Extends BasePacketHandler, which supplies send and the base chunk behaviour. The three resource
 * tables below are loaded in the initializer, so a missing or unreadable resource surfaces while
 * the handler is being constructed.
 */
class PacketHandler_v1_14_1(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_14"
    /**
     * Id for the next tab-complete request. It is post-incremented, so the first request carries
     * 1, the next 2, and so on. It is never reset.
     */
    private var tabRequests = 1
    /**
     * Action number for the next window click or drop. windowClick and windowDropItem send the
     * current value and then increment it. Receiving a ServerOpenWindowPacket sets it back to 1.
     */
    private var actionId = 1

    /**
     * Maps block-state ids to Block values. ChunkWrapper_v1_14_1.getBlock looks up the state id
     * stored in a chunk section here.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_14"))
    /**
     * Collision shapes read once at construction; getCollisions hands back this same array on
     * every call.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_14"))
    /**
     * Looked up by protocol item id when server inventory packets are wrapped. The entry's first
     * and second values become the leading arguments of WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_14"))

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        // This packet constructor takes only the ground flag, so horizontalCollision is not sent.
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Sends a fixed locale, full chat visibility, chat colours on, only the cape skin part and
        // the main hand; only the view distance comes from the caller.
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // Reports acceptance first and then a successful load, in that order. The packet argument
        // and the hash are not used.
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // The packet constructor takes the ground flag first, ahead of the coordinates.
        // horizontalCollision is not sent.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        // The ground flag comes first here as well; horizontalCollision is not sent.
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
        // Same argument order: ground flag, then position, then rotation. horizontalCollision is
        // not sent.
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only commands get a request. Text without a leading slash sends nothing and leaves the
        // tabRequests counter unchanged.
        if(message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Only the plain text is sent; the component argument is ignored.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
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
        // A confirmation is sent only when the server supplied a teleport id. The position and
        // rotation packet below is sent in either case.
        if(teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }
        // Echoes the position and rotation back with onGround and horizontalCollision both false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // The item argument is not used; the request always names the main hand.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // singleDrop picks between dropping one item and dropping the whole stack. The packet
        // always carries position 0,0,0 and face DOWN; the x, y and z arguments are not passed on.
        send(
            ClientPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN
            )
        )
    }

    /**
     * Sends the hotbar slot number unchanged.
     */
    override fun setItemInHand(slot: Int) = send(ClientPlayerChangeHeldItemPacket(slot))

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The packet constructor takes the window id before the action id, the reverse of this
        // method's parameter order.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) = send(ClientCloseWindowPacket(windowId))

    /**
     * Rebuilds the protocol ItemStack from the wrapper's originalId, amount and NBT. If the NBT is
     * not a CompoundTag, the safe cast sends null in its place.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(
                    item.originalId,
                    item.amount,
                    item.nbt as? CompoundTag
                ),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // Increments only after the packet is built. For example, the first click after a window
        // opens carries action 1 and the next carries 2.
        actionId++
    }

    /**
     * Sends no item with the drop. singleDrop maps to the left-click parameter, and a whole-stack
     * drop maps to right-click.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // Shares the actionId sequence with windowClick, so clicks and drops in one window are
        // numbered together.
        actionId++
    }

    /**
     * Unrecognised packet types, unknown player-list actions and map packets without data all
     * produce null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)

            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ServerPlayerListEntryPacket -> {
                // The wrapper uses numeric actions: add is 0, display-name update is 1 and removal
                // is 2.
                val action = when (packet.action) {
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    // Any other action, such as a latency or game-mode update, returns null from
                    // getPacketWrapper as a whole, not just from this when.
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }

                // Declared outside the map and reassigned for every entry. Each entry's value is
                // therefore set just before that entry's Entry is built.
                var skinUrl: String?
                WrappedServerPlayerListEntryPacket(action, packet.entries.map { entry ->
                    // The textures property is Base64-encoded JSON holding the skin URL
                    skinUrl = entry.profile?.getProperty("textures")?.value?.let {
                        // A missing profile or missing textures property leaves the URL null
                        // without reaching this block.
                        try {
                            JSONObject(
                                String(Base64.decode(it, 0))
                            ).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            // Any failure while decoding or reading the JSON, such as a missing
                            // SKIN object, yields a null URL instead of dropping the whole packet.
                            null
                        }
                    }

                    // Profile id and name become null when the entry has no profile.
                    Entry(
                        entry.profile?.id,
                        entry.profile?.name,
                        entry.displayName,
                        skinUrl
                    )
                })
            }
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
                // Restarts click and drop numbering for the new window before the wrapper is
                // returned.
                actionId = 1

                // The window title is converted to a Component with the default serializer.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when(packet.type) {
                        // The six chest-style sizes and the 3x3 layout count as generic
                        // inventories; every other window type is marked UNUSED.
                        WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { item ->
                item?.run {
                    // Inside the inner run, amount, nbt and id resolve to the protocol ItemStack,
                    // because the looked-up entry only supplies first and second. The raw id is
                    // kept so that windowClick can send it back as originalId. Empty slots stay
                    // null.
                    items[id].run { WrappedItemStack(first, second, amount, nbt, id) }
                }
            })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.run {
                // Uses the same conversion as the window items case; a null item stays null.
                items[id].run { WrappedItemStack(first, second, amount, nbt, id) }
            })
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id) })
            is ServerChunkDataPacket -> {
                // The chunk wrapper holds the column itself, so block reads and writes go through
                // to the library's section data.
                packet.column.let { WrappedChunkDataPacket(it.x, it.z, ChunkWrapper_v1_14_1(it.x, it.z, it)) }
            }
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id))
            is ServerMapDataPacket -> {
                // A map packet without pixel data produces null instead of a wrapper.
                packet.data?.let {
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map {
                    // Each modifier keeps only its amount and the ordinal of its operation; any
                    // other modifier fields are dropped.
                    WrappedAttribute(
                        it.type.name,
                        it.value,
                        it.modifiers.map { modifier -> WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal) }
                    )
                }
            )
            else -> when(packet) {
                is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
                )
                is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(
                    packet.entityId,
                    Vec3D(packet.motionX, packet.motionY, packet.motionZ)
                )
                else -> null
            }
        }
    }

    /**
     * Declared inner so that getBlock can reach the handler's blockIdMap.
     */
    inner class ChunkWrapper_v1_14_1(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * One entry per 16-block-high section. A null entry means the column has no data for that
         * section.
         */
        private val chunks: Array<Chunk?> = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y / 16 picks the 16-high section and y % 16 the row inside it. For y = 37 that is
            // section 2, row 5. getOrNull yields null for a y outside the sections, and a null
            // section or null block storage gives a null block instead of throwing.
            val section = chunks.getOrNull(Math.floorDiv(y, 16))
            // The state id read from the section is looked up in blockIdMap. An id missing from
            // the map gives null, just like an absent section.
            return section?.blocks?.let { blocks ->
                blocks.get(x, y % 16, z)?.let { state -> blockIdMap[state.id] }
            }
        }

        /**
         * Updates the base wrapper state first, then writes the new state id into the section.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            // Uses plain division, so for y = 37 the write goes to section 2, row 5. A missing
            // section or block storage skips the write silently.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id))
        }
    }
}
