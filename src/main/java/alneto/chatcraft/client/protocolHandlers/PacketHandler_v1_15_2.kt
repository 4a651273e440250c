/*
 * Adapts the client's version-independent handler to the 1.15 protocol in two directions. The send
 * methods build library client packets from plain arguments. getPacketWrapper turns incoming
 * server packets into the client's wrapped types, and returns null for anything it does not map.
 * Block, collision and item tables are read from raw resources once, when the handler is built.
 * getPacketWrapper uses the item table, and the chunk wrapper uses the block table. Two counters
 * carry state between calls: one numbers tab-complete requests, and one numbers window actions,
 * which restarts whenever the server opens a window.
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

class PacketHandler_v1_15_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_15_2"

    /**
     * Used as the transaction id of each tab-complete request and post-incremented, so the first
     * request carries 1 and the next carries 2; it is never reset.
     */
    private var tabRequests = 1
    /**
     * Shared by windowClick and windowDropItem, each of which sends the current value and then
     * increments it; opening a window sets it back to 1.
     */
    private var actionId = 1

    /**
     * Hands out the shape table loaded from the collisions resource below.
     */
    override fun getCollisions() = collisions

    /**
     * The block table is keyed by block state id, and ChunkWrapper_v1_15_2.getBlock looks up every
     * stored state in it.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_15_2"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_15_2"))
    /**
     * Indexed by protocol item id; each entry is a pair whose two parts become the first two
     * fields of a WrappedItemStack.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_15_2"))

    /**
     * Only the on-ground flag goes into the packet; the horizontal collision flag is not sent.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Locale, full chat visibility, chat colours on, cape as the only shown skin part and main
        // hand are all fixed; only the view distance varies per call.
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, listOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Reports acceptance first and successful loading second, in that order. The expression's
     * value is the result of the first send, because also only adds the second send as a side
     * effect.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String, ) = send(
        ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED)
    ).also {
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // The library constructor takes the on-ground flag first, ahead of the coordinates.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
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
        // Text that does not start with a slash sends nothing and uses no request id.
        if (message.startsWith('/')) {
            send(ClientTabCompletePacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Only the plain string goes to the server, since the 1.15 chat packet has no field for
        // the component.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // The teleport is confirmed only when the server supplied an id. The confirm goes out
        // before the echoed position, and the position is always sent with on-ground false.
        if (teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand; the item argument does not change the packet.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // The coordinates are unused: drops always send the origin position facing down
        send(ClientPlayerActionPacket(if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The library constructor wants the window id before the action id, which is the reverse
        // of this method's parameter order. The parameter actionId here is not the counter field,
        // and the field is left unchanged.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Rebuilds a library ItemStack from the wrapper's originalId, which is the protocol id
        // that getPacketWrapper stored. NBT that is not a CompoundTag becomes null. For example,
        // the first click after a window opens carries action id 1, and the second carries 2.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }


    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // Uses the drop-item window action with no item. A single drop is encoded as LEFT_CLICK
        // and a whole-stack drop as RIGHT_CLICK.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * Each supported server packet type maps to one wrapper built from its fields. Unknown packet
     * types, unmapped player-list actions and map packets without data all yield null.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerJoinGamePacket -> {
                WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            }
            is ServerChatPacket -> {
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ServerPlayerListEntryPacket -> {
                // Add becomes 0, display-name update becomes 1 and remove becomes 2. Any other
                // action returns null from the whole method rather than only from this when, so
                // such a packet is dropped entirely.
                val listAction = when (packet.action) {
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }

                WrappedServerPlayerListEntryPacket(listAction, packet.entries.map {
                    // Only a profile's textures property is read; a missing profile or property
                    // leaves the texture null.
                    val textureBase64 = it.profile?.getProperty("textures")?.value
                    val texture = if (textureBase64 != null) {
                        // The property value is Base64-encoded JSON, and the skin URL sits under
                        // textures.SKIN.url. Any failure in decoding, parsing or a missing key is
                        // caught and yields null, so one bad entry never fails the whole packet.
                        try {
                            val textureJson = String(Base64.decode(textureBase64, 0), Charsets.UTF_8)

                            JSONObject(textureJson).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        }
                        catch (ex: Exception) { null }
                    } else null

                    // With no profile, the id and name are null too, and only the display name and
                    // texture can carry data.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, texture)
                })
            }
            is ServerPlayerPositionRotationPacket -> {
                // Relative-position flags are matched by enum name, so each library flag name must
                // also exist in WrappedPositionElement or valueOf throws.
                WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relative.map {
                    WrappedPositionElement.valueOf(it.name)
                }, packet.teleportId)
            }
            is EncryptionRequestPacket -> {
                // No fields of the request are copied; the wrapper only signals that encryption
                // was asked for.
                WrappedEncryptionRequestPacket()
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ServerOpenWindowPacket -> {
                // Restarting the action counter here means the first click or drop in the new
                // window is sent with id 1.
                actionId = 1
                WrappedServerOpenWindowPacket(packet.windowId, when (packet.type) {
                        // The nine-wide generic containers and the 3x3 container are reported as a
                        // generic inventory, and every other window type becomes UNUSED. The title
                        // is deserialized from its serialized form into a Component.
                        WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4, WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> {
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    // Empty slots stay null, so each list index still matches its slot number.
                    if(it != null) {
                        val res = items[it.id]
                        // The last argument keeps the protocol id, which windowClick later needs
                        // to rebuild the library stack.
                        WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                    } else null
                })
            }
            is ServerSetSlotPacket -> {
                // An empty slot gives a null item instead of a wrapper.
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
                })
            }
            is ServerPlayerChangeHeldItemPacket ->{
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerConfirmTransactionPacket -> {
                WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.isAccepted)
            }
            is ServerRespawnPacket -> {
                WrappedServerRespawnPacket(packet.dimension)
            }
            is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            }
            is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerMultiBlockChangePacket -> {
                WrappedServerMultiBlockChangePacket(packet.records.map {
                    // Each record is flattened into its block coordinates plus the block state id.
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id)
                })
            }
            is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id))
            }
            is ServerChunkDataPacket -> {
                val x = packet.column.x
                val z = packet.column.z
                // The wrapper keeps the library column itself, so edits made through setBlock
                // change that same column.
                WrappedChunkDataPacket(x, z, ChunkWrapper_v1_15_2(x, z, packet.column))
            }
            is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ServerMapDataPacket -> {
                // A map packet that has no data section produces null.
                packet.data?.let {
                    WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
                }
            }
            is ServerEntityEffectPacket -> {
                // The effect is passed on by its enum name.
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerEntityPropertiesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                    // The attribute type is passed by name, and each modifier's operation by its
                    // ordinal.
                    WrappedAttribute(it.type.name, it.value, it.modifiers.map { mod ->
                        WrappedAttributeModifier(mod.amount, mod.operation.ordinal)
                    })
                })
            }
            is ServerExplosionPacket -> {
                // Only the explosion's push on the player is kept.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityVelocityPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }

            else -> {
                null
            }
        }
    }

    /**
     * Declared inner so that it can read the outer handler's block table.
     */
    inner class ChunkWrapper_v1_15_2(override val x: Int, override val z: Int, column: Column): ChunkWrapper() {
        /**
         * Holds the column's sections, each 16 blocks high, from the bottom up.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y selects a 16-block-high section, then the row inside it. For example, y = 37 gives
            // section 2, row 5. A missing section or an index out of range gives null instead of
            // throwing.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.let { blockIdMap[it.id] }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The parent's setBlock runs before the section itself is written.
            super.setBlock(x, y, z, id)

            // For example, y = 37 writes row 5 of section 2 as a new BlockState. If that section
            // is missing, nothing is stored.
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, BlockState(id))
        }
    }
}
