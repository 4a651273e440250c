/*
 * Adapts the shared client to the 1.9 game protocol in two directions. Outgoing actions (movement,
 * chat, settings, inventory clicks, drops) become 1.9 client packets passed to the inherited send.
 * Incoming library packets are turned into version-neutral wrapped packets in getPacketWrapper,
 * and anything it doesn't map comes back as null. Chunk columns are wrapped by the inner
 * ChunkWrapper_v1_9, which resolves block states through the block table loaded at construction.
 * The one piece of mutable state is actionId: window clicks and drops stamp and advance it, and an
 * incoming open-window packet resets it.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_9.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_9.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_9.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_9.protocol.data.game.chunk.Chunk
import com.github.steveice10.mc.v1_9.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_9.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_9.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_9.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_9.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_9.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_9.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_9.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_9.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_9.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_9.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_9.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerSpawnPositionPacket
import com.github.steveice10.mc.v1_9.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_9.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.data.blockStates.BLOCK_AIR
import alneto.chatcraft.util.ProtocolUtils

import net.kyori.adventure.text.Component

import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * The constructor arguments go straight to BasePacketHandler; the two resource tables below are
 * read while the object is being built, so both resources must be openable before the handler
 * exists.
 */
class PacketHandler_v1_9(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    /**
     * Keys are packed block states, (id shl 4) plus the 4-bit data value, the same packing used in
     * getBlock and the block-change wrappers. For example, id 5 with data 2 gives key 82.
     */
    private val blockIdMap = ProtocolUtils.readBlocksOldProto(resources.open("blocks_v1_9"))
    /**
     * Parsed once here and handed out unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_9"))
    /**
     * Shared counter for window action packets. It starts at 1, windowClick and windowDropItem
     * each use the current value and then add one, and an incoming open-window packet puts it back
     * to 1.
     */
    private var actionId = 1

    /**
     * Returns the table parsed at construction, not a fresh read of the resource.
     */
    override fun getCollisions() = collisions

    /**
     * Only the view distance comes from the caller. Locale, full chat visibility, the boolean
     * flag, a skin part set holding only the cape, and main hand are fixed values.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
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
     * Reports both statuses back to back with the caller's hash, accepted first and then
     * successfully loaded, so the server sees the full sequence in that order.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(hash, ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    /**
     * The 1.9 constructor takes onGround first, ahead of the coordinates, so the argument order
     * differs from this method's signature.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    /**
     * Same reordering as the position packet: onGround leads, then yaw and pitch.
     */
    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    /**
     * Called directly and also from sendClientTeleportConfirmPacket, which always passes onGround
     * as false.
     */
    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * The text is sent as typed, with the packet's boolean flag fixed to false.
     */
    override fun sendTabCompletePacket(message: String) {
        send(ClientTabCompletePacket(message, false))
    }

    /**
     * Only the plain string reaches the chat packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ClientChatPacket(message))
    }

    /**
     * Respawning is a client request packet carrying the RESPAWN request, not a dedicated packet.
     */
    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    /**
     * The confirmation goes out only when the server supplied a teleport id. The position and
     * rotation echo is sent in every case, after the confirmation, with onGround forced to false.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?){
        if(teleportId != null)
            send(ClientTeleportConfirmPacket(teleportId))
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Channel and payload bytes are forwarded unchanged.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray){
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun useItem(item: WrappedItemStack) {
        //Only main hand
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * singleDrop chooses between dropping one item and dropping the whole stack. The x, y, z
     * arguments are not forwarded: the action packet carries the origin position and the DOWN
     * face.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(
            ClientPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                BlockFace.DOWN
            )
        )
    }

    /**
     * The hotbar slot index goes into the packet as given.
     */
    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The wrapper's arguments are actionId then windowId, but the packet takes the window id
        // first.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    /**
     * The window id is passed through unchanged.
     */
    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Rebuilds a 1.9 ItemStack from the wrapped item. A null data value becomes 0, and the nbt is
     * kept only when it is a CompoundTag; otherwise it is null. The packet is stamped with the
     * current actionId, and leftClick chooses the click parameter.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(
                    item.originalId,
                    item.amount,
                    item.data ?: 0,
                    item.nbt as? CompoundTag
                ),
                WindowAction.CLICK_ITEM,
                if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // Incremented after sending, so the first click after a window opens carries 1, the next
        // 2, and so on.
        actionId++
    }

    /**
     * Sends no item, only the DROP_ITEM action. singleDrop maps to the LEFT_CLICK parameter and a
     * full-stack drop maps to RIGHT_CLICK.
     */
    override fun windowDropItem(windowId: Int, slot: Int,  singleDrop: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )
        // Advances the same counter that windowClick uses, so clicks and drops share one sequence
        // of numbers per window.
        actionId++
    }

    /**
     * The movement-only packet carries nothing but the onGround flag.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Maps each supported server packet type to its wrapper, and returns null for any type without
     * a branch. Some branches can also return null from inside, namely player list updates with an
     * unmapped action and map data packets without data. One branch has a side effect: it resets
     * actionId when a window opens.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
        is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
        is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
        is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches)
        is ServerPlayerListEntryPacket -> {
            // The action becomes a number: add is 0, display-name update is 1, remove is 2.
            WrappedServerPlayerListEntryPacket(
                when (packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }, packet.entries.map {
                    // Each entry keeps the profile id, name and display name, each null when the
                    // profile is null. The skin URL is taken from the "textures" property by
                    // Base64-decoding it, reading the bytes as UTF-8 JSON and following textures,
                    // then SKIN, then url.
                    Entry(it.profile?.id, it.profile?.name, it.displayName, it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                        try {
                            // Flag 0 is passed to the Base64 helper. A bad encoding, malformed
                            // JSON or a missing key all throw here and land in the catch below.
                            JSONObject(String(Base64.decode(textureBase64, 0), Charsets.UTF_8))
                                .getJSONObject("textures")
                                .getJSONObject("SKIN")
                                .getString("url")
                        }catch (ex: Exception){
                            // A failed decode only drops the skin URL; the entry is still built
                            // with its other fields.
                            null
                        }
                    })
                }
            )
        }
        is ServerSpawnPositionPacket -> WrappedServerSpawnPositionPacket(packet.position.x, packet.position.y, packet.position.z)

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
        is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
        is ServerOpenWindowPacket -> {
            // The reset happens while the packet is being translated, before the wrapper is
            // returned, so any click sent after handling this packet starts again at 1.
            actionId = 1  // Action ids restart for each opened window
            WrappedServerOpenWindowPacket(
                packet.windowId,
                when (packet.type) {
                    WindowType.CHEST -> WrappedWindowType.CHEST
                    WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
                    else -> WrappedWindowType.UNUSED // Only player inventory and chests are mapped
                },
                packet.name.run {
                    // The window title string is turned into an Adventure Component by the
                    // library's default component serializer.
                    DefaultComponentSerializer.get().deserialize(this)
                }
            )
        }
        is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
            // Empty slots stay as null entries, so list positions still match slot numbers.
            it?.run {
                WrappedItemStack(id, data, amount, nbt)
            }
        })
        is ServerSetSlotPacket -> WrappedServerSetSlotPacket(
            packet.windowId,
            packet.slot,
            packet.item?.run {
                // A null item, meaning an empty slot, gives a null wrapped item rather than a
                // placeholder stack.
                WrappedItemStack(id, data, amount, nbt)
            })
        is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
        is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
        is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(
            packet.windowId,
            packet.actionId,
            packet.accepted
        )
        is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
        is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(
            packet.health,
            packet.food,
            packet.saturation
        )
        is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
        is ServerMultiBlockChangePacket -> {
            WrappedServerMultiBlockChangePacket(
                packet.records.map {
                    // Packs each record's state the same way as the blockIdMap keys, with the data
                    // masked to its low 4 bits. For example, id 3 with data 1 gives 49.
                    WrappedBlockChangeRecord(
                        it.position.x, it.position.y, it.position.z,
                        ((it.block.id shl 4) + (it.block.data and 0xf))
                    )
                }
            )
        }
        is ServerChunkDataPacket -> {
            // The column's x and z go both to the outer wrapper and to the chunk wrapper, which
            // keeps them as its own x and z.
            WrappedChunkDataPacket(packet.column.x, packet.column.z, ChunkWrapper_v1_9(packet.column.x, packet.column.z, packet.column))
        }
        is ServerUnloadChunkPacket -> {
            WrappedUnloadChunkPacket(packet.x, packet.z)
        }
        is ServerBlockChangePacket -> {
            // Same state packing as the multi-block records: (id shl 4) plus (data and 0xf).
            WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.position.x, packet.record.position.y, packet.record.position.z,
                    (packet.record.block.id shl 4) + (packet.record.block.data and 0xf)
                )
            )
        }
        is ServerMapDataPacket -> {
            // A map packet without data gives null, so it is handled like an unmapped packet.
            packet.data?.let {
                WrappedMapDataPacket(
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
            // The effect goes over as its enum name, not as a numeric id.
            WrappedEntityEffectPacket(
                packet.entityId,
                packet.effect.name,
                packet.amplifier,
                packet.duration
            )
        }
        is ServerEntityRemoveEffectPacket -> {
            WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
        }
        is ServerEntityPropertiesPacket -> {
            WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                // The attribute type is passed by name, but each modifier operation is passed by
                // its ordinal, so the number depends on the order of the library's enum constants.
                WrappedAttribute(it.type.name, it.value, it.modifiers.map { mod ->
                    WrappedAttributeModifier(mod.amount, mod.operation.ordinal)
                })
            })
        }
        is ServerExplosionPacket -> {
            // Only the push vector applied to the player is kept.
            WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
        }
        is ServerEntityVelocityPacket -> {
            // The three motion components are bundled into a single Vec3D.
            WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
        }
        else -> null
    }
    }

    /**
     * Declared inner because getBlock needs the outer blockIdMap. Reads and writes go through the
     * section array taken from the column.
     */
    inner class ChunkWrapper_v1_9(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        private val chunks: Array<Chunk> = column.chunks

         override fun getBlock(x: Int, y: Int, z: Int): Block? {
             // The y / 16 part picks the 16-high section and y % 16 is the row inside it. For
             // example, y = 70 reads section 4, row 6. A y outside the sections, or a null
             // section, reads as air through the null branch.
             val blockstate = chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)

             if(blockstate == null){
                 return BLOCK_AIR
             } else {
                 // Tries the exact packed state first. For example, id 5 with data 2 looks up key
                 // 82.
                 var b = blockIdMap[(blockstate.id shl 4) + (blockstate.data and 0xf)]
                 // Reached when the exact state is absent from the table.
                 if(b == null){
                     // Fall back to the base id, keeping the state's data value
                     b = blockIdMap[(blockstate.id shl 4)]?.copy(metadata = blockstate.data)
                 }
                 // Can still be null when neither the exact key nor the base key (data 0) is in
                 // the table.
                 return b
             }
        }

        /**
         * Lets the base class record the change first, then writes the new state into the local
         * section.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            // Uses plain integer division here, whereas getBlock uses Math.floorDiv.
            val index = y/16
            // Unpacks the combined id into block and data; 49 becomes block 3 with data 1. An
            // index past the last section, or a null section, skips the local write.
            chunks.getOrNull(index)?.blocks?.set(x, y % 16, z,BlockState(id shr 4, id and 0xf))
        }

    }
}
