/*
 * Adapts the client to one protocol version in both directions. Outgoing actions become this
 * version's client packets and go out through send. Incoming server packets become version-neutral
 * wrapper objects through getPacketWrapper, which returns null for anything it does not handle.
 * Block, collision and item tables are loaded from named resources when the handler is built, and
 * they drive the translation of chunks and item stacks. Three pieces of mutable state persist
 * between calls: a tab-completion request counter, a window action counter reset by every opened
 * window, and a dimension name list that grows as unknown worlds appear.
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
 * All three lookup tables are read in property initialisers, so they are loaded before any packet
 * is translated, and a resource that cannot be read fails construction of the handler rather than
 * a later packet.
 */
class PacketHandler_v1_16_2(client: MinecraftClient, mods: List<Mod>,
                            resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_16_2"
    /**
     * Id for the next tab-completion request. It starts at 1 and is post-incremented per request
     * sent, so the first request carries 1 and the second 2; it is never reset.
     */
    private var tabRequests = 1
    /**
     * Number stamped on the next window click or drop packet. It is read before it is incremented,
     * and an open-window packet resets it to 1, so the first click in a newly opened window
     * carries 1.
     */
    private var actionId = 1

    /**
     * Maps block state ids stored in chunk sections to Block values. Only
     * ChunkWrapper_v1_16_2.getBlock reads it; a state id with no entry gives null there.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16_2"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_16_2"))
    /**
     * Indexed by the raw item id when window contents and single slots are wrapped. The first and
     * second of each entry go straight into WrappedItemStack, with the raw id kept beside them as
     * the last argument.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_16_2"))
    /**
     * A name's position here minus one is the dimension number handed on: the_nether gives -1,
     * overworld 0 and the_end 1. Join and respawn append names they do not find, so the first
     * unlisted world lands at position 3 and is reported as 2, and later packets naming it reuse
     * that number.
     */
    private val dimensions = mutableListOf(
            "minecraft:the_nether", // 0
            "minecraft:overworld", // 1
            "minecraft:the_end") // 2

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Only the ground flag goes into the packet. No position or rotation is sent, and
     * horizontalCollision has no field here.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        this.send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Everything but view distance is fixed: locale en_GB, full chat visibility, the boolean flag
     * set to true, the cape as the only skin part and the left hand as main hand.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        this.send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND))
    }

    /**
     * Two status packets go out back to back, ACCEPTED and then SUCCESSFULLY_LOADED, with no
     * download or hash check between them.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The packet constructor takes onGround first, ahead of the coordinates, unlike this method's
     * parameter order; the same holds for the rotation and combined variants below.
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
     * Only text starting with '/' is sent. Other text sends nothing and uses no request id, so ids
     * stay consecutive across command completions.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    /**
     * Only the plain string is put into the chat packet; the component argument plays no part in
     * what is sent.
     */
    override fun _sendMessage(message: String, component: Component?) {
        this.send(ClientChatPacket(message))
    }

    override fun respawn() {
        this.send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        this.send(ClientPluginMessagePacket(channel, data))
    }

    /**
     * The confirm is sent only when the server supplied a teleport id. The position and rotation
     * are echoed in either case, always with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if(teleportId != null)
            send(ClientTeleportConfirmPacket(teleportId))

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The request always names the main hand; the item argument does not enter the packet.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The drop action is chosen by singleDrop: one item or the whole stack. The position is fixed
     * at 0, 0, 0 with face DOWN.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM
                else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The packet takes windowId before actionId, the reverse of this method's parameters.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The clicked stack is rebuilt from the wrapper's originalId, amount and nbt; nbt that is not
     * a CompoundTag becomes null through the safe cast. For example, right after a window opens,
     * two clicks send action ids 1 and 2 and leave the counter at 3.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))

        // Incremented only after send, so the packet just built carries the value from before the
        // increment.
        actionId++
    }

    /**
     * No item stack is attached to a drop. A single drop sends LEFT_CLICK and a whole-stack drop
     * sends RIGHT_CLICK, with the DROP_ITEM action. The action counter is shared with windowClick,
     * so clicks and drops in one window are numbered in a single sequence.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))

        actionId++
    }

    /**
     * Returns null for packet types not listed, for player list actions other than add, update
     * display name and remove, and for map packets that carry no data. Join and respawn packets
     * may also grow the dimension list as a side effect.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // Unknown world names are appended and take the next position, so one name always
                // maps to the same index for the life of this handler.
                var index = dimensions.indexOf(packet.worldName)
                if(index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // A ByteTag named ultrawarm decides nether-ness, where any non-zero byte means
                // true. If the tag is missing or of another type, the name after the first colon
                // is compared instead, so "minecraft:the_nether" gives true.
                val isNether = (packet.dimension.get("ultrawarm") as? ByteTag)?.value?.let {
                    it != 0.toByte()
                } ?: (packet.worldName.substringAfter(':') == "the_nether")
                // The shift by one turns position 1, overworld, into 0. See the dimensions field
                // for the full mapping.
                WrappedServerJoinGamePacket(packet.entityId, index - 1, isNether)
            }
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ServerPlayerListEntryPacket -> {
                // The action numbers are 0 for add, 1 for update display name and 2 for remove.
                // The else branch's return leaves getPacketWrapper entirely, so other actions
                // yield no wrapper at all.
                val action = when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER -> 2
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }
                WrappedServerPlayerListEntryPacket(
                        action,
                        packet.entries.map {
                            // Profile fields may each be null. The skin URL comes from the
                            // textures property: it is Base64-decoded, read as UTF-8 JSON, and
                            // then followed through textures, SKIN and url. Any exception along
                            // that path gives a null URL, and the entry is kept.
                            Entry(it.profile?.id, it.profile?.name, it.displayName, it.profile?.getProperty("textures")?.value?.let { skinData: String ->
                                try { JSONObject(String(Base64.decode(skinData, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url") } catch (ex:Exception) { null }
                            })
                        }
                )
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are converted by enum name, so WrappedPositionElement needs a
                // constant with each name used here, or valueOf throws IllegalArgumentException.
                WrappedServerPlayerPositionRotationPacket(
                        packet.x, packet.y, packet.z,
                        packet.yaw, packet.pitch,
                        packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                        packet.teleportId)
            }
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // A new window restarts the action counter at 1 before any click can be sent for
                // it.
                actionId = 1
                WrappedServerOpenWindowPacket(
                        packet.windowId,
                        // Name isn't inclusive of all the windows, but we only care for generic inventories
                        when (packet.type) {
                            // The nine-wide one-to-six-row shapes and the three-by-three shape
                            // count as generic inventories; every other window type maps to
                            // UNUSED.
                            WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> {
                                WrappedWindowType.GENERIC_INVENTORY
                            }
                            else -> {
                                WrappedWindowType.UNUSED
                            }
                        },
                        DefaultComponentSerializer
                                .get()
                                .deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map {
                        if (it != null) {
                            // Non-null slots are resolved through the items table by raw id. Null
                            // slots stay null, so list positions still line up with slot numbers.
                            val res = items[it.id]
                            WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                        } else {
                            null
                        }
                    }
            )
            is ServerSetSlotPacket -> {
                val itemStack = packet.item
                // An empty slot arrives as a null item and is passed on as a null wrapper.
                val item: WrappedItemStack? = itemStack?.let {
                    val res = items[it.id]
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                }
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, item)
            }
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            is ServerRespawnPacket -> {
                // Uses the same lookup and append rule as the join packet, so a respawn into a
                // world first seen at join reports the same number.
                var index = dimensions.indexOf(packet.worldName)
                if(index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }
                val isNether = (packet.dimension.get("ultrawarm") as? ByteTag)?.value?.let {
                    it != 0.toByte()
                } ?: (packet.worldName.substringAfter(':') == "the_nether")
                // Only the shifted index and the nether flag are passed on; this packet carries no
                // entity id.
                WrappedServerRespawnPacket(index - 1, isNether)
            }
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block) })
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            is ServerChunkDataPacket -> WrappedChunkDataPacket(
                    packet.column.x,
                    packet.column.z,
                    ChunkWrapper_v1_16_2(packet.column.x,
                            packet.column.z,
                            packet.column)
            )
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerMapDataPacket -> {
                val data = packet.data
                // A map packet without data produces no wrapper at all.
                if(data != null)
                    WrappedMapDataPacket(packet.mapId, data.columns, data.rows, data.x, data.y, data.data)
                else
                    null
            }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {
                        // Attributes are named by their type's enum name. Modifier operations are
                        // passed as ordinals, so their numbers follow the declaration order of the
                        // operation enum.
                        WrappedAttribute(it.type.name, it.value,
                                it.modifiers.map { mod ->
                                    WrappedAttributeModifier(mod.amount, mod.operation.ordinal)
                                })
                    })
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * An inner class, so getBlock can reach the enclosing handler's blockIdMap. It keeps the
     * column's section array, so writes through setBlock change that array in place.
     */
    inner class ChunkWrapper_v1_16_2(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // The section is chosen by y / 16 and the row inside it by y % 16. For example, y = 37
            // reads section 2, row 5. A section index outside the array gives null, and so
            // does a state id with no entry in blockIdMap.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.let { blockIdMap[it] }
        }

        /**
         * The base class update runs first, and then the matching section is written. The section
         * index here comes from y / 16: y = 37 writes section 2, row 5, and a y whose section
         * index falls outside the array skips the section write silently.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.set(x, y % 16, z, id)
        }

    }

}
