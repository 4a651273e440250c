/*
 * Translates between the client's version-neutral packet model and the v1_16_2 protocol library
 * classes. Outgoing actions arrive through the BasePacketHandler overrides, are built into client
 * packets and are handed to send. getPacketWrapper turns each incoming server packet into a
 * wrapped packet, or null when the packet type or action is not handled. Three tables read from
 * resources at construction translate block state ids, item ids and collision shapes, and the
 * chunk wrapper reads blocks through the block table. Mutable state is shared across calls: a
 * tab-complete counter, a window action counter that an open-window packet resets, and a dimension
 * list that join and respawn both extend.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_16_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_16_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_16_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_16_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_16_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_16_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_16_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_16_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_16_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_16_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_16_2.protocol.packet.login.server.EncryptionRequestPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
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
 * Constructor arguments go straight to BasePacketHandler; the resource tables below are read from
 * the same resources once, when the instance is built.
 */
class PacketHandler_v1_16_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = PacketHandler_v1_16_4::class.java.simpleName

    /**
     * Id for the next tab-complete request; it starts at 1 and is post-incremented per sent
     * request, so the first request carries 1, the second 2, and ids are not reused while this
     * handler lives.
     */
    private var tabRequests: Int = 1
    /**
     * Action number for the next window click or drop. windowClick and windowDropItem send the
     * current value, then add one; an open-window packet resets it to 1, so the first click in a
     * newly opened window carries 1 whatever came before.
     */
    private var actionId: Int = 1
    /**
     * Indexed by block state id as stored in chunk sections and read by
     * ChunkWrapper_v1_16_2.getBlock; an id past the end yields null there through getOrNull.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16_2"))

    /**
     * Returns the table read from collisions_v1_16_2, an array of bounding-box arrays, without
     * copying it.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_16_2"))
    /**
     * Indexed by protocol item id; the pair fills the first two arguments of each WrappedItemStack
     * built from window and slot packets, and ids outside the table turn the item into null.
     */
    private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_16_2"))

    /**
     * Position in this list, minus one, is the dimension number given to the client. The list is
     * shared by join and respawn and only grows, so an unknown world keeps its number for the life
     * of the handler: after the three seeded names, the first new name gets 2 and the next gets 3.
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    /**
     * Only onGround is sent; horizontalCollision plays no part in the packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Language en_GB, full chat visibility, cape as the only skin part and left-hand
        // preference are fixed here; only the view distance comes from the caller.
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND))
    }

    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // Reports ACCEPTED and then SUCCESSFULLY_LOADED at once, in that order, without using
        // packet or hash; swapping the two would report a load before acceptance.
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // The library constructor takes onGround first, so argument order differs from this
        // method's signature; horizontalCollision is not sent here nor in the two rotation
        // variants below.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only slash commands are sent for completion; any other text returns without a request
        // and without consuming a tabRequests id.
        if (message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        // The component argument is ignored; only the plain message string goes into the chat
        // packet.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN));
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        // A null id skips the confirmation, but the position and rotation echo below is sent in
        // both cases, always with onGround and horizontalCollision false.
        if(teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand; the item argument does not affect the packet.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // DROP_ITEM for a single item, DROP_ITEM_STACK otherwise. Position is the origin and the
        // face is DOWN in both cases; the x, y and z arguments are not used.
        send(ClientPlayerActionPacket(
            if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0), BlockFace.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The library takes windowId before actionId, the reverse of this method's parameters;
        // actionId here is the caller's argument, which shadows the field and leaves the counter
        // untouched.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Sends the current actionId and rebuilds a library ItemStack from the wrapped one; nbt
        // that is not a CompoundTag becomes null through the safe cast.
        send(ClientWindowActionPacket(
            windowId, actionId, slot,
            ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
            WindowAction.CLICK_ITEM,
            if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        // Incremented only after send, so the packet carries the number before the increment.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // A drop carries a null item and WindowAction.DROP_ITEM; singleDrop maps to LEFT_CLICK and
        // otherwise RIGHT_CLICK, and the counter advances as in windowClick.
        send(ClientWindowActionPacket(
            windowId, actionId, slot, null, WindowAction.DROP_ITEM,
            if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        ))
        actionId++
    }

    /**
     * The first matching is-branch builds the wrapper and any unmatched type falls to null; some
     * branches also give null, so null means the packet is not translated.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerJoinGamePacket -> {
                // unknown worlds get appended; ids are shifted so the nether is -1
                val dimension = dimensions.indexOf(packet.worldName).let { if (it == -1) dimensions.size.also { dimensions.add(packet.worldName) } else it } - 1
                // For example, minecraft:overworld sits at index 1 and gives 0,
                // minecraft:the_nether gives -1. The flag comes from the ultrawarm byte of the
                // dimension compound, nonzero meaning true; only when that tag is absent or not a
                // ByteTag does the name decide, true for any namespace whose path is the_nether.
                WrappedServerJoinGamePacket(packet.entityId, dimension, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 }
                    ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }

            is ServerChatPacket -> {
                // type.name passes the enum constant's name as a string.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }

            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }

            is ServerPlayerListEntryPacket -> {
                // Add maps to 0, display-name update to 1 and removal to 2; any other action
                // returns null from the whole method, because return inside this when leaves
                // getPacketWrapper, not just the branch.
                val action = when(packet.action) {
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }

                val entries = packet.entries.map {
                    var url: String? = null

                    // The property is looked up twice, first as the null guard, then again behind
                    // the !! that the guard makes hold.
                    if (it.profile?.getProperty("textures")?.value != null) {
                        url = it.profile?.getProperty("textures")!!.value.let { textureBase64 ->
                            try {
                                // The textures value is Base64 of a JSON document whose skin URL
                                // sits at textures.SKIN.url. Bad Base64, invalid JSON or any
                                // missing key is caught and leaves url null, so one bad profile
                                // does not drop its entry.
                                JSONObject(String(Base64.decode(textureBase64, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                            } catch (ex: Exception) {
                                null
                            }
                        }
                    }

                    // A null profile yields an entry with null id and name while the display name
                    // is kept.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                }
                WrappedServerPlayerListEntryPacket(action, entries)
            }

            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are converted by enum constant name, so each library constant
                // needs a same-named WrappedPositionElement; valueOf throws
                // IllegalArgumentException otherwise.
                val realFlags = packet.relative.map { WrappedPositionElement.valueOf(it.name) }
                WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, realFlags, packet.teleportId)
            }

            is EncryptionRequestPacket -> {
                // No fields of the request are copied; the wrapper only signals that one arrived.
                WrappedEncryptionRequestPacket()
            }

            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }

            is ServerOpenWindowPacket -> {
                // Reset before the window is wrapped, so clicks in the new window number from 1.
                actionId = 1
                WrappedServerOpenWindowPacket(packet.windowId,
                    when (packet.type) {
                        // The six 9xN sizes and the 3x3 grid share GENERIC_INVENTORY; every other
                        // window type becomes UNUSED.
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

            is ServerWindowItemsPacket -> {
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    // Empty slots stay null in place, so list positions still match slot indexes.
                    if(it == null) return@map null

                    // An id with no entry in items also becomes null at its position instead of
                    // failing.
                    val res = items.getOrNull(it.id) ?: return@map null
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                })
            }

            is ServerSetSlotPacket -> {
                // Same lookup as window items; a null item or an unknown id both give a null stack
                // for that slot.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items.getOrNull(it.id) ?: return@let null
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                })
            }

            is ServerPlayerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }

            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }

            is ServerConfirmTransactionPacket -> {
                // Server numbers pass through unchanged; the local actionId counter is not touched
                // here.
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            }

            is ServerRespawnPacket -> {
                // Same mapping and list as the join branch, so a world first seen on respawn gets
                // its number here and keeps it for any later join or respawn.
                val dimension = dimensions.indexOf(packet.worldName).let { if (it == -1) dimensions.size.also { dimensions.add(packet.worldName) } else it } - 1
                WrappedServerRespawnPacket(dimension, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 }
                    ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }

            is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }

            is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }

            is ServerMultiBlockChangePacket -> {
                // Each record's position is flattened into x, y and z, with the block state id
                // kept as sent.
                WrappedServerMultiBlockChangePacket(packet.records.map {
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                })
            }

            is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            }

            is ServerChunkDataPacket -> {
                // The column coordinates go both to the packet wrapper and to the chunk wrapper
                // that serves later block lookups.
                WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_16_2(packet.column.x, packet.column.z, packet.column))
            }

            is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }

            is ServerMapDataPacket -> {
                // A map packet with no data yields null, so it is not forwarded.
                packet.data?.let {
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }

            is ServerEntityEffectPacket -> {
                // Effects travel as enum constant names, not numeric ids.
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }

            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }

            is ServerEntityPropertiesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                    // The modifier operation is passed as its enum ordinal, so receivers depend on
                    // the library's constant order; the inner it shadows the attribute's it.
                    WrappedAttribute(it.type.name, it.value, it.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
                })
            }

            is ServerExplosionPacket -> {
                // Only the knockback push is kept; the packet's other explosion fields are not
                // copied.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }

            is ServerEntityVelocityPacket -> {
                // Motion components are packed into a Vec3D as given.
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }

            else -> {
                null
            }
        }
    }

    /**
     * Declared inner so getBlock can read the handler's blockIdMap; each instance holds the
     * section array of the column at x, z.
     */
    inner class ChunkWrapper_v1_16_2(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        private val chunks = column.chunks

        /**
         * A world y selects section y / 16 and local row y % 16. For example, y = 37 reads section
         * 2, row 5. A missing section, an index out of range, or a state id outside blockIdMap
         * all give null.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val chunk = chunks.getOrNull(Math.floorDiv(y, 16)) ?: return null
            val id = chunk.get(x, y.rem(16), z)
            return blockIdMap.getOrNull(id)
        }

        /**
         * Calls super first, then writes the id into the section at y / 16 when it exists; with no
         * such section the column itself is left unchanged.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y.div(16))?.set(x, y.rem(16), z, id)
        }
    }
}
