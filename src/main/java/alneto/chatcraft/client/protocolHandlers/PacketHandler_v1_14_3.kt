/*
 * Adapts the client's protocol-neutral packet handling to the 1.14.3 packet classes. Outgoing
 * methods build the library's client packets and pass them to send. getPacketWrapper turns
 * incoming server packets into wrapped packets, and returns null for anything it does not handle.
 * At construction the handler loads block, collision-shape and item tables from raw resources.
 * Incoming item slots and chunk block lookups then index those tables by protocol id. Two counters
 * are shared across calls: tabRequests numbers tab-completion requests, and actionId numbers
 * window clicks and drops and is reset to 1 whenever a window opens.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_14_3.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_14_3.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_14_3.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_14_3.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_14_3.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_14_3.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_14_3.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_14_3.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_14_3.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_14_3.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_14_3.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_14_3.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_14_3.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_14_3.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_14_3.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_14_3.protocol.packet.login.server.EncryptionRequestPacket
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
 * The mods list and resource source go straight to BasePacketHandler. The init block below opens
 * three named resources while the object is being built, so they must be available before the
 * handler is constructed.
 */
class PacketHandler_v1_14_3(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_14"

    /**
     * Transaction id for the next tab-complete request. It starts at 1 and is post-incremented on
     * each request sent, so ids run 1, 2, 3 and so on. Only messages that start with a slash use
     * up an id.
     */
    private var tabRequests = 1
    /**
     * Action number for the next window click or drop packet. Each such packet carries the current
     * value and the counter is incremented after the send. Opening a window resets it to 1, so the
     * first click in a freshly opened window carries 1.
     */
    private var actionId = 1

    /**
     * Table from block state id to Block. getBlock in the chunk wrapper indexes it directly with
     * the state id stored in a chunk section.
     */
    private val blockIdMap: Array<Block>
    /**
     * Collision boxes grouped per entry of the collisions resource. getCollisions hands out this
     * same array instance.
     */
    private val collisions: Array<Array<BoundingBox>>
    /**
     * Table from protocol item id to a pair of ints. When slots arrive, the pair's first and
     * second values become the first two WrappedItemStack arguments.
     */
    private val items: Array<Pair<Int, Int>>

    /**
     * All three tables are vals with no initializer, so they are assigned here, once. Each one is
     * parsed by ProtocolUtils from its own resource stream.
     */
    init {
        blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_14"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_14"))
        items = ProtocolUtils.readItems(resources.open("items_v1_14"))
    }

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Reports only the on-ground flag, with no position or rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        //TODO add support to horizontalCollision
        this.send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Only the view distance varies between calls. Locale, full chat visibility, the chat-colours
     * flag, the visible skin parts (cape only) and the main hand are always the same.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        this.send(ClientSettingsPacket(
            "en_GB",
            viewDistance,
            ChatVisibility.FULL,
            true,
            arrayOf(SkinPart.CAPE),
            Hand.MAIN_HAND
        ))
    }

    /**
     * Sends ACCEPTED and then SUCCESSFULLY_LOADED, in that order, in the same call. Neither the
     * packet argument nor the hash is read, because this version's status packet carries only the
     * status.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        this.send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        this.send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes onGround first, so the arguments are reordered here.
     * horizontalCollision is not placed in the packet; the same holds for the two rotation senders
     * below.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        this.send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        this.send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Sends position and look together. sendClientTeleportConfirmPacket reuses this method, with
     * onGround and horizontalCollision both false.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        this.send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Text that does not start with a slash sends nothing and leaves the counter alone. For
     * example, with tabRequests at 4, "/gi" goes out with id 4 and the next request will use 5.
     */
    override fun sendTabCompletePacket(message: String) {
        if (!message.startsWith('/'))
            return

        this.send(ClientTabCompletePacket(tabRequests++, message))
    }

    /**
     * Only the plain string is sent. The component argument is not used by this version's chat
     * packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        this.send(ClientChatPacket(message))
    }

    /**
     * Asks the server to respawn the player by sending the RESPAWN client request.
     */
    override fun respawn() {
        this.send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * Passes the channel name and the raw payload bytes through unchanged.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) {
        this.send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The confirmation comes first, then the position echo. When teleportId is null, no
     * confirmation is sent, but position and rotation are still sent back, with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let { this.send(ClientTeleportConfirmPacket(it)) }
        this.sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The item argument is not read. The packet always names the main hand.
     */
    override fun useItem(item: WrappedItemStack) {
        this.send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * x, y and z are not used: both drop variants send position 0,0,0 and face DOWN. singleDrop
     * chooses DROP_ITEM; otherwise the whole stack is dropped.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        this.send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0,0,0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        this.send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The method takes actionId before windowId, but the packet constructor takes windowId first,
     * so the two are swapped here.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        this.send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        this.send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Builds the clicked stack from originalId, amount and nbt. Any nbt that is not a CompoundTag
     * becomes null. leftClick picks LEFT_CLICK, otherwise RIGHT_CLICK.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        this.send(
            ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK)
        )

        // The increment comes after the send, so the packet carries the value from before the
        // increment. For example, the first click after a window opens sends 1 and leaves the
        // counter at 2.
        actionId++
    }

    /**
     * A drop sends no item. A single drop is encoded as LEFT_CLICK and a whole-stack drop as
     * RIGHT_CLICK, both under the DROP_ITEM action.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        this.send(
            ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK)
        )

        // Post-increment, the same as in windowClick, so clicks and drops share one numbering.
        actionId++
    }

    /**
     * Returns null for every packet type not listed, for player-list actions other than the three
     * mapped ones, and for map packets with no data. Handling an open-window packet also resets
     * actionId, so this is not a pure conversion.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ServerPlayerListEntryPacket -> WrappedServerPlayerListEntryPacket(when (packet.action) {
                // Actions map to 0, 1 and 2. Any other action reaches the else branch, and its
                // return exits getPacketWrapper itself with null, so the whole packet is dropped
                // rather than just one entry.
                PlayerListEntryAction.ADD_PLAYER -> 0
                PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                PlayerListEntryAction.REMOVE_PLAYER -> 2
                else -> return null
            }, packet.entries.map {
                // With a null profile, the id, name and skin URL are all null. The skin URL comes
                // from Base64-decoding the textures property, reading it as UTF-8 JSON, and taking
                // textures.SKIN.url. Any exception along that path gives a null URL, and the entry
                // is still kept.
                Entry(it.profile?.id, it.profile?.name,
                    it.displayName,
                    it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try { JSONObject(String(Base64.decode(textureBase64, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url") } catch (ex: Exception) { null }
                    }
                )
            })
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
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(
                packet.channel,
                packet.data
            )
            is ServerOpenWindowPacket -> {
                // Because of this reset, window actions sent after a new window opens are numbered
                // from 1 again, whatever was sent in the previous window.
                actionId = 1 //Reset action id
                // The generic 9-wide chest layouts from one to six rows, plus the 3x3 type, map to
                // GENERIC_INVENTORY, and every other window type maps to UNUSED. The window title
                // is deserialized from its serialized text into a Component.
                WrappedServerOpenWindowPacket(packet.windowId,
                    when(packet.type) {
                        WindowType.GENERIC_9X1,
                        WindowType.GENERIC_9X2,
                        WindowType.GENERIC_9X3,
                        WindowType.GENERIC_9X4,
                        WindowType.GENERIC_9X5,
                        WindowType.GENERIC_9X6,
                        WindowType.GENERIC_3X3
                            -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null in the list, so list positions still line up with slot
                // numbers. Each item's protocol id indexes items directly. An id outside that
                // table's range throws an index exception instead of producing null.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { slot ->
                    slot?.let {
                        // For example, a slot with id 5 and amount 3 looks up items[5]; if that
                        // pair is (a, b), the result is WrappedItemStack(a, b, 3, nbt, 5), with
                        // the raw id kept last.
                        items[it.id].let {

                                itemSlot -> WrappedItemStack(itemSlot.first, itemSlot.second, slot.amount, slot.nbt, slot.id)
                        }
                    }
                })
            }
            is ServerSetSlotPacket -> {
                // Uses the same lookup as for window items. A null item, meaning an emptied slot,
                // is passed through as null.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    items[it.id].let {

                            itemSlot -> WrappedItemStack(itemSlot.first, itemSlot.second, it.amount, it.nbt, it.id)
                    }
                })
            }
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id) })
            is ServerChunkDataPacket -> WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_14_3(packet.column.x, packet.column.z, packet.column))
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id))
            is ServerMapDataPacket -> packet.data?.let {
                // Passes the map's column and row counts, the x and y offsets of the update, and
                // its data unchanged. When packet.data is null, this branch yields null and the
                // packet is not wrapped.
                WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a -> WrappedAttribute(a.type.name, a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }) })
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX.toDouble(), packet.pushY.toDouble(), packet.pushZ.toDouble())
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * Declared inner so that getBlock can read the enclosing handler's blockIdMap. x and z are the
     * column's chunk coordinates, taken from the packet.
     */
    inner class ChunkWrapper_v1_14_3(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Keeps the packet column's own section array. setBlock writes into those sections, so
         * later getBlock calls see the change.
         */
        private val chunks = column.chunks

        // Each chunk section is 16 blocks high
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y / 16 picks the section and y % 16 the row inside it: y = 37 reads section 2, row
            // 5. A section index out of range, or an empty section, gives null instead of
            // throwing. The state id then indexes blockIdMap directly.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)?.id?.let { blockIdMap[it] }
        }

        /**
         * y / 16 picks the section and y % 16 the row inside it; for example, y = 37 writes row 5
         * of section 2. When the section index is out of range or the section holds no block
         * storage, the write to the section is skipped without an error.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class records the change before the section storage is updated.
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id))
        }
    }

}
