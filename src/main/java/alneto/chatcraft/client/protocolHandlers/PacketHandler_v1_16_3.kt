/*
 * Translates between the client's version-neutral handler API and the 1.16.2-series protocol
 * library. The outgoing methods each build one or two library client packets and hand them to
 * send. getPacketWrapper goes the other way: it maps each recognised server packet to a wrapper
 * object, and anything else to null. Three counters and lists persist across calls: a tab-complete
 * request counter, a window action counter that is reset whenever a window opens, and a growing
 * list of dimension names that join and respawn packets share. Block, collision and item tables
 * are loaded once at construction; item wrapping and the inner chunk wrapper's block lookups read
 * them.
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
 * The constructor arguments go straight to BasePacketHandler, and resources is also read below to
 * load the three version-specific tables.
 */
class PacketHandler_v1_16_3(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
     private val LOG_TAG = "PacketHandler_v1_16_3"

    /**
     * Counter for tab-complete request ids, starting at 1 and advanced after each request that is
     * actually sent.
     */
    private var tabRequests = 1
    /**
     * Counter for window action ids, shared by windowClick and windowDropItem. Each of them uses
     * the current value and then increments it, and getPacketWrapper sets it back to 1 when a
     * window opens.
     */
    private var actionId = 1

    /**
     * Maps raw block state ids to Block objects, and ChunkWrapper_v1_16_2.getBlock looks its
     * results up here. These tables are loaded eagerly, so construction fails if a resource cannot
     * be opened or parsed.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16_2"))
    /**
     * Collision shapes loaded once and handed out by getCollisions as the same array each time.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_16_2"))
    /**
     * Indexed by the protocol item id from window-items and set-slot packets, and each entry
     * yields the pair whose first and second parts seed WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_16_2"))
    /**
     * Position in this list becomes the wrapped dimension number after subtracting one, so the
     * seeded order fixes the values: the_nether gives -1, overworld 0, the_end 1. Names not yet
     * listed are appended, which keeps their number stable for the rest of the session.
     */
    private val dimensions = mutableListOf(
        "minecraft:the_nether",
        "minecraft:overworld",
        "minecraft:the_end"
    )
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Only the onGround flag goes into the movement packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        val packet = ClientPlayerMovementPacket(onGround)
        send(packet)
    }

    /**
     * Only the view distance varies. Locale, full chat visibility, chat colours on, the cape as
     * the only skin part, and left-hand preference are fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), HandPreference.LEFT_HAND))
    }

    /**
     * Reports ACCEPTED before SUCCESSFULLY_LOADED, in that order, as two separate packets.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library constructor takes onGround first and then the coordinates, which is the reverse
     * of this method's parameter order.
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
     * Only text starting with '/' is sent. For any other text nothing is sent and tabRequests is
     * not advanced. The first request uses id 1, the next 2, and so on.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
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
     * The confirm packet goes out only when a teleport id is given. A position-rotation packet
     * with onGround false follows in every case, so the server gets the new position even without
     * an id.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Always uses the main hand, whatever the given item is.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * singleDrop selects DROP_ITEM rather than DROP_ITEM_STACK. The packet always carries position
     * (0, 0, 0) and the DOWN face, not the given coordinates.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ClientPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The actionId parameter shadows the field, so confirming a transaction leaves the window
     * action counter unchanged.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * The clicked stack is rebuilt from the wrapper's originalId, amount and nbt. nbt goes through
     * only if it is a CompoundTag and becomes null otherwise. After the send the counter moves on,
     * so right after a window opens the clicks carry ids 1, 2, 3.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Sends no item. singleDrop maps to LEFT_CLICK and a full-stack drop to RIGHT_CLICK, and the
     * action id is consumed just as a click consumes it.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Returns null for packet types not listed here. The same happens for player-list actions
     * other than the three mapped ones and for map packets without data, so callers must treat
     * null as "ignore".
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // Example: "minecraft:overworld" is found at index 0 and wrapped as dimension -1.
                // An unseen name arriving when the list holds three entries is added at index 3
                // and wrapped as 2.
                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // Without an "ultrawarm" flag, the nether is recognised by its name
                WrappedServerJoinGamePacket(packet.entityId, index - 1, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ServerPlayerListEntryPacket -> {
                // Add, display-name update and remove become 0, 1 and 2. Any other action makes
                // the whole function return null rather than a wrapper.
                val action = when (packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }

                // Each entry carries the profile id and name, the display name, and a skin URL.
                // All of them stay null when the profile is missing.
                WrappedServerPlayerListEntryPacket(action, packet.entries.map {
                    Entry(it.profile?.id, it.profile?.name, it.displayName, it.profile?.getProperty("textures")?.value?.let { encoded ->
                        try {
                            // The "textures" property value is Base64-decoded to UTF-8 JSON, and
                            // the URL is read from textures.SKIN.url.
                            JSONObject(String(Base64.decode(encoded, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        } catch (ex: Exception) {
                            // Any failure in decoding, parsing or a missing key yields a null URL
                            // for this entry only, and the other entries are still wrapped.
                            null
                        }
                    })
                })
            }
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relative.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // Reset so that the first click or drop in the new window carries action id 1.
                actionId = 1
                // All the generic chest-style sizes from 9x1 to 9x6, plus 3x3, count as a generic
                // inventory, and every other window type is marked UNUSED. The title is turned
                // from its serialized form into a component.
                WrappedServerOpenWindowPacket(packet.windowId, when (packet.type) {
                    WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> {
                // Empty slots stay null in the list, so slot positions keep their index.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    it?.let {
                        // The raw protocol id is also passed into the stack so it can be sent back
                        // unchanged when the slot is clicked.
                        val res = items[it.id]
                        WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                    }
                })
            }
            is ServerSetSlotPacket -> {
                // A null item in the packet becomes a null stack, which marks the slot as empty.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                })
            }
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            is ServerRespawnPacket -> {
                // Uses the same dimensions list as the join packet, so a world keeps one number
                // across joins and respawns.
                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }
                // Same nether rule as the join packet: a ByteTag "ultrawarm" decides when present,
                // and otherwise the name after the colon is checked.
                WrappedServerRespawnPacket(index - 1, (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block) })
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            is ServerChunkDataPacket -> WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_16_2(packet.column.x, packet.column.z, packet.column))
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerMapDataPacket -> packet.data?.let { WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data) }
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { WrappedAttribute(it.type.name, it.value, it.modifiers.map { modifier -> WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal) }) })
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * An inner class so that block lookups can reach the handler's blockIdMap. The column's
     * sections are each 16 blocks tall and are addressed by chunk-local x and z.
     */
    inner class ChunkWrapper_v1_16_2(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * Keeps the column's own section list, so setBlock changes the same sections that getBlock
         * reads.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // The section is floorDiv(y, 16) and the local height is y % 16, so y = 37 reads
            // section 2 at height 5. A negative y gives a negative index, and getOrNull returns
            // null for it. A missing or null section gives null as well, and so does a state id
            // absent from blockIdMap.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.let {
                blockIdMap[it]
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first, and then the raw id is written into the section y /
            // 16 at local height y % 16.
            super.setBlock(x, y, z, id)
            // If that section is absent or null, nothing is written to the column and no section
            // is created.
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, id)
        }
    }
}
