/*
 * Adapts the client's version-neutral logic to the 1.12.1 protocol in two directions. Outgoing
 * actions requested by the base handler become concrete 1.12.1 client packets passed to send.
 * Incoming server packets are turned by getPacketWrapper into wrapper objects, or null when a
 * packet is not handled. Blocks travel as one packed integer, (id shl 4) plus a 4-bit data value;
 * this form is used for blockIdMap lookups, for block-change records and for the inner chunk
 * wrapper's writes. The actionId counter is shared by windowClick and windowDropItem and is reset
 * to 1 whenever an open-window packet is wrapped, so numbering restarts per opened window.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_12_1.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_12_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_12_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_12_1.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_12_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_12_1.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_12_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_12_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_12_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_12_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_12_1.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_12_1.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_12_1.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_12_1.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_12_1.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_12_1.protocol.packet.login.server.EncryptionRequestPacket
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

class PacketHandler_v1_12_1(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    /**
     * Built once per handler from the "blocks_v1_12" resource. ChunkWrapper_v1_12_1.getBlock
     * queries it with packed keys such as (35 shl 4) + 14 = 574, and with the bare base key 35 shl
     * 4 = 560 as a fallback.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_12"))
    /**
     * Read once at construction. getCollisions returns this same array reference on every call
     * rather than rebuilding it.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_12"))
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }
    /**
     * Sequence number put into each outgoing window action. It starts at 1, goes up by one after
     * each click or drop, and returns to 1 when a ServerOpenWindowPacket is wrapped. For example,
     * opening a window and then click, click, drop sends ids 1, 2 and 3.
     */
    private var actionId: Int = 1

    /**
     * Only viewDistance varies. Locale, full chat visibility, the boolean flag, a skin-part list
     * holding just CAPE, and the main hand are fixed values passed in the library constructor's
     * order.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ClientSettingsPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                arrayOf(SkinPart.CAPE),
                Hand.MAIN_HAND
            )
        )
    }

    /**
     * Replies ACCEPTED and then SUCCESSFULLY_LOADED at once, in that order. Neither the packet nor
     * the hash argument is read, so nothing is downloaded or checked here.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes onGround first. horizontalCollision has no slot in this
     * protocol's packet, so it is dropped.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * Same shape as the position packet: onGround first, and horizontalCollision ignored.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Combined move and look. sendClientTeleportConfirmPacket also calls this to echo a server
     * teleport.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * The second constructor argument is fixed to false, so only the typed text varies between
     * requests.
     */
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain string is sent. The component argument is ignored because this packet carries
     * text alone.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * When teleportId is null, no confirm is sent and only the position echo goes out. Otherwise
     * the confirm is sent before the position, so the server sees the id acknowledged first.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let { send(ClientTeleportConfirmPacket(it)) }
        // onGround and horizontalCollision are both passed as false for the echoed position.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The item argument is not consulted. The request always names the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The x, y and z arguments are ignored, and the packet always carries position 0,0,0 with face
     * DOWN. singleDrop chooses between the DROP_ITEM and DROP_ITEM_STACK actions.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y:Int, z: Int) {
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The parameter actionId shadows the field of the same name. This method sends the caller's
     * value and leaves the counter untouched. Note that the constructor takes windowId before
     * actionId.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Rebuilds a library ItemStack from the wrapped one. It uses originalId and amount, defaults
     * data to 0 when it is null, and uses nbt only if it is a CompoundTag, otherwise null.
     * leftClick picks LEFT_CLICK or RIGHT_CLICK.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // The increment comes after send, so the packet carries the value from before the
        // increment.
        actionId++
    }

    /**
     * No item is attached to a drop. singleDrop maps to the LEFT_CLICK parameter and otherwise to
     * RIGHT_CLICK, under the DROP_ITEM action.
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
        // Shares the counter with windowClick, so clicks and drops in the same window get
        // consecutive numbers.
        actionId++
    }

    /**
     * Dispatches on the runtime packet type. It returns null for any type not listed, for
     * player-list actions other than the three mapped ones, and for map packets without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // Only the entity id and dimension are carried over from the join packet.
                WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            }
            is ServerChatPacket -> {
                // The chat type crosses over as its enum name string, not as the enum itself.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                // The server's match list is passed through unchanged.
                WrappedServerTabCompletePacket(packet.matches)
            }
            is ServerPlayerListEntryPacket -> {
                // Actions are turned into the codes 0, 1 and 2. Any other action reaches the else
                // branch, whose `return null` exits getPacketWrapper entirely, so no wrapper is
                // made for that packet.
                WrappedServerPlayerListEntryPacket(
                    when (packet.action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        else -> return null
                    },
                    packet.entries.map { entry ->
                        val textures = entry.profile?.getProperty("textures")?.value

                        // It stays null unless every step of the skin lookup below succeeds.
                        var url: String? = null
                        if(textures != null) {
                            try {
                                // Base64-decodes the property with flag 0, parses it as JSON, and
                                // walks textures, then SKIN, then url. A decode error, a parse
                                // error or a missing key is swallowed by the empty catch, leaving
                                // url null.
                                url =
                                    JSONObject(String(Base64.decode(textures, 0))).getJSONObject("textures")
                                        .getJSONObject("SKIN").getString("url")
                            }catch(ex:Exception) {}
                        }

                        // The id and name are null when the entry has no profile. The display name
                        // is passed as the library gives it.
                        Entry(entry.profile?.id, entry.profile?.name, entry.displayName, url)
                    }
                )
            }
            is ServerSpawnPositionPacket -> {
                // The spawn position is flattened into three separate coordinates.
                WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are matched by enum name through valueOf. A library name with no
                // same-named WrappedPositionElement constant throws IllegalArgumentException.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relativeElements.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            is EncryptionRequestPacket -> {
                // The wrapper carries no fields from the request.
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                // Channel and raw payload bytes are passed through as they are.
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // The counter is reset before the wrapper is returned, so the first click in the
                // newly opened window sends id 1.
                actionId = 1
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when(packet.type) {
                        // Only GENERIC_INVENTORY and CHEST keep their identity. Every other window
                        // type becomes UNUSED.
                        WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                        WindowType.CHEST -> WrappedWindowType.CHEST
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> {
                // Null slots stay null in the mapped list, so list indexes still match slot
                // numbers.
                WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map { item -> item?.let { WrappedItemStack(it.id, it.data, it.amount, it.nbt) } }
                )
            }
            is ServerSetSlotPacket -> {
                // A null item, meaning an empty slot, yields a null wrapped stack instead of a
                // missing entry.
                WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    packet.item?.let { WrappedItemStack(it.id, it.data, it.amount, it.nbt) }
                )
            }
            is ServerPlayerChangeHeldItemPacket -> {
                // Carries just the hotbar slot the server selected.
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                // Only the window id is needed to close it.
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                // Passes the server's window id, action id and accepted flag straight through.
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            }
            is ServerRespawnPacket -> {
                // Only the dimension is kept from the respawn packet.
                WrappedServerRespawnPacket(packet.dimension)
            }
            is ServerPlayerHealthPacket -> {
                // Health, food and saturation are copied as received.
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ServerResourcePackSendPacket -> {
                // sendResourcePackStatusLoaded is the method that answers this wrapper.
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMultiBlockChangePacket -> {
                // Each record is packed the same way as a single block change.
                WrappedServerMultiBlockChangePacket(
                    packet.records.map {
                        // Packs id and data into one integer. For example, id 35 with data 14
                        // gives 35 shl 4 = 560, plus 14, which is 574. Masking data with 0xf keeps
                        // values above 15 from spilling into the id bits.
                        WrappedBlockChangeRecord(
                            it.position.x,
                            it.position.y,
                            it.position.z,
                            (it.block.id shl 4) + (it.block.data and 0xf)
                        )
                    }
                )
            }
            is ServerChunkDataPacket -> {
                // The wrapper reads and writes through column.chunks. Later setBlock calls
                // therefore change that section array and not a separate copy.
                WrappedChunkDataPacket(
                    packet.column.x,
                    packet.column.z,
                    ChunkWrapper_v1_12_1(packet.column.x, packet.column.z, packet.column)
                )
            }
            is ServerUnloadChunkPacket -> {
                // Only the chunk coordinates are needed to unload it.
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerBlockChangePacket -> {
                // Uses the same packing as multi-block records, so both reach the base handler in
                // one format.
                WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.record.position.x,
                        packet.record.position.y,
                        packet.record.position.z,
                        (packet.record.block.id shl 4) + (packet.record.block.data and 0xf)
                    )
                )
            }
            is ServerMapDataPacket -> {
                // A map packet with null data yields null, so the base handler receives nothing
                // for it.
                if(packet.data != null) {
                    WrappedMapDataPacket(
                        packet.mapId,
                        packet.data.columns,
                        packet.data.rows,
                        packet.data.x,
                        packet.data.y,
                        packet.data.data
                    )
                } else null
            }
            is ServerEntityEffectPacket -> {
                // The effect crosses over as its enum name, together with the amplifier and
                // duration.
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                // Only the entity id and effect name identify what to remove.
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                // Each attribute keeps its type name and value. Each modifier keeps its amount and
                // its operation as an ordinal number, not a name.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { attribute ->
                    WrappedAttribute(
                        attribute.type.name,
                        attribute.value,
                        attribute.modifiers.map { modifier -> WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal) })
                })
            }
            is ServerExplosionPacket -> {
                // Only the push vector is kept. The explosion's position and affected blocks are
                // not carried over.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                // The three motion components are gathered into a Vec3D for the wrapper.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> null
        }
    }


    /**
     * Declared inner so that getBlock can reach the enclosing handler's blockIdMap.
     */
    inner class ChunkWrapper_v1_12_1(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Sections are 16 blocks tall and indexed by y divided by 16.
         */
        private val chunks = column.chunks

        // Unknown id:data pairs fall back to the base block id carrying the state's data
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // For y = 37 this reads section 2 at local y 5. A missing section, or an index outside
            // the array such as floorDiv(-1, 16) = -1, gives BLOCK_AIR. Inside let, the `return`
            // exits getBlock directly, so when neither the packed key nor the base key is found,
            // null is returned instead of air.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)
                ?.let { return blockIdMap.get((it.id shl 4) + (it.data and 0xf)) ?: blockIdMap.get(it.id shl 4)?.copy(metadata = it.data) } ?: BLOCK_AIR
        }

        /**
         * The superclass update runs first. The packed id is then split back into a state, so 574
         * becomes id 35 with data 14. When the section is absent the write is skipped without
         * error.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xf))
        }
    }
}
