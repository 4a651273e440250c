/*
 * Translates between the shared client logic and the 1.16.1 protocol packet classes. Outgoing
 * actions from BasePacketHandler become client packets passed to send. getPacketWrapper maps each
 * received server packet to a version-neutral wrapper, or to null when the packet is not handled.
 * Block, collision and item tables are read from bundled resources at construction and turn raw
 * block state ids and item ids into names. Two counters, tabRequests and actionId, number outgoing
 * tab-complete and window requests, and the dimensions list keeps dimension numbering stable
 * across join and respawn packets.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_16_1.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_16_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_16_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_16_1.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_16_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_16_1.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_16_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_16_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_16_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_16_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_16_1.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_16_1.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_16_1.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_16_1.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_16_1.protocol.packet.login.server.EncryptionRequestPacket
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
 * Each instance owns its own counters and dimension list, so numbering starts fresh per handler.
 * The three resource tables are read while the instance is built, before any packet is handled.
 */
class PacketHandler_v1_16(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_16"

    /**
     * Id for the next tab-complete request. It starts at 1 and goes up by one only for each
     * request actually sent, so ids do not repeat within a handler.
     */
    private var tabRequests = 1
    /**
     * Id for the next window click or drop. Each ClientWindowActionPacket takes the current value
     * and then increments it. It is reset to 1 whenever the server opens a window, so the first
     * action in a new window is 1.
     */
    private var actionId = 1

    /**
     * Indexed by block state id: the chunk wrapper's getBlock looks up blockIdMap[id] for every
     * block it reads.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16"))
    /**
     * Read from the 1.16 collision resource and returned as is by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_16"))
    /**
     * Indexed by item id. Each entry destructures into a name and an alternative name, which build
     * WrappedItemStack in the window items and set slot cases.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_16"))

    /**
     * Known dimensions; unknown ones from join and respawn packets get appended
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    /**
     * Returns the table loaded at construction itself, so every caller gets the same array.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * This protocol's movement packet carries only onGround, so horizontalCollision is not sent.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Only viewDistance comes from the caller. The locale "en_GB", full chat visibility, the cape
     * as the single shown skin part and the main hand are fixed values.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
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
     * Sends ACCEPTED and then SUCCESSFULLY_LOADED straight away, in that order. Neither the packet
     * nor the hash is read.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes onGround first and then the coordinates. horizontalCollision
     * is not part of the packet.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only text starting with '/' is sent; any other text sends nothing and leaves tabRequests
     * unchanged. The post-increment sends the current id, so the first request uses 1 and the next
     * uses 2. Answers come back through the ServerTabCompletePacket case.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/'))
            send(ClientTabCompletePacket(tabRequests++, message))
    }

    /**
     * Only the plain message goes out; the component argument is not used by this version.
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
     * A null teleportId skips the confirmation, but the position and rotation are still sent back.
     * That echo goes through sendPlayerPositionRotationPacket with onGround and
     * horizontalCollision both false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Always uses the main hand; the item argument is not read.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The given x, y and z are not put in the packet, which carries position 0,0,0 and face DOWN.
     * singleDrop chooses between dropping one item and dropping the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The packet takes windowId before actionId, the reverse of this method's order. The actionId
     * parameter hides the counter field, so the counter is not changed here.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The item is rebuilt from originalId, amount and nbt; nbt that is not a CompoundTag becomes
     * null through the safe cast. leftClick picks LEFT_CLICK, otherwise RIGHT_CLICK, and the
     * action id is the counter's value before it is incremented.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId++, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
    }

    /**
     * No item is sent for a drop. A single drop maps to LEFT_CLICK and a whole-stack drop to
     * RIGHT_CLICK. It uses and advances the same actionId counter as windowClick.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId++, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
    }

    /**
     * Returns null for packet types not listed below. It also returns null for cases that drop a
     * packet on purpose, such as an unsupported player list action or map data without data.
     * Callers must treat null as a packet to ignore.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // The list position minus one is the number passed on: nether 0 gives -1,
                // overworld 1 gives 0, the end 2 gives 1. A name not yet listed is appended, so
                // the first unknown dimension lands at position 3 and is reported as 2. Later
                // packets with the same name find it and get 2 again.
                var dim = dimensions.indexOf(packet.dimension).let {
                    if(it == -1) {
                        val x = dimensions.size
                        dimensions.add(packet.dimension)
                        x
                    } else {
                        it
                    }
                } - 1

                // The nether flag compares only the text after the first ':'. Because
                // substringAfter returns the whole string when there is no ':', both
                // "minecraft:the_nether" and "the_nether" give true.
                WrappedServerJoinGamePacket(
                    packet.entityId,
                    dim,
                    packet.dimension.substringAfter(':') == "the_nether"
                )
            }
            is ServerChatPacket -> {
                // The chat type is passed on by its enum name.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ServerPlayerListEntryPacket -> {
                // Only these three actions are forwarded, as the numbers 0, 1 and 2. Any other
                // action returns null from getPacketWrapper, so the whole packet is dropped, not
                // just one entry.
                val action = when (packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }

                WrappedServerPlayerListEntryPacket(action, packet.entries.map { entry ->
                    val textures = entry.profile?.getProperty("textures")?.value

                    // The textures property holds Base64-encoded JSON, and the skin URL is read
                    // from textures.SKIN.url. A decoding error or a missing key is caught and
                    // leaves url null, so an entry without a skin still gets through.
                    var url: String? = null
                    if (textures != null) {
                        try {
                            url = JSONObject(String(Base64.decode(textures, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                        }
                    }

                    // Profile fields are read with safe calls, so an entry without a profile gives
                    // a null id and a null name.
                    Entry(entry.profile?.id, entry.profile?.name, entry.displayName, url)
                })
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are converted by enum name. Each library name must therefore
                // exist in WrappedPositionElement, or valueOf throws IllegalArgumentException.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x,
                    packet.y,
                    packet.z,
                    packet.yaw,
                    packet.pitch,
                    packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            is EncryptionRequestPacket -> {
                // The wrapper carries no data from the request.
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // A newly opened window starts a new numbering of click actions.
                actionId = 1
                // The chest-like 9xN grids and the 3x3 grid become GENERIC_INVENTORY, and every
                // other window type becomes UNUSED. The title is turned into a Component by the
                // default serializer.
                WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
                    WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3,
                    WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6,
                    WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> {
                        WrappedWindowType.UNUSED
                    }
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null, so list positions still match slot numbers. Each filled
                // slot is named through the items table and also keeps its raw id.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { item ->
                    if(item == null) null else items[item.id].let { (name, altName) ->
                        WrappedItemStack(name, altName, item.amount, item.nbt, item.id)
                    }
                })
            }
            is ServerSetSlotPacket -> {
                // A null item gives a null stack for the slot; otherwise the item is converted the
                // same way as in the window items case.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let { item -> items[item.id].let { (name, altName) ->
                    WrappedItemStack(name, altName, item.amount, item.nbt, item.id)
                } })
            }
            is ServerPlayerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                // isAccepted is passed on unchanged with the window and action ids, so the caller
                // can answer through confirmTransactionPacket.
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            }
            is ServerRespawnPacket -> {
                // Uses the same numbering as the join case: list position minus one, with unknown
                // names appended. A respawn into the overworld gives 0, and one into a new
                // dimension gives the next free number.
                WrappedServerRespawnPacket(dimensions.indexOf(packet.dimension).let {
                    if(it == -1) {
                        val x = dimensions.size
                        dimensions.add(packet.dimension)
                        x
                    } else {
                        it
                    }
                } - 1, packet.dimension.substringAfter(':') == "the_nether")
            }
            is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMultiBlockChangePacket -> {
                // Each record keeps its raw block state id; turning that id into a Block happens
                // later through blockIdMap.
                WrappedServerMultiBlockChangePacket(packet.records.map { record ->
                    WrappedBlockChangeRecord(record.position.x, record.position.y, record.position.z, record.block)
                })
            }
            is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            }
            is ServerChunkDataPacket -> {
                // The column is wrapped, not copied, so block reads go to the column's sections
                // when they are made.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_16_1(packet.column.x, packet.column.z, packet.column))
            }
            is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerMapDataPacket -> {
                // A map packet without data returns null and is dropped.
                packet.data?.let { data -> WrappedMapDataPacket(packet.mapId, data.columns, data.rows, data.x, data.y, data.data) }
            }
            is ServerEntityEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                // Attribute types are passed by enum name and modifier operations by ordinal, so
                // the receiver depends on the library's enum order.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { attribute ->
                    WrappedAttribute(attribute.type.name, attribute.value, attribute.modifiers.map { modifier ->
                        WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                    })
                })
            }
            is ServerExplosionPacket -> {
                // Only the push applied to the player is kept; the explosion position and the
                // affected blocks are not passed on.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                // Motion is packed into a Vec3D in the same x, y, z order.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> {
                // This packet is not one of our packets, let's ignore it
                return null
            }
        }
    }

    /**
     * Reads and writes go through the column's section array, and x and z are the chunk
     * coordinates taken from the packet.
     */
    inner class ChunkWrapper_v1_16_1(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        private val chunks = column.chunks

        /**
         * The section is y / 16 and the row inside it is y % 16; for example, y = 37 reads section
         * 2, row 5. A y outside the sections, or a missing section, gives null. The block state
         * id is then turned into a Block through blockIdMap.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // each chunk section is 16 blocks high
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.let {blockIdMap[it]}
        }

        /**
         * The parent's setBlock runs first, and then the section is updated. When the section is
         * absent, the write to the column is skipped. With y = 37, row 5 of section 2 is set.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.set(x, y % 16, z, id)
        }

    }
}
