/*
 * Translates between the client's version-neutral packet layer and the 1.15 protocol classes. The
 * send methods turn client requests into 1.15 client packets, and getPacketWrapper copies received
 * 1.15 server packets into wrapper objects, returning null for anything it does not handle. Block,
 * collision and item tables are read from bundled resources when the handler is built, and ids in
 * window and chunk data are resolved through them. Two counters are kept across calls: tabRequests
 * numbers tab-complete requests, and actionId numbers window clicks and drops, going back to 1
 * whenever a window-open packet is wrapped. Chunk columns are read and written through an inner
 * wrapper that splits heights into 16-high sections.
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
 * The client, mod list and resources are handed unchanged to BasePacketHandler; resources is also
 * used here to open the three lookup tables during construction.
 */
class PacketHandler_v1_15_1(
        client: MinecraftClient,
        mods: List<Mod>,
        resources: RawResources
): BasePacketHandler(
    client,
    mods,
    resources
) {
    private val LOG_TAG: String = "PacketHandler_v1_15_1"

    /**
     * Read once at construction; the chunk wrapper's getBlock looks up raw block-state ids from
     * chunk sections in this table.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_15"))
    /**
     * Read once at construction and returned as is by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_15"))
    /**
     * The item table is the 1.15 one (the 1.15.2 resource); item ids from window packets index
     * straight into it.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_15_2"))

    /**
     * Id for the next tab-complete request; it starts at 1, is post-incremented in
     * sendTabCompletePacket and is never reset.
     */
    private var tabRequests = 1
    /**
     * Id for the next window click or drop. windowClick and windowDropItem use it and then
     * increment it, and wrapping a window-open packet sets it back to 1, so the first action in a
     * newly opened window carries id 1.
     */
    private var actionId = 1

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * horizontalCollision is accepted but not passed on, because this movement packet is built
     * from onGround alone; the position and rotation senders below also drop it.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Only viewDistance comes from the caller; the locale, full chat visibility, chat colours
        // on, a cape-only skin-part list and the main hand are fixed.
        send(ClientSettingsPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                Hand.MAIN_HAND
        ))
    }

    /**
     * The packet and hash arguments are not read; the server is simply told that the pack was
     * accepted and loaded.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // ACCEPTED is sent before SUCCESSFULLY_LOADED, so the two statuses reach the send path in
        // that order.
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // The constructor takes onGround first and the coordinates after it, unlike this method's
        // parameter order.
        send(ClientPlayerPositionPacket(
                onGround,
                x,
                y,
                z
        ))
    }

    /**
     * The packet takes yaw before pitch, as the position-rotation packet below does.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(
                onGround,
                yaw,
                pitch
        ));
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        // onGround again comes first, then the coordinates, then yaw and pitch.
        send(ClientPlayerPositionRotationPacket(
                onGround,
                x,
                y,
                z,
                yaw,
                pitch
        ))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only input that starts with '/' produces a request; for any other text nothing is sent
        // and the counter stays as it is.
        if (message.startsWith('/'))
            // Post-increment: the first request carries id 1, the next 2, and so on.
            send(ClientTabCompletePacket(tabRequests++, message))
    }

    override fun _sendMessage(message: String, component: Component?) {
        // The component argument is ignored; only the plain string goes into the chat packet.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        // Respawning is sent as a client request with the RESPAWN action.
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(
                channel,
                data
        ))
    }

    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        // The confirmation is sent only when a teleport id was supplied; a null id skips it.
        if(teleportId != null) send(ClientTeleportConfirmPacket(teleportId))
        // The position-rotation packet follows the confirmation in every case, with onGround and
        // horizontalCollision forced to false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // The item argument is not read; the packet names only the main hand.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // The x, y and z arguments are not used; the packet carries a zero position with the DOWN
        // face, and singleDrop chooses between dropping one item and dropping the whole stack.
        send(ClientPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The packet is built with windowId first and actionId second, the reverse of this
        // method's parameter order.
        send(ClientConfirmTransactionPacket(
                windowId,
                actionId,
                accepted
        ))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // The item's originalId must be non-null, because !! throws otherwise; its nbt is kept
        // only when it is a CompoundTag and becomes null in every other case.
        send(ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(
                        item.originalId!!,
                        item.amount,
                        item.nbt as? CompoundTag
                ),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // The counter is incremented after sending, so after a window-open reset the first click
        // goes out with action id 1 and the next click or drop with 2.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // No item is sent for a drop, and the click parameter only carries the singleDrop choice.
        send(ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // This shares its counter with windowClick, so clicks and drops in one window are numbered
        // in a single run.
        actionId++
    }

    /**
     * Each known server packet type is matched to its wrapper by copying fields. Any other type
     * yields null, and so do player-list packets with an unmapped action and map-data packets
     * without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(
                    packet.entityId,
                    packet.dimension
            )
            is ServerChatPacket -> WrappedServerChatPacket(
                    packet.type.name,
                    packet.message
            )
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(
                    packet.matches,
                    packet.start,
                    packet.length
            )
            is ServerPlayerListEntryPacket -> {
                val action: Int
                // The else branch returns from getPacketWrapper itself and not just from this
                // when, so the whole packet yields null.
                action = when (packet.action) {
                    // ADD_PLAYER becomes 0, UPDATE_DISPLAY_NAME 1 and REMOVE_PLAYER 2; any other
                    // action drops the packet.
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }
                WrappedServerPlayerListEntryPacket(
                        action,
                        packet.entries.map {
                            //MC 1.15 will send us the skins as texture properties
                            val skinUrl = it.profile?.getProperty("textures")?.value?.let { skinProperties ->
                                try{
                                    // The textures property value is Base64 text. It is decoded
                                    // and read as UTF-8 JSON, and the url under textures then SKIN
                                    // is taken.
                                    JSONObject(String(Base64.decode(skinProperties, 0), Charsets.UTF_8))
                                            .getJSONObject("textures").getJSONObject("SKIN")
                                            .getString("url")
                                } catch (ex: Exception) {
                                    // Any failure here, such as invalid Base64, text that is not
                                    // JSON or a missing key, leaves the skin url null and does not
                                    // fail the packet.
                                    null
                                }
                            }

                            // Profile id and name become null when an entry has no profile; the
                            // display name is passed through unchanged.
                            Entry(
                                    it.profile?.id,
                                    it.profile?.name,
                                    it.displayName,
                                    skinUrl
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
                    packet.relative.map {
                        // Flags are matched by enum constant name, so a name that
                        // WrappedPositionElement lacks makes valueOf throw
                        // IllegalArgumentException.
                        WrappedPositionElement.valueOf(it.name)
                    },
                    packet.teleportId
            )
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(
                    packet.channel,
                    packet.data
            )
            is ServerOpenWindowPacket -> {
                // A new window restarts action numbering, so the clicks and drops sent in it begin
                // at 1.
                actionId = 1
                // The window title is deserialized into a Component with the common default
                // serializer.
                WrappedServerOpenWindowPacket(
                        packet.windowId,
                        when(packet.type) {
                            // The six 9-wide generic sizes and the 3x3 grid all map to
                            // GENERIC_INVENTORY; every other window type is reported as UNUSED.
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
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                // Empty slots arrive as null and stay null in the result list, so every slot keeps
                // its position.
                if(it != null) {
                    // The item id indexes the item table directly. The first two parts of the
                    // entry fill the wrapper, and the raw id is kept as its last argument, which
                    // is the originalId that windowClick sends back.
                    val res = items[it.id]

                    // return@map leaves only the map lambda, giving this element's value.
                    return@map WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                    )
                } else {
                    // This keeps the empty slot in the list as null.
                    return@map null
                }
            })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    (packet.item?.let {
                        // This is the same lookup as for window items; a null item makes the whole
                        // let yield null, which stands for an empty slot.
                        val res = items[it.id]

                        WrappedItemStack(
                                res.first,
                                res.second,
                                it.amount,
                                it.nbt,
                                it.id
                        )
                    })
            )
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(
                    packet.slot
            )
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(
                    packet.windowId
            )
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
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(
                    packet.url,
                    packet.hash
            )
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                    packet.records.map {
                        // The block-state id is passed on raw; it is not looked up in blockIdMap
                        // here.
                        WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id)
                    }
            )
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id)
            )
            is ServerChunkDataPacket -> {
                val x = packet.column.x
                val z = packet.column.z

                // Column x and z are copied onto the packet wrapper and into the chunk wrapper,
                // which reads its section array from the column.
                WrappedChunkDataPacket(x, z, ChunkWrapper_v1_15_1(x, z, packet.column))
            }
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(
                    packet.x,
                    packet.z
            )
            is ServerMapDataPacket -> packet.data?.let {
                // A packet with no map data gives null from this branch, so no wrapper is
                // produced.
                WrappedMapDataPacket(
                        packet.mapId,
                        it.columns,
                        it.rows,
                        it.x,
                        it.y,
                        it.data
                )
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
            )
            is ServerEntityRemoveEffectPacket ->
                WrappedRemoveEntityEffectPacket(
                        packet.entityId,
                        packet.effect.name
                )
            is ServerEntityPropertiesPacket ->
                WrappedUpdateAttributesPacket(
                        packet.entityId,
                        packet.attributes.map {
                            // Attribute types are carried over by enum name and modifier
                            // operations by ordinal; values and amounts are copied.
                            WrappedAttribute(it.type.name, it.value, it.modifiers.map { mod -> WrappedAttributeModifier(mod.amount, mod.operation.ordinal) })
                        }
                )
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(
                    packet.pushX,
                    packet.pushY,
                    packet.pushZ
            )
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(
                packet.entityId,
                Vec3D(
                    packet.motionX,
                    packet.motionY,
                    packet.motionZ
                )
            )
            else -> null
        }
    }

    /**
     * This is an inner class so that getBlock can resolve ids through the outer handler's
     * blockIdMap. x and z go unchanged into a section, while y is split into a section index and a
     * height inside that section.
     */
    inner class ChunkWrapper_v1_15_1(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * The section array is read once from the column when the wrapper is built; the section
         * index is y divided by 16.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // floorDiv picks the section: y = 37 gives section 2 and in-section y 5. A negative y
            // gives a negative index and a y above the last section gives too large an index;
            // getOrNull turns both into null, and a missing section or block state also gives
            // null.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y%16, z)?.id?.let { id ->
                blockIdMap[id]
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class update runs before the section write.
            super.setBlock(x, y, z, id)
            // For example, y = 70 writes into section 4 at in-section y 6; when no section exists
            // at that index the section write is skipped.
            chunks.getOrNull(y/16)?.set(x, y%16, z, BlockState(id))
        }
    }
}
