/*
 * Adapts one client session to the 1.17.1 protocol: the send methods build outgoing protocol
 * packets from plain arguments, and getPacketWrapper turns incoming packets into version-neutral
 * wrapper objects for BasePacketHandler. Block, collision and item tables are read once in init
 * and then used for item id mapping and chunk block lookups. Two pieces of state link the
 * directions: stateId is copied from every window items or set-slot packet and stamped on later
 * window clicks and drops, and the dimensions list grows as new world names arrive so each name
 * keeps one numeric id.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_17_1.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_17_1.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_17_1.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_17_1.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_17_1.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_17_1.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_17_1.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_17_1.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_17_1.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_17_1.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_17_1.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_17_1.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_17_1.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_17_1.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_17_1.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientPongPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerPingPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_17_1.protocol.packet.login.server.EncryptionRequestPacket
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
import alneto.chatcraft.client.packetWrappers.WrappedServerJoinGamePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerMultiBlockChangePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPingPacket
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

class PacketHandler_v1_17_1(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_17"

    /**
     * Tab-complete transaction counter; it starts at 1 and is post-incremented per sent request,
     * so the first request carries id 1, the next 2, and so on.
     */
    private var tabRequests = 1
    /**
     * Indexed by the block state id found in chunk sections, and read by
     * ChunkWrapper_v1_17.getBlock through the inner-class link to this handler.
     */
    private val blockIdMap: Array<Block>
    private val collisions: Array<Array<BoundingBox>>
    /**
     * Indexed by protocol item id; each pair's first and second values become the first two
     * WrappedItemStack arguments, while the raw id is kept as the last argument so windowClick can
     * send it back unchanged.
     */
    private val items: Array<Pair<Int, Int>>
    /**
     * Stays 0 until the first ServerWindowItemsPacket or ServerSetSlotPacket arrives, so clicks
     * sent before any inventory update carry 0.
     */
    var stateId: Int = 0

    /**
     * The list order sets the ids: the handler reports index minus one, giving the_nether -1,
     * overworld 0 and the_end 1. Unknown names are appended, so an id, once given, does not change
     * while this handler lives.
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    /**
     * Runs while the handler is constructed, so the three tables are ready before any packet is
     * wrapped or any chunk is queried.
     */
    init {
        blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_17"))
        collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_17"))
        items = ProtocolUtils.readItems(resources.open("items_v1_17"))
    }

    /**
     * Returns the array loaded in init itself, not a copy, so callers see and share the same
     * nested arrays.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Sends only the on-ground flag; position and rotation are left out of this movement packet.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    /**
     * Only the view distance varies between calls; the locale, full chat visibility, a skin-part
     * list holding just the cape, the left-hand preference and both boolean flags are fixed.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(
            ClientSettingsPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                HandPreference.LEFT_HAND,
                false
            )
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ClientPongPacket(id))
    }

    /**
     * Sends the two status packets back to back, ACCEPTED first and then SUCCESSFULLY_LOADED, the
     * same sequence every time.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String){
        send(
            ClientResourcePackStatusPacket(
                ResourcePackStatus.ACCEPTED
            )
        )
        send(
            ClientResourcePackStatusPacket(
                ResourcePackStatus.SUCCESSFULLY_LOADED
            )
        )
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ClientPlayerRotationPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float,
        onGround: Boolean, horizontalCollision: Boolean
    ) {
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Messages without a leading slash send nothing and leave tabRequests unchanged, so only
     * commands are tab-completed; for example "/gi" goes out with the current counter value while
     * "hello" is dropped.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/'))
            send(ClientTabCompletePacket(tabRequests++, message))
    }

    /**
     * Only the plain text reaches the chat packet; the component argument is not part of what is
     * sent.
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
     * The confirm packet is sent only when the server supplied a teleport id, and it always goes
     * out before the position-and-rotation echo. The echo always reports onGround as false.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double, y: Double, z: Double,
        yaw: Float, pitch: Float, teleportId: Int?
    ) {
        if (teleportId != null) {
            send(ClientTeleportConfirmPacket(teleportId))
        }
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The packet names the main hand only; the item argument does not change what is sent.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * singleDrop chooses between DROP_ITEM and DROP_ITEM_STACK; the position and face in the
     * packet are the fixed values written here.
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

    override fun setItemInHand(slot: Int) {
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Takes the current stateId from the last inventory update and rebuilds the stack from
     * item.originalId, so the id sent back is the raw protocol id and not the mapped one. The nbt
     * is passed only if it is a CompoundTag, otherwise null; the changed-slot map is always sent
     * empty.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                stateId,
                slot,
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                emptyMap()
            )
        )
    }

    /**
     * Uses the same stateId as windowClick; singleDrop picks LEFT_CLICK and a whole-stack drop
     * picks RIGHT_CLICK as the DROP_ITEM parameter, and no item is attached.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ClientWindowActionPacket(
            windowId,
            stateId,
            slot,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK,
            null,
            emptyMap()
        ))
    }

    /**
     * Gives back null for any packet type not handled below, and also returns null early for
     * unsupported player-list actions and for map packets that have no data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerCloseWindowPacket -> {
                WrappedServerCloseWindowPacket(packet.windowId)
            }
            is ServerJoinGamePacket -> {
                // Looks up or registers the world name. For example, a first join to "custom:sky"
                // appends it at index 3 and reports dimension id 2.
                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }

                // The ultrawarm flag is read from the dimension compound as a ByteTag, where any
                // nonzero byte means true. If that tag is missing or has another type, the
                // fallback checks whether the part after the colon is "the_nether"; a name with no
                // colon is compared whole.
                WrappedServerJoinGamePacket(
                    packet.entityId,
                    index - 1, //minus one because overworld has id 0
                    (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether")
                )
            }
            is ServerRespawnPacket -> {
                // Same lookup-and-append rule as for joining, so a dimension first seen on respawn
                // gets the same id it would get on join.
                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }

                WrappedServerRespawnPacket(
                    index - 1, //minus one because overworld has id 0
                    (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName.substringAfter(':') == "the_nether")
                )
            }
            is ServerChatPacket -> {
                // The chat type travels as its enum constant name, not as an ordinal.
                WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ServerTabCompletePacket -> {
                WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ServerWindowItemsPacket -> {
                // Records the server's state id before mapping, so a click issued in response
                // already uses the new value.
                stateId = packet.stateId
                // Null slots stay null in the mapped list, keeping slot positions aligned with the
                // window. Each non-null item id must lie within the items table.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map { it?.let {
                    val res = items[it.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                }})
            }
            is ServerSetSlotPacket -> {
                // Same stateId update and item mapping as the full window contents, applied to one
                // slot, and an empty slot maps to null.
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.windowId, packet.slot, packet.item?.let {
                    val res = items[it.id]
                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                })
            }
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPlayerPositionRotationPacket -> {
                // Each relative flag is matched to WrappedPositionElement by enum name through
                // valueOf, so both enums must keep the same constant names or the conversion
                // throws.
                WrappedServerPlayerPositionRotationPacket(
                    packet.x, packet.y, packet.z,
                    packet.yaw, packet.pitch,
                    packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                    packet.teleportId
                )
            }
            is ServerOpenWindowPacket -> {
                // All generic 9xN grids and the 3x3 grid become GENERIC_INVENTORY; every other
                // window type becomes UNUSED. The title is converted into a Component by the
                // shared serializer.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        WindowType.GENERIC_9X1, WindowType.GENERIC_9X2,
                        WindowType.GENERIC_9X3, WindowType.GENERIC_9X4,
                        WindowType.GENERIC_9X5, WindowType.GENERIC_9X6,
                        WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ServerPluginMessagePacket -> {
                WrappedServerPluginMessagePacket(
                    packet.channel, packet.data
                )
            }
            is ServerPlayerListEntryPacket -> {
                // The action is turned into a number: add 0, update display name 1, remove 2. Any
                // other action makes the whole method return null through the non-local return, so
                // that packet is ignored.
                WrappedServerPlayerListEntryPacket(
                    when (packet.action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        else -> return null
                    },
                    packet.entries.map {
                        // Missing profiles give null id and name. The skin URL comes from the
                        // "textures" property: it is Base64-decoded, parsed as JSON, and read at
                        // textures.SKIN.url. Any failure along that path (bad Base64, bad JSON or
                        // a missing key) yields a null URL instead of failing the whole entry
                        // list.
                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            it.profile?.getProperty("textures")?.value?.let { value ->
                                try {
                                    val bytes = Base64.decode(value, 0)
                                    val base64DecodedProfileProperty = String(bytes)
                                    val jsonObject = JSONObject(base64DecodedProfileProperty)
                                    jsonObject.getJSONObject("textures").getJSONObject("SKIN").getString("url")
                                } catch (e: Exception) {
                                    null
                                }
                            }
                        )
                    }
                )
            }
            is ServerPlayerHealthPacket -> {
                WrappedServerPlayerHealthPacket(
                    packet.health, packet.food, packet.saturation
                )
            }
            is ServerEntityVelocityPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            is ServerResourcePackSendPacket -> {
                WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ServerChunkDataPacket -> {
                // The wrapper holds the column's live section array, so later setBlock calls
                // change the data that came in with this packet.
                WrappedChunkDataPacket(
                    packet.column.x,
                    packet.column.z,
                    ChunkWrapper_v1_17(packet.column.x, packet.column.z, packet.column)
                )
            }
            is ServerUnloadChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x ,packet.z)
            }
            is ServerMultiBlockChangePacket -> {
                // Each record keeps its absolute coordinates and raw block state id; the mapping
                // to Block objects happens only when getBlock reads the chunk.
                WrappedServerMultiBlockChangePacket(
                    packet.records.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block) }
                )
            }
            is ServerBlockChangePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block))
            }
            is ServerPlayerChangeHeldItemPacket -> {
                WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ServerExplosionPacket -> {
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ServerEntityEffectPacket -> {
                WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            }
            is ServerEntityRemoveEffectPacket -> {
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            }
            is ServerMapDataPacket -> {
                // run returns null when the map payload is absent, so such packets produce no
                // wrapper. Inside the block, columns, rows, x, y and data are read from the
                // payload, while mapId comes from the packet.
                packet.data?.run {
                    WrappedMapDataPacket(packet.mapId, columns, rows, x, y, data)
                }
            }
            is ServerPingPacket -> {
                WrappedServerPingPacket(packet.id)
            }
            is ServerEntityPropertiesPacket -> {
                // Attribute types travel by enum name and modifier operations by ordinal, so both
                // depend on the library enums' order and naming.
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map { a->
                    WrappedAttribute(a.type.name, a.value, a.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) })
                })
            }
            else -> null
        }
    }

    /**
     * Inner class, so its block lookups read the outer handler's blockIdMap. Sections are 16
     * blocks tall and coordinates within the column are local.
     */
    inner class ChunkWrapper_v1_17(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Picks the section by y divided by 16 and the row within it by y mod 16; for example
            // y = 37 reads section 2, row 5. A section index past the array or an empty section
            // returns null, and a found state id is converted through blockIdMap.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.get(x, y % 16, z)?.let { blockIdMap[it] }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class update runs first; the section write follows only if that section
            // exists, so a block set in an empty section is not stored in the column. For example
            // y = 20 writes section 1, row 4.
            super.setBlock(x, y, z, id)
            chunks.getOrNull(y / 16)?.set(x, y % 16, z, id)
        }
    }
}
