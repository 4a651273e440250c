/*
 * Adapts the shared client to the 1.13 protocol in both directions. Outgoing requests from the
 * base handler become 1.13 client packets passed to send. Incoming server packets are turned into
 * version-neutral wrappers by getPacketWrapper, which returns null for packets it does not handle.
 * Block, collision and item tables are read from the resources when the instance is built, and
 * used to map raw protocol ids to the client's own data. Two counters keep state across calls:
 * tabRequests numbers tab-completion requests, and actionId numbers window actions and is reset to
 * 1 whenever the server opens a window.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_13.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_13.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_13.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_13.protocol.data.game.chunk.Chunk
import com.github.steveice10.mc.v1_13.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_13.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_13.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_13.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_13.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_13.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_13.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_13.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_13.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_13.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_13.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_13.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_13.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_13.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * The three resource tables are read in property initializers, so the reads run during
 * construction in declaration order: blocks, collisions, then items.
 */
class PacketHandler_v1_13(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    /**
     * Indexed by the raw block-state id found in chunk sections; ChunkWrapper_v1_13.getBlock looks
     * ids up here, so an id at or beyond the table size throws instead of returning null.
     */
    private val blockIdMap: Array<alneto.chatcraft.client.data.Block> =
        ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_13"))
    /**
     * Returns the shape table loaded just below; the getter reads the field when called, so
     * declaring it above the initializer only matters if it were called before construction
     * finished.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> =
        ProtocolUtils.readShapes(resources.open("collisions_v1_13"))
    /**
     * Indexed by the 1.13 protocol item id; each pair's first and second values become the first
     * two arguments of WrappedItemStack, while the raw id is kept as the last argument so
     * windowClick can send it back as originalId.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_13"))

    /**
     * The 1.13 movement packet carries only the on-ground flag, so horizontalCollision is accepted
     * for the shared signature but not sent.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Only the view distance varies; locale, full chat visibility, chat colours on, the cape as
     * the only visible skin part and main hand are fixed for every call.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(
            SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Reports the pack as accepted and then as successfully loaded, in that order, with no
     * download; the packet and hash arguments are not used by this version.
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
        // As with sendFlying, horizontalCollision has no field in this packet and is dropped; the
        // library takes onGround first, before the coordinates.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // onGround leads here too, followed by yaw then pitch; horizontalCollision is dropped.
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
        // Argument order for the library is onGround, x, y, z, yaw, pitch; horizontalCollision is
        // again not sent.
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Id for the next tab-complete request, post-incremented on each send, so the first request
     * gets 0, the next 1, and so on; nothing in this class resets it.
     */
    internal var tabRequests: Int = 0
    override fun sendTabCompletePacket(message: String) {
        // Only text starting with a slash produces a request; anything else sends nothing and the
        // counter stays unchanged.
        if(message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    /**
     * The 1.13 chat packet takes plain text only, so the component argument is ignored.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // The confirm is sent only when the server supplied a teleport id, and it goes out before
        // the position echo; the position and rotation are sent whether or not an id was given,
        // with onGround false.
        teleportId?.let { send(ClientTeleportConfirmPacket(it)) }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * Always uses the main hand; the item argument is not inspected.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // singleDrop picks between dropping one item and the whole stack; the action is sent with
        // a zero position and a downward face, and the x, y and z parameters are not used.
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The packet takes windowId before actionId, the reverse of this method's parameter order,
        // so the arguments are swapped on purpose here.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Window action counter starting at 1; windowClick and windowDropItem each send the current
     * value and then increment it, and an incoming open-window packet resets it to 1. After an
     * open, a click sends 1 and a following drop sends 2.
     */
    private var actionId: Int = 1
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // The library stack is rebuilt from originalId, the raw protocol id kept when the item was
        // wrapped, plus amount and nbt; nbt that is not a CompoundTag becomes null rather than
        // failing the cast.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // A drop sends no item; a single drop maps to the left-click parameter and a whole-stack
        // drop to the right-click one.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Each branch builds at most one wrapper from the library packet's fields. Unmatched packet
     * types, player-list actions other than add, display-name update and remove, and map packets
     * without data all yield null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        var wrappedPacket: GenericWrappedPacket? = null

        when(packet) {
            is ServerJoinGamePacket -> {
                wrappedPacket = WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            }

            is ServerChatPacket -> {
                wrappedPacket = WrappedServerChatPacket(packet.type.name, packet.message)
            }

            is ServerTabCompletePacket -> {
                // The start index is shifted up by one when wrapped, so a server start of 4
                // reaches the wrapper as 5; matches and length pass through unchanged.
                wrappedPacket = WrappedServerTabCompletePacket(
                    packet.matches,
                    packet.start + 1,
                    packet.length
                )
            }

            is ServerPlayerListEntryPacket -> {
                // Action codes for the wrapper are add 0, display-name update 1, remove 2; any
                // other action hits return null, which leaves getPacketWrapper entirely, not just
                // this when.
                wrappedPacket = WrappedServerPlayerListEntryPacket(when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER -> 2
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> 0
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> return null
                }, packet.entries.map {
                    var url: String? = null
                    // A missing profile or textures property leaves url null and skips the parsing
                    // below.
                    val textures = it.profile?.getProperty("textures")?.value
                    if(textures != null) {
                        //Extract url
                        try {
                            // The property value is base64-decoded, parsed as JSON and read along
                            // textures, SKIN, url; any exception from decoding or a missing key is
                            // swallowed, so that entry just has no url.
                            url = JSONObject(String(Base64.decode(textures, 0))).getJSONObject(
                                "textures"
                            ).getJSONObject("SKIN").getString("url")
                        } catch(_: Exception) {}
                    }

                    // Profile id and name are null when the entry carries no profile.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                })
            }

            is ServerSpawnPositionPacket -> {
                wrappedPacket = WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)
            }

            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are mapped by enum constant name, so WrappedPositionElement must
                // declare every name the library's enum uses or valueOf throws; teleportId is
                // passed on for the later confirm.
                wrappedPacket = WrappedServerPlayerPositionRotationPacket(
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
                // Carries no fields; the wrapper only signals that the server asked for
                // encryption.
                wrappedPacket = WrappedEncryptionRequestPacket()
            }

            is ServerPluginMessagePacket -> {
                wrappedPacket = WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }

            is ServerOpenWindowPacket -> {
                // Opening a window restarts the action counter before anything else in this
                // branch, so the first action in the new window is numbered 1.
                actionId = 1
                // Only generic inventories and chests keep their type, every other window type
                // becomes UNUSED, and the title is deserialized into a Component.
                wrappedPacket = WrappedServerOpenWindowPacket(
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
                // The list keeps one element per slot, with null for empty slots, so positions
                // still match window slot indices.
                wrappedPacket = WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map {
                        if(it != null) {
                            // Looks up the item pair by protocol id; an id outside the items table
                            // throws ArrayIndexOutOfBoundsException.
                            val item = items[it.id]
                            WrappedItemStack(
                                item.first,
                                item.second,
                                it.amount,
                                it.nbt,
                                it.id
                            )
                        } else {
                            null
                        }
                    }
                )
            }

            is ServerSetSlotPacket -> {
                val slotItem = packet.item
                // Same mapping as the window-items branch, for one slot: an empty slot gives a
                // null item, otherwise the pair from items plus amount, nbt and the raw id.
                val item = if(slotItem != null) {
                    val itemInfo = items[slotItem.id]
                    WrappedItemStack(
                        itemInfo.first,
                        itemInfo.second,
                        slotItem.amount,
                        slotItem.nbt,
                        slotItem.id
                    )
                } else {
                    null
                }
                wrappedPacket = WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    item
                )
            }

            is ServerPlayerChangeHeldItemPacket -> {
                wrappedPacket = WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }

            is ServerCloseWindowPacket -> {
                wrappedPacket = WrappedServerCloseWindowPacket(packet.windowId)
            }

            is ServerConfirmTransactionPacket -> {
                wrappedPacket = WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            }

            is ServerRespawnPacket ->{
                wrappedPacket = WrappedServerRespawnPacket(packet.dimension)
            }

            is ServerPlayerHealthPacket -> {
                // Health, food and saturation are passed through as received.
                wrappedPacket = WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }

            is ServerResourcePackSendPacket -> {
                wrappedPacket = WrappedResourcePacketSend(packet.url, packet.hash)
            }

            is ServerMultiBlockChangePacket -> {
                // Each record keeps its absolute block position and the raw block-state id; the id
                // is not looked up in blockIdMap here.
                wrappedPacket = WrappedServerMultiBlockChangePacket(packet.records.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id)
                })
            }

            is ServerChunkDataPacket -> {
                val x = packet.column.x
                val z = packet.column.z
                // The column's x and z go both to the wrapped packet and to the chunk wrapper that
                // gives access to its sections.
                wrappedPacket = WrappedChunkDataPacket(x, z, ChunkWrapper_v1_13(x, z, packet.column))
            }

            is ServerUnloadChunkPacket -> {
                wrappedPacket = WrappedUnloadChunkPacket(packet.x, packet.z)
            }

            is ServerBlockChangePacket -> {
                wrappedPacket = WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.record.position.x,
                        packet.record.position.y,
                        packet.record.position.z,
                        packet.record.block.id
                    )
                )
            }

            is ServerMapDataPacket -> {
                // A map packet without data leaves wrappedPacket null, so the method returns null
                // for it.
                packet.data?.let {
                    wrappedPacket = WrappedMapDataPacket(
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
                // The effect is passed by its enum name rather than an id, with amplifier and
                // duration unchanged.
                wrappedPacket = WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )
            }

            is ServerEntityRemoveEffectPacket -> {
                // Removal also identifies the effect by enum name, matching the add branch above.
                wrappedPacket = WrappedRemoveEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name
                )
            }

            is ServerEntityPropertiesPacket -> {
                // Attribute types are passed by enum name; each modifier keeps its amount and its
                // operation as the ordinal of the library's enum, so the wrapper relies on that
                // declaration order.
                wrappedPacket = WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        WrappedAttribute(
                            it.type.name,
                            it.value,
                            it.modifiers.map { modifier ->
                                WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                            }
                        )
                    }
                )
            }

            is ServerExplosionPacket -> {
                // Only the push applied to the player is carried over; the other explosion fields
                // are not wrapped.
                wrappedPacket = WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }

            is ServerEntityVelocityPacket -> {
                // The three motion components are combined into one Vec3D for the wrapper.
                wrappedPacket = WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
        }

        // Still null here when no branch above matched or the matching branch set nothing.
        return wrappedPacket
    }

    /**
     * Declared inner so it can use the handler's blockIdMap; x and z are the column coordinates,
     * while the x and z arguments of getBlock and setBlock are positions inside a section.
     */
    inner class ChunkWrapper_v1_13(
        override val x: Int,
        override val z: Int,
        column: Column
    ) : ChunkWrapper() {
        /**
         * One entry per 16-block-high section, indexed by y divided by 16.
         */
        private val chunks: Array<Chunk> = column.chunks

        /**
         * A y of 70 reads section 4, local row 6. A y outside the sections, or a section with no
         * data, yields null rather than throwing.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)?.id?.let { blockIdMap[it] }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base implementation runs first; after it, the matching section's block storage
            // is updated too.
            super.setBlock(x, y, z, id)
            // For y in range, y/16 picks the section and y%16 the row inside it, so y 33 writes
            // section 2, row 1; a section index outside the array or a section with no block
            // storage is skipped without error, and the raw id is stored as a new BlockState.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id))
        }
    }
}
