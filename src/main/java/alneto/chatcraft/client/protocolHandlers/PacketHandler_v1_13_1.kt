/*
 * Adapts the client to one protocol revision. Incoming server packets of that revision become the
 * program's own wrapper objects, and the base handler's outgoing requests become that revision's
 * client packets. Three tables are read from resources when the handler is built: one maps raw
 * block state ids to blocks, one holds collision shapes, and one maps item ids to a pair of values
 * copied into each wrapped item stack. getPacketWrapper is the inbound path, and the send and
 * action methods form the outbound path through the inherited send. Window clicks and drops share
 * one transaction counter, which an opened window resets to 1, while tab-complete requests keep a
 * running counter of their own.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_13_1.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_13_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_13_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_13_1.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_13_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_13_1.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_13_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_13_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_13_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_13_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_13_1.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_13_1.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_13_1.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_13_1.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_13_1.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_13_1.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag

import kotlin.Pair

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
 * The three tables are loaded in property initializers, so building a handler needs resources that
 * can open blocks_v1_13, collisions_v1_13 and items_v1_13.
 */
class PacketHandler_v1_13_1(
        client: MinecraftClient,
        mods: List<Mod>,
        resources: RawResources
) : BasePacketHandler(client, mods, resources) {

    /**
     * Id for the next tab-complete request. The first request gets 0, and each request that is
     * actually sent raises it by one; being internal, other code in the module can read or reset
     * it.
     */
    internal var tabRequests = 0

    /**
     * Indexed by the raw block state id stored in chunk sections, so turning a state id into a
     * Block is one array access.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_13"))
    /**
     * Expression body, so the base handler gets whatever collisions holds at the moment of the
     * call.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_13"))
    /**
     * Indexed by protocol item id. The first and second values of each pair are copied into every
     * WrappedItemStack built below, and an id past the end of the table throws
     * ArrayIndexOutOfBoundsException.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_13"))

    /**
     * The packet constructor takes only the on-ground flag, so horizontalCollision is not sent
     * here, nor by the other movement senders below.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Everything except view distance is fixed: locale en_GB, full chat visibility, chat
        // colours on, only the cape skin part, and the main hand.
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
     * Sends ACCEPTED and then SUCCESSFULLY_LOADED back to back; no download or hash check happens
     * in this method.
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
        // The library constructor takes onGround first and the coordinates after it, unlike this
        // method's parameter order.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // As with position, onGround goes first and yaw and pitch follow.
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
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only slash commands go out; any other text sends nothing and leaves tabRequests
        // unchanged. Because of the post-increment, the packet carries the current id (0 for the
        // first request) and the counter then moves to 1.
        if(message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        // The constructor takes only the string, so the component argument is not sent.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        // Asks the server for a respawn through the client request packet.
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * Picks a branch by the runtime type of the packet. Any type without a branch leaves
     * packetWrapper null, and that null is returned so the caller sees the packet as not handled
     * here. A few branches return null early or can throw on unexpected data, as noted at each.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        var packetWrapper: GenericWrappedPacket? = null
        when (packet) {
            is ServerJoinGamePacket -> {
                packetWrapper = WrappedServerJoinGamePacket(
                    packet.entityId, packet.dimension
                )
            }
            is ServerChatPacket -> {
                packetWrapper = WrappedServerChatPacket(
                    packet.type.name, packet.message
                )
            }
            is ServerTabCompletePacket -> {
                packetWrapper = WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ServerPlayerListEntryPacket -> {
                // Each entry copies id, name and display name from its profile. A missing profile
                // produces nulls rather than dropping the entry.
                val entries = packet.entries.map {
                    // The textures property holds Base64-encoded JSON. A missing profile or
                    // property leaves texture null, and so skinUrl is null too.
                    val texture = it.profile?.getProperty("textures")?.value
                    val skinUrl = texture?.let {
                        try {
                            // Decodes with flags 0, parses the JSON and walks textures, then SKIN,
                            // then url. A bad encoding, a missing key or a non-string url throws,
                            // and the catch turns that into a null skin URL instead of failing the
                            // whole packet.
                            JSONObject(String(Base64.decode(it, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            null
                        }
                    }

                    Entry(
                        it.profile?.id,
                        it.profile?.name,
                        it.displayName,
                        skinUrl
                    )
                }

                // Actions map to 0 for add, 1 for display-name update and 2 for remove. Any other
                // action takes the else branch, whose return exits getPacketWrapper itself with
                // null and discards the entries built above.
                packetWrapper =  WrappedServerPlayerListEntryPacket(
                    when(packet.action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        else -> return null
                    },
                    entries
                )
            }
            is ServerSpawnPositionPacket -> {
                packetWrapper = WrappedServerSpawnPositionPacket(
                    packet.position.x,
                    packet.position.y,
                    packet.position.z
                )
            }
            is ServerPlayerPositionRotationPacket -> {
                packetWrapper =  WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relativeElements.map {
                        // Relative flags are matched by enum constant name, so a name with no
                        // WrappedPositionElement constant makes valueOf throw
                        // IllegalArgumentException.
                        WrappedPositionElement.valueOf(it.name)
                    },
                    packet.teleportId
                )
            }
            is EncryptionRequestPacket -> {
                // Carries no fields; the wrapper only signals that the server asked for
                // encryption.
                packetWrapper = WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                packetWrapper =  WrappedServerPluginMessagePacket(
                    packet.channel,
                    packet.data
                )
            }
            is ServerOpenWindowPacket -> {
                // Transaction ids start over for every opened window
                actionId = 1

                // Only generic inventories and chests keep their own type, and every other window
                // type is wrapped as UNUSED. The title is turned into a component by the shared
                // component serializer.
                packetWrapper = WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when(packet.type) {
                        WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                        WindowType.CHEST -> WrappedWindowType.CHEST
                        else -> {
                            WrappedWindowType.UNUSED
                        }
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerWindowItemsPacket -> {
                // The local items shadows the item table, which is why the lookup uses this.items.
                // Empty slots stay null, so list positions still match window slot numbers.
                val items = packet.items.map {
                    if(it != null) {
                        // it.id indexes the table directly, so id 5 reads entry 5. The same raw id
                        // is also passed as the last argument, keeping the protocol id alongside
                        // the table values.
                        val res = this.items[it.id]

                        WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                        )
                    } else null
                }

                packetWrapper = WrappedServerWindowItemsPacket(
                    packet.windowId,
                    items
                )
            }
            is ServerSetSlotPacket -> {
                // A null item means an empty slot and yields a null wrapped item. Here items
                // refers to the field, because no local shadows it in this branch.
                val item = packet.item?.let {
                    val res = items[it.id]

                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                }

                packetWrapper = WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    item
                )
            }
            is ServerPlayerChangeHeldItemPacket -> {
                packetWrapper = WrappedServerPlayerChangeHeldItemPacket(
                    packet.slot
                )
            }
            is ServerCloseWindowPacket -> {
                packetWrapper = WrappedServerCloseWindowPacket(
                    packet.windowId
                )
            }
            is ServerConfirmTransactionPacket -> {
                // Passes on the server's verdict together with the window and action ids it refers
                // to.
                packetWrapper = WrappedServerConfirmTransactionPacket(
                    packet.windowId,
                    packet.actionId,
                    packet.accepted
                )
            }
            is ServerRespawnPacket -> {
                packetWrapper = WrappedServerRespawnPacket(
                    packet.dimension
                )
            }
            is ServerPlayerHealthPacket -> {
                packetWrapper = WrappedServerPlayerHealthPacket(
                    packet.health,
                    packet.food,
                    packet.saturation
                )
            }
            is ServerResourcePackSendPacket -> {
                packetWrapper = WrappedResourcePacketSend(
                    packet.url, packet.hash
                )
            }
            is ServerMultiBlockChangePacket -> {
                packetWrapper = WrappedServerMultiBlockChangePacket(
                    packet.records.map {
                        // Each record becomes its position plus the raw block state id, the same
                        // id space that blockIdMap indexes.
                        WrappedBlockChangeRecord(
                            it.position.x,
                            it.position.y,
                            it.position.z,
                            it.block.id
                        )
                    }
                )
            }
            is ServerChunkDataPacket -> {
                val column = packet.column
                // The column is not converted here. The inner wrapper keeps its sections and
                // resolves state ids through blockIdMap only when a block is read.
                packetWrapper = WrappedChunkDataPacket(
                    column.x,
                    column.z,
                    ChunkWrapper_v1_13_1(column.x, column.z, column)
                )
            }
            is ServerUnloadChunkPacket -> {
                packetWrapper = WrappedUnloadChunkPacket(
                    packet.x,
                    packet.z
                )
            }
            is ServerBlockChangePacket -> {
                // A single change reuses the record wrapper, so it has the same shape as one
                // record of a multi-block change.
                packetWrapper = WrappedServerBlockChangePacket(
                    WrappedBlockChangeRecord(
                        packet.record.position.x,
                        packet.record.position.y,
                        packet.record.position.z,
                        packet.record.block.id
                    )
                )
            }
            is ServerMapDataPacket -> {
                // Inside run, columns, rows, x, y and data refer to the map data object, while
                // mapId still comes from packet. When the packet has no data, the whole wrapper is
                // null.
                packetWrapper = packet.data?.run {
                    WrappedMapDataPacket(
                        packet.mapId,
                        columns,
                        rows,
                        x,
                        y,
                        data
                    )
                }
            }
            is ServerEntityEffectPacket -> {
                // The effect is passed by its enum name, together with amplifier and duration.
                packetWrapper =  WrappedEntityEffectPacket(
                    packet.entityId, packet.effect.name, packet.amplifier, packet.duration
                )
            }
            is ServerEntityRemoveEffectPacket -> {
                packetWrapper =  WrappedRemoveEntityEffectPacket(
                    packet.entityId, packet.effect.name
                )
            }
            is ServerEntityPropertiesPacket -> {
                packetWrapper = WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        // Attribute types go by enum name and modifier operations by ordinal
                        // position in the library enum; for example, the first constant becomes 0.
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
            }
            is ServerExplosionPacket -> {
                // Only the three push values of the explosion are passed on.
                packetWrapper = WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                // The motion values go into a Vec3D unchanged.
                packetWrapper = WrappedEntityVelocityPacket(
                        packet.entityId,
                        Vec3D(packet.motionX, packet.motionY, packet.motionZ)
                )
            }
        }

        return packetWrapper
    }


    /**
     * The confirm goes out only when teleportId is non-null; inside apply, this is that id.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.apply {
            send(ClientTeleportConfirmPacket(this))
        }

        // Sent whether or not there was an id, with onGround and horizontalCollision both false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        // Always the main hand; the packet names only the hand, so the item argument is not sent.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // This packet needs a position and a face, so a fixed zero position and DOWN are sent and
        // x, y, z are not read. singleDrop chooses dropping one item over dropping the whole
        // stack.
        send(
            ClientPlayerActionPacket(
                if(singleDrop)
                    PlayerAction.DROP_ITEM
                else
                    PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN
            )
        )
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The arguments swap order: the library packet takes windowId before actionId.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Transaction id for the next window action, shared by windowClick and windowDropItem. Each of
     * them sends the current value and then adds one, and an open-window packet resets it to 1.
     * For example, after a window opens, a click sends 1, a drop sends 2, and the counter is left
     * at 3.
     */
    private var actionId = 1

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                WindowAction.CLICK_ITEM,
                if(leftClick)
                    ClickItemParam.LEFT_CLICK
                else
                    ClickItemParam.RIGHT_CLICK

            )
        )

        // Raised only after sending, so the packet carries the value from before the increment.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if(singleDrop)
                    ClickItemParam.LEFT_CLICK
                else
                    ClickItemParam.RIGHT_CLICK
            )
        )

        // Advances the same shared counter as windowClick.
        actionId++
    }

    /**
     * Declared inner so it can read blockIdMap from the handler that built it. It keeps the
     * column's section array, and reads and writes go straight to those sections.
     */
    inner class ChunkWrapper_v1_13_1(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // The section index uses floorDiv: y = 37 picks section 2 and local y 37 % 16 = 5,
            // while a negative y gives index -1, which getOrNull turns into null. A missing
            // section, a section without block storage, or an empty lookup also returns null;
            // otherwise the state id indexes blockIdMap.
            return chunks.getOrNull(Math.floorDiv(y, 16))
                ?.run {
                    blocks
                        ?.run {
                            get(x, y % 16, z)?.let {
                                blockIdMap[it.id]
                            }
                        }
                }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base update runs first, so when the section is missing or has no block storage,
            // only the state kept by the base class changes.
            super.setBlock(x, y, z, id)

            // Plain division picks the section here; for example, y = 37 gives section 2 and local
            // y 5, and the new state is written as a BlockState built from the raw id.
            chunks.getOrNull(y / 16)
                ?.run {
                    blocks
                        ?.run {
                            set(x, y % 16, z, BlockState(id))
                        }
                }
        }
    }
}
