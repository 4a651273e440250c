/*
 * Adapts the client's version-neutral packet handler to the 1.9.4 protocol. Outgoing actions
 * become this version's client packets and go through send. Incoming server packets are turned by
 * getPacketWrapper into the shared wrapped types, or into null when no case matches. Block
 * definitions and collision shapes are read from resources once, at construction, and the inner
 * chunk wrapper uses them to resolve stored block states. It looks each state up by a combined
 * key: the block id shifted left four bits plus four bits of metadata. One actionId counter is
 * shared by the window-click methods and reset to 1 whenever the server opens a window, so click
 * numbering restarts for each window.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_9_4.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_9_4.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_9_4.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_9_4.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_9_4.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_9_4.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_9_4.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_9_4.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_9_4.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_9_4.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_9_4.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_9_4.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_9_4.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_9_4.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_9_4.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_9_4.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.compat.SparseArray
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Both lookup tables are filled in the property initializers, so they are ready before any packet
 * is wrapped or any chunk is queried.
 */
class PacketHandler_v1_9_4(client: MinecraftClient, mods: List<Mod>, resources: RawResources): BasePacketHandler(client, mods, resources) {
    /**
     * Keyed the way getBlock and the block-change cases build keys, as (id shl 4) + metadata; for
     * example, id 1 with data 2 is key 18.
     */
    private val blockIdMap: SparseArray<Block> = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_9"))
    /**
     * getCollisions returns this same array instance, so callers share it rather than getting a
     * copy.
     */
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_9"))

    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * Only viewDistance varies. The locale "en_GB", full chat visibility, the true flag, the cape
     * as the only skin part and the main hand are fixed for every call.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
    }

    /**
     * Two status packets are sent in this order, ACCEPTED then SUCCESSFULLY_LOADED, and both carry
     * the hash argument.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The library packet takes onGround as its first argument, ahead of the coordinates, which is
     * the reverse of this method's parameter order.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * As with position, onGround goes first, followed by yaw and pitch.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Also used by sendClientTeleportConfirmPacket to echo a teleport back to the server.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain string reaches the packet; this version's chat packet carries text alone.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * The confirm is sent first, and only when the server supplied an id. The full position and
     * rotation echo follows every time, with onGround and horizontalCollision passed as false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if(teleportId != null)
            send(ClientTeleportConfirmPacket(teleportId))
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        //Set as main hand
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * singleDrop picks DROP_ITEM, for one item, over DROP_ITEM_STACK. The position is fixed at
     * 0,0,0 with face DOWN whatever x, y and z are.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        //For dropping items from hand
        send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0,0,0), BlockFace.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    /**
     * The parameter order differs from the packet's: the packet takes windowId first and then
     * actionId, so the two are swapped here on purpose.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Shared by windowClick and windowDropItem, which each send the current value and then
     * increment it. getPacketWrapper resets it to 1 on a window open. Example: open a window,
     * click, then drop; the sent ids are 1 and 2, and the next action uses 3.
     */
    private var actionId = 1
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Rebuilds a library ItemStack from the wrapper. Note the argument order (id, amount,
        // data, nbt) against WrappedItemStack's (id, data, amount, nbt). Null data becomes 0, and
        // nbt is passed only when it is a CompoundTag; the safe cast turns anything else into
        // null.
        send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.data ?: 0, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // No item is attached. The click parameter is reused to choose the drop mode: LEFT_CLICK
        // when singleDrop is true, RIGHT_CLICK for a whole stack.
        send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
        actionId++
    }

    /**
     * A movement packet with no position or rotation, carrying only the onGround flag.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Returns null for any packet type not listed below. It also returns null for a player-list
     * action outside the three mapped ones and for a map packet without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when(packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
            is ServerPlayerListEntryPacket -> {
                // 0 = add player, 1 = update display name, 2 = remove player
                val action = when(packet.action) {
                    // The else branch uses return, so it leaves getPacketWrapper entirely: any
                    // other list action yields null and builds no entries.
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> return null
                }

                // Each entry keeps its position in the list. A skin url is pulled from the
                // profile's base64 "textures" property when one is present.
                val entries = packet.entries.map {
                    var url: String? = null
                    // A null profile or a missing property leaves b64 null, so no decoding is
                    // tried and url stays null.
                    val b64 = it.profile?.getProperty("textures")?.value
                    if(b64 != null) {
                        try {
                            // Decodes the base64 value (flags 0), reads the bytes as UTF-8 JSON
                            // and follows textures, then SKIN, then url. A bad base64 string,
                            // malformed JSON or a missing key throws and is caught below.
                            url = JSONObject(String(Base64.decode(b64, 0), Charsets.UTF_8)).getJSONObject("textures")
                                .getJSONObject("SKIN").getString("url")
                        } catch(ex: Exception) {
                            // A failed parse drops only the url; the entry is still built with its
                            // id, name and display name.
                            url = null
                        }
                    }
                    // Id and name are null when the profile is null, but an entry is still
                    // produced for that row.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, url)
                }

                WrappedServerPlayerListEntryPacket(action, entries)
            }
            is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.position.x.toDouble(), packet.position.y.toDouble(), packet.position.z.toDouble())
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(packet.x, packet.y, packet.z, packet.yaw, packet.pitch, packet.relativeElements.map { WrappedPositionElement.valueOf(it.name)}, packet.teleportId)
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ServerOpenWindowPacket -> {
                // Restarts click numbering, so the first windowClick or windowDropItem in the new
                // window sends id 1.
                actionId = 1
                // Only the generic inventory and the chest are mapped; every other window type
                // becomes UNUSED. The title string is turned into a Component by the default
                // serializer.
                WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    else -> WrappedWindowType.UNUSED
                }, DefaultComponentSerializer.get().deserialize(packet.name))
            }
            is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { i -> if(i != null) WrappedItemStack(i.id, i.data, i.amount, i.nbt) else null })
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(packet.windowId, packet.slot, if(packet.item != null) WrappedItemStack(packet.item.id, packet.item.data, packet.item.amount, packet.item.nbt) else null)
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
            is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(packet.records.map { r -> WrappedBlockChangeRecord(r.position.x, r.position.y, r.position.z, (r.block.id shl 4) + (r.block.data and 0xF)) })
            is ServerChunkDataPacket -> WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_9_4(packet.column.x, packet.column.z, packet.column))
            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, (packet.record.block.id shl 4) + (packet.record.block.data and 0xF)))
            is ServerMapDataPacket -> if(packet.data != null) WrappedMapDataPacket(packet.mapId, packet.data.columns, packet.data.rows, packet.data.x, packet.data.y, packet.data.data) else null
            is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a -> WrappedAttribute(a.type.name, a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }) })
            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            else -> null
        }
    }

    /**
     * An inner class, so it reads the enclosing handler's blockIdMap when resolving blocks.
     */
    inner class ChunkWrapper_v1_9_4(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        /**
         * Indexed by 16-high section, counting up from y = 0; entries may be null where the column
         * has no section.
         */
        private val chunks = column.chunks

        /**
         * Returns air for positions with no stored block, and returns null only when neither
         * blockIdMap lookup below finds a definition.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // y / 16 picks the 16-high section and y % 16 the row inside it; for example, y = 70
            // gives section 4, row 6. A section index out of range, or a section without blocks,
            // yields null here and so air below.
            val block = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)

            return if(block != null) {
                // First tries the exact id-and-metadata key. If that key is absent, it falls back
                // to the metadata-0 entry and copies it with the real metadata. Example: id 17
                // with data 5 tries key 277, then key 272 with metadata 5.
                blockIdMap.get((block.id shl 4) + (block.data and 0xF)) ?: blockIdMap.get(block.id shl 4)?.copy(metadata = block.data)
            } else {
                BLOCK_AIR
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class is updated first, and then the library section. When the section or
            // its block storage is missing, only the base class sees the change.
            super.setBlock(x, y, z, id)
            // Splits the combined id back into block id and metadata. For example, 574 shr 4 is 35
            // and 574 and 0xF is 14, the reverse of the encoding used in getPacketWrapper.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id shr 4, id and 0xF))
        }
    }
}
