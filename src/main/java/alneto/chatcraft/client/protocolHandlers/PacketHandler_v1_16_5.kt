/*
 * Translates between the client's version-neutral packet wrappers and the protocol classes
 * imported here. Outgoing actions are overrides of BasePacketHandler that build a protocol packet
 * and pass it to send. Incoming traffic goes through getPacketWrapper, which turns each recognised
 * server packet into a wrapper and returns null for anything else. The instance shares mutable
 * state across both directions: a tab-request counter, a window action counter that an open-window
 * packet resets, a list of dimension names that grows as new worlds appear, and block, collision
 * and item tables. Chunk lookups go through the inner ChunkWrapper_v1_16_2, which reads the
 * handler's block table.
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
import com.github.steveice10.opennbt.common.tag.builtin.Tag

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
 * All state below lives on the instance, so tab-request ids, window action numbers and dimension
 * numbers carry over between every packet this handler sends or wraps.
 */
class PacketHandler_v1_16_5 (
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_16_5"

    /**
     * Id for the next tab-complete request. It starts at 1 and rises by one for each request sent,
     * so the first request carries 1 and the second 2.
     */
    private var tabRequests = 1
    /**
     * Action number for the next window click or drop. Each send uses the current value and then
     * adds one. Wrapping a ServerOpenWindowPacket sets it back to 1, so numbering restarts for
     * every opened window.
     */
    private var actionId = 1

    /**
     * Lookup tables are read once, when the handler is built. blockIdMap turns a chunk's block
     * state id into a Block for the chunk wrapper. collisions is returned unchanged by
     * getCollisions. items is indexed by protocol item id when slot contents are wrapped.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16_2"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_16_2"))
    private val items = ProtocolUtils.readItems(resources.open("items_v1_16_2"))

    /**
     * Dimension names in a fixed starting order. The wrapped dimension number is the index minus
     * one, so the_nether gives -1, overworld 0 and the_end 1. Unlisted names are appended: the
     * first unknown world gets index 3 and number 2, and that name keeps number 2 afterwards.
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Only the view distance comes from the caller. Locale, full chat visibility, chat colours on,
     * a cape-only skin mask and left-hand preference are all fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED straight away, in that order, without fetching
     * anything.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The protocol constructors take onGround first, so the argument order differs from this
     * method's signature. The same holds for the two senders below.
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
     * Only messages starting with '/' are sent. Anything else produces no request and leaves the
     * counter unchanged. The post-increment sends the current id and then advances it.
     */
    override fun sendTabCompletePacket(message: String) {
        if(message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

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
     * The teleport confirmation goes out only when an id was given, and always before the
     * position-and-rotation echo. The echo is sent in both cases, with onGround set to false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Always uses the main hand, whatever stack is passed.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * Sends DROP_ITEM for a single item and DROP_ITEM_STACK otherwise, with position 0,0,0 and
     * face DOWN.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(if (singleDrop) {
            PlayerAction.DROP_ITEM
        } else {
            PlayerAction.DROP_ITEM_STACK
        }, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The parameter actionId shadows the class field, so confirming a transaction echoes the
     * server's number and leaves the click counter alone. The protocol packet takes the window id
     * first.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The clicked stack is rebuilt from the wrapper's originalId, count and NBT, and NBT that is
     * not a CompoundTag becomes null. A left click maps to LEFT_CLICK and anything else to
     * RIGHT_CLICK.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if (leftClick) {
            ClickItemParam.LEFT_CLICK
        } else {
            ClickItemParam.RIGHT_CLICK
        }))

        // The counter advances only after the send, so the packet above carries the old number.
        // For example, the first click after a window opens uses 1 and leaves 2 for the next click
        // or drop.
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // A drop sends no item. singleDrop picks LEFT_CLICK and a whole-stack drop picks
        // RIGHT_CLICK. Drops share the action counter with clicks.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if (singleDrop) {
            ClickItemParam.LEFT_CLICK
        } else {
            ClickItemParam.RIGHT_CLICK
        }))

        actionId++
    }

    /**
     * Converts one incoming protocol packet into its wrapper. Unlisted packet types, player-list
     * actions outside the three handled, and map packets without data all give null. Some branches
     * also change handler state: join and respawn can grow the dimension list, and an open-window
     * packet resets actionId.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerJoinGamePacket -> {
                // Looks up the world name, appending it when unseen, so repeated joins to the same
                // world always get the same number.
                var dimension = dimensions.indexOf(packet.worldName)
                if(dimension == -1) {
                    dimension = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // The heat flag comes from an ultrawarm ByteTag in the dimension NBT, where
                // non-zero means true. When that tag is absent or not a ByteTag, it falls back to
                // whether the name after the colon is the_nether, so "minecraft:the_nether" gives
                // true.
                WrappedServerJoinGamePacket(packet.entityId, dimension - 1, (packet.dimension.get<Tag>("ultrawarm") as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ServerChatPacket -> {
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ServerPlayerListEntryPacket -> {
                // Wire actions map to 0 for add, 1 for a display-name update and 2 for remove. Any
                // other action returns null from getPacketWrapper itself, not just from this
                // block.
                val action = when(packet.action) {
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }
                val entries = packet.entries.map {
                    val profile = it.profile
                    // The skin URL comes from the profile's "textures" property: Base64-decoded as
                    // UTF-8, parsed as JSON, then read at textures.SKIN.url. A missing profile or
                    // property gives null without trying. Any decode or JSON exception is caught
                    // and also gives null, so one bad entry does not drop the packet.
                    val textures = profile?.getProperty("textures")?.value?.let {
                        try{
                            JSONObject(String(Base64.decode(it, 0), Charsets.UTF_8)).getJSONObject("textures").
                            getJSONObject("SKIN").
                            getString("url")
                        }catch (ex: Exception){
                            null
                        }
                    }
                    // Id and name are null when the entry has no profile.
                    Entry(profile?.id, profile?.name, it.displayName, textures)
                }

                WrappedServerPlayerListEntryPacket(action, entries)
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative flags are converted by enum name, so every name the protocol uses must
                // exist in WrappedPositionElement, because valueOf throws otherwise.
                WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z,
                    packet.yaw, packet.pitch, packet.relative.map { positionElement -> WrappedPositionElement.valueOf(positionElement.name) },
                    packet.teleportId)
            }
            is EncryptionRequestPacket -> {
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // Opening a window restarts click numbering at 1 before the wrapper is built.
                actionId = 1 //reset action id
                // The 9-wide grids of one to six rows and the 3x3 grid become GENERIC_INVENTORY.
                // Every other window type becomes UNUSED.
                val type = when(packet.type) {
                    WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3,
                    WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }
                // The title is deserialised into an adventure Component rather than passed on as
                // text.
                val component = DefaultComponentSerializer.get().deserialize(packet.name)
                WrappedServerOpenWindowPacket(packet.windowId, type, component)
            }
            is ServerWindowItemsPacket -> {
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    it?.let {
                        // The item table entry at the stack's protocol id is destructured into its
                        // first two components. These lead the wrapper, followed by the stack's
                        // own count, NBT and protocol id. Empty slots stay null, so list positions
                        // still match slot numbers.
                        items[it.id].let { (originalId, amount) -> WrappedItemStack(originalId, amount, it.amount, it.nbt, it.id) }
                    }
                })
            }
            is ServerSetSlotPacket -> {
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    // Uses the same conversion as window items, for one slot. A null item stays
                    // null.
                    items[it.id].let { (originalId, amount) -> WrappedItemStack(originalId, amount, it.amount, it.nbt, it.id) }
                })
            }
            is ServerPlayerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            }
            is ServerRespawnPacket -> {
                // Uses the same lookup-or-append as the join branch, so a world first seen on
                // respawn gets the next free number.
                var dimension = dimensions.indexOf(packet.worldName)
                if(dimension == -1) {
                    dimension = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // Follows the same heat rule as join: the ultrawarm tag decides when present,
                // otherwise the name after the colon is compared with the_nether.
                WrappedServerRespawnPacket(dimension - 1, (packet.dimension.get<Tag>("ultrawarm") as? ByteTag)?.value?.let {
                    it.toInt() != 0
                } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMultiBlockChangePacket -> {
                WrappedServerMultiBlockChangePacket(
                        packet.records.map {
                            // Positions and block ids pass through unchanged. Ids are not
                            // translated through blockIdMap here.
                            WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                        }
                )
            }
            is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(
                        WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block)
                )
            }
            is ServerChunkDataPacket -> {
                val column = packet.column
                // Wraps the column so later block lookups use this handler's block table.
                WrappedChunkDataPacket(column.x, column.z, ChunkWrapper_v1_16_2(column.x, column.z, column))
            }
            is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerMapDataPacket -> {
                // A map packet without data yields null rather than an empty wrapper.
                packet.data?.let {
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }
            is ServerEntityEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                    // Attribute types pass by enum name, and each modifier's operation is passed
                    // as its enum ordinal.
                    WrappedAttribute(it.type.name, it.value, it.modifiers.map { modifier ->
                        WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal)
                    })
                })
            }
            is ServerExplosionPacket -> {
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            else -> null
        }
    }

    /**
     * Exposes one column's sections through ChunkWrapper. It is an inner class so it can reach the
     * outer handler's blockIdMap. x and z are the column coordinates from the packet.
     */
    inner class ChunkWrapper_v1_16_2(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Holds the column's section array. Entries can be null, which getBlock and setBlock both
         * tolerate.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Sections are 16 blocks tall. For example, y = 37 reads section 2 at local y 5. A
            // section index outside the array, or a null section, gives null instead of throwing.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.let {
                // Reads the raw state id at the local height, then translates it through
                // blockIdMap. An id with no mapping gives whatever the map returns for a missing
                // key.
                val blockId = it.get(x, y % 16, z)
                blockIdMap[blockId]
            }
        }

        /**
         * Base bookkeeping runs first, then the section is written when it exists. For example, y
         * = 50 writes section 3 at local y 2. A missing or out-of-range section leaves only the
         * base update. The stored id is a raw state id, matching what getBlock reads back.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)

            chunks.getOrNull(y / 16)?.let {
                it.set(x, y % 16, z, id)
            }
        }
    }
}
