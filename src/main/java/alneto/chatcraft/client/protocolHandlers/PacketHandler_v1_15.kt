/*
 * Adapts the shared client logic in BasePacketHandler to the 1.15 protocol: the send methods turn
 * generic client actions into 1.15 client packets, and getPacketWrapper turns incoming 1.15 server
 * packets into version-neutral wrapper objects, or null for packets it does not handle. Block,
 * collision and item tables are loaded from bundled resources when the handler is built. Incoming
 * item ids and chunk block states are resolved against those tables. Two counters are shared
 * across calls: tabRequests numbers tab-complete requests, and actionId numbers window clicks.
 * actionId is reset whenever the server opens a window, so each window's clicks are numbered from
 * 1.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_15.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_15.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_15.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_15.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_15.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_15.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_15.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_15.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_15.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_15.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_15.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_15.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_15.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_15.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_15.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_15.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_15.protocol.packet.login.server.EncryptionRequestPacket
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
 * The constructor arguments are handed straight to BasePacketHandler. The block, collision and
 * item tables below are read from resources once per handler instance, while the instance is being
 * built.
 */
class PacketHandler_v1_15(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_15"
    /**
     * Transaction id for the next tab-complete request. It starts at 1 and is incremented after
     * each command request is sent.
     */
    private var tabRequests = 1
    /**
     * Maps raw 1.15 block-state ids to Block objects. ChunkWrapper_v1_15 uses it when resolving
     * blocks inside chunk columns.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_15"))
    /**
     * Action number stamped on the next window click or drop. It is incremented after every window
     * action and set back to 1 when a ServerOpenWindowPacket is wrapped. Wrapping a player-list
     * packet declares a local with the same name, but that local does not touch this field.
     */
    private var actionId = 1
    /**
     * Collision shapes read from the 1.15 resource and returned unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_15"))
    /**
     * Item table indexed by raw item id. Each entry yields a pair whose two parts become the first
     * two arguments of a WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_15_2"))

    /**
     * Returns the array built at construction, so every call yields the same instance rather than
     * a copy.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Sends the bare movement packet, which carries only the onGround flag and no position or
     * rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(
            ClientPlayerMovementPacket(
                onGround
            )
        )
    }

    /**
     * Reports fixed client settings: an en_GB locale, full chat visibility, a cape as the only
     * shown skin part and the main hand. Only the view distance varies from call to call.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ClientSettingsPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                Hand.MAIN_HAND
            )
        )
    }

    /**
     * Two status packets are sent in order: ACCEPTED, then SUCCESSFULLY_LOADED. From the server's
     * side this looks as if the pack was accepted and then finished loading.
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
        // The 1.15 packet takes onGround first, then the coordinates, which is the reverse of this
        // method's parameter order.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // Yaw is passed before pitch here, as in the position-rotation packet below.
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Also used by sendClientTeleportConfirmPacket to echo a server teleport back to it.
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
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only commands, meaning text starting with '/', are sent. Plain chat is dropped without
     * sending anything. For example, if three commands are sent in turn, they carry transaction
     * ids 1, 2 and 3.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    /**
     * Only the plain text goes into the chat packet. The component argument is not part of what is
     * sent for this version.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * When teleportId is non-null, the confirm packet is sent first, followed by a
     * position-rotation packet with the given coordinates and onGround set to false. When
     * teleportId is null, only the position-rotation packet is sent.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        teleportId?.run {
            send(ClientTeleportConfirmPacket(this))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Whatever item is passed, the packet always names the main hand, because the 1.15 use-item
     * packet carries only a hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * A single-item drop maps to DROP_ITEM and a whole-stack drop maps to DROP_ITEM_STACK. The
     * packet's position is always the origin and its face is always DOWN.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ClientPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN
            )
        )
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The method takes actionId before windowId, but the 1.15 packet constructor takes windowId
     * first. The arguments are reordered here to match.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(
            ClientConfirmTransactionPacket(
                windowId,
                actionId,
                accepted
            )
        )
    }

    override fun closeWindow(windowId: Int) {
        send(
            ClientCloseWindowPacket(
                windowId
            )
        )
    }

    /**
     * The clicked stack is rebuilt from the wrapper's originalId, amount and nbt. The nbt is
     * passed only when it is a CompoundTag; otherwise it becomes null.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {

        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // The counter advances only after the packet has been sent. For example, the first two
        // clicks after a window opens carry action numbers 1 and 2.
        actionId++
    }

    /**
     * Drops are sent as a DROP_ITEM window action with no item. A single drop uses LEFT_CLICK as
     * its parameter and a whole-stack drop uses RIGHT_CLICK. Drops share the actionId counter with
     * clicks.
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
        // Advances the same counter as windowClick, so clicks and drops in one window never reuse
        // a number.
        actionId++
    }

    /**
     * Each handled packet type maps to exactly one wrapper. The else branch, a player-list action
     * other than the three listed, and a map packet whose data is null all yield null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(
                packet.matches,
                packet.start,
                packet.length
            )
            is ServerPlayerListEntryPacket -> {
                // Converts the action to a numeric code: ADD_PLAYER is 0, UPDATE_DISPLAY_NAME is 1
                // and REMOVE_PLAYER is 2. Any other action makes the `return null` in the else
                // branch leave getPacketWrapper entirely, so no wrapper is produced for that
                // packet.
                val actionId = when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER -> 2
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }

                WrappedServerPlayerListEntryPacket(
                    actionId,
                    packet.entries.map {
                        // Each entry carries the profile id and name, which are null when the
                        // profile is null, the display name, and a skin URL when one can be read.
                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            // skin URL from the base64-encoded JSON of the "textures" property
                            it.profile?.getProperty("textures")?.value?.let { base64Value ->
                                try {
                                    // The property value is Base64-decoded with flags 0, read as
                                    // UTF-8 JSON, and followed along the path textures, then SKIN,
                                    // then url.
                                    JSONObject(String(Base64.decode(base64Value, 0), Charsets.UTF_8))
                                        .getJSONObject("textures").getJSONObject("SKIN").getString("url")
                                } catch (e: Exception) {
                                    // Bad Base64, invalid JSON or a missing key makes only this
                                    // entry's skin URL null. The rest of the packet is still
                                    // wrapped.
                                    null
                                }
                            }
                        )
                    }
                )
            }
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(
                packet.x,
                packet.y,
                packet.z,
                packet.yaw,
                packet.pitch,
                packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                packet.teleportId
            )
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // Opening a window restarts the click numbering. The first click in the new window
                // therefore carries action 1.
                actionId = 1
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        // The generic chest-style grids, 9x1 through 9x6, and the 3x3 grid are all
                        // reported as GENERIC_INVENTORY. Every other window type is reported as
                        // UNUSED. The window title is deserialized from the packet's text with
                        // DefaultComponentSerializer.
                        WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3,
                        WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6,
                        WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY

                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null, so positions in the list line up with slot indices.
                WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map {
                        // Each non-null stack is resolved through the items table by its raw id.
                        // The raw id is also passed as the last WrappedItemStack argument.
                        if (it != null) {
                            items[it.id].run {
                                WrappedItemStack(first, second, it.amount, it.nbt, it.id)
                            }
                        } else {
                            null
                        }
                    }
                )
            }
            is ServerSetSlotPacket -> {
                // Sets a single slot. A null item is passed through as null instead of being
                // resolved through the item table.
                WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    packet.item?.let {
                        items[it.id].run {
                            WrappedItemStack(first, second, it.amount, it.nbt, it.id)
                        }
                    }
                )
            }
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(
                packet.windowId,
                packet.actionId,
                packet.isAccepted
            )
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(
                packet.health,
                packet.food,
                packet.saturation
            )
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                packet.records.map {
                    // Each record's position and block-state id are copied as they are. The
                    // block-state id is not resolved through blockIdMap here.
                    WrappedBlockChangeRecord(
                        it.position.x, it.position.y, it.position.z,
                        it.block.id
                    )
                }
            )
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.position.x, packet.record.position.y, packet.record.position.z,
                    packet.record.block.id
                )
            )
            is ServerChunkDataPacket -> {
                // The column is wrapped lazily, so block lookups happen later through
                // ChunkWrapper_v1_15 rather than while this packet is handled.
                val column = packet.column
                WrappedChunkDataPacket(
                    column.x,
                    column.z,
                    ChunkWrapper_v1_15(column.x, column.z, column)
                )
            }
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerMapDataPacket -> packet.data?.run {
                // Inside run, the names columns, rows, x, y and data refer to the packet's map
                // data object, while mapId comes from the packet itself.
                WrappedMapDataPacket(
                    packet.mapId,
                    columns,
                    rows,
                    x,
                    y,
                    data
                )
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(
                packet.entityId,
                packet.effect.name
            )
            is ServerEntityPropertiesPacket -> {
                // Attribute types are passed by enum name. Each modifier's operation is passed as
                // its ordinal, so the number depends on the order of the library's enum constants.
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map { attribute ->
                        WrappedAttribute(
                            attribute.type.name,
                            attribute.value,
                            attribute.modifiers.map {
                                // The modifier keeps only its amount and operation ordinal.
                                WrappedAttributeModifier(it.amount, it.operation.ordinal)
                            }
                        )
                    }
                )
            }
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

    /**
     * Declared as an inner class so it can read the handler's blockIdMap. x and z are the column
     * coordinates taken from the chunk packet.
     */
    inner class ChunkWrapper_v1_15(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * The column's vertical sections, each 16 blocks tall and indexed from the bottom.
         */
        private val chunks = column.chunks

        /**
         * Takes x and z within the column and an absolute y. For example, y = 37 selects section 2
         * and local y 5. A negative y gives a negative section index, and getOrNull then returns
         * null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // A missing section, or a section index past the end of the array, makes the lookup
            // fall through to the null at the end.
            chunks.getOrNull(Math.floorDiv(y, 16))?.run {
                // An absent block state yields null. Otherwise the state's id is resolved through
                // blockIdMap.
                return this[x, y % 16, z]?.run {
                    blockIdMap[id]
                }
            }

            return null
        }

        /**
         * super.setBlock runs first, and then the raw id is written into the matching section as a
         * new BlockState.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            // If the section does not exist, nothing is written here, but the super call has
            // already run.
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, BlockState(id))
        }
    }
}
