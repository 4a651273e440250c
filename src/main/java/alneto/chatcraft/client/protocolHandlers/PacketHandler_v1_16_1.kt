/*
 * Translates the client's version-neutral actions into 1.16.1 client packets, and turns incoming
 * 1.16.1 server packets into the client's wrapped packet types. Each outgoing method builds one or
 * two protocol packets and passes them to send. getPacketWrapper is the single entry point for
 * inbound traffic and returns null for anything it does not model. Block, collision and item
 * tables are read from bundled resources when the handler is built, and they resolve raw ids in
 * inventories and chunk reads. Three pieces of mutable state carry across calls: a tab-completion
 * counter, a window action counter that window-open packets reset, and a dimension name list that
 * join and respawn packets extend.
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
 * Takes the same three arguments as its base class and passes them through unchanged; the resource
 * source is also read here to load this version's data tables.
 */
class PacketHandler_v1_16_1(
    client: MinecraftClient,
    mods: List<Mod>,
    resources: RawResources
) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_16_1"

    /**
     * Id for the next tab-completion request. It starts at 1 and grows by one for each command
     * sent for completion.
     */
    private var tabRequests = 1
    /**
     * Action number stamped on the next window click or drop. Both window methods read it and then
     * add one, and an inbound window-open packet sets it back to 1, so numbering restarts for each
     * window.
     */
    private var actionId = 1

    /**
     * Block state table for this version, read once at construction. ChunkWrapper_v1_16_1.getBlock
     * looks up raw section ids in it.
     */
    private val blockIdMap =
        ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_16_1"))
    /**
     * Collision shape table, read once and handed out unchanged by getCollisions.
     */
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_16_1"))
    /**
     * Item table indexed by protocol item id; each lookup yields a pair whose two parts become the
     * first two fields of a WrappedItemStack.
     */
    private val items =
        ProtocolUtils.readItems(resources.open("items_v1_16_1"))
    /**
     * Dimension names in a fixed starting order. A name's position minus one is the dimension
     * number given to the client, so the nether maps to -1, the overworld to 0 and the end to 1.
     * Names not in the list are appended when a join or respawn brings them.
     */
    private val dimensions =
        mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    override fun getCollisions() = collisions


    /**
     * The 1.16.1 movement packet is built from onGround alone; the horizontalCollision argument
     * does not go into it.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) = send(
        ClientPlayerMovementPacket(
            onGround
        )
    )

    /**
     * Every setting is fixed except view distance: the en_GB locale, full chat visibility, only
     * the cape skin part and the main hand.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) = send(
        ClientSettingsPacket(
            "en_GB",
            viewDistance,
            ChatVisibility.FULL,
            true,
            listOf(SkinPart.CAPE),
            Hand.MAIN_HAND
        )
    )

    /**
     * Sends two status packets back to back, accepted first and then successfully loaded, without
     * downloading anything in this method.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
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

    /**
     * Only onGround and the coordinates reach the packet. The library constructor takes onGround
     * first, ahead of x, y and z.
     */
    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) = send(
        ClientPlayerPositionPacket(
            onGround,
            x,
            y,
            z
        )
    )

    /**
     * onGround comes first here as well, followed by yaw and then pitch.
     */
    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) = send(
        ClientPlayerRotationPacket(
            onGround,
            yaw,
            pitch
        )
    )

    /**
     * Full pose update. sendClientTeleportConfirmPacket also uses it to report the pose after a
     * server teleport.
     */
    override fun sendPlayerPositionRotationPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) = send(
        ClientPlayerPositionRotationPacket(
            onGround,
            x,
            y,
            z,
            yaw, pitch
        )
    )

    /**
     * Only text that starts with '/' is sent for completion; other text sends nothing and leaves
     * the counter unchanged. The id is read before the increment, so the first request carries 1
     * and the next carries 2.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(
                ClientTabCompletePacket(
                    tabRequests++,
                    message
                )
            )
        }
    }

    /**
     * Only the plain string goes into the chat packet; the component argument is not part of what
     * is built here.
     */
    override fun _sendMessage(message: String, component: Component?) = send(ClientChatPacket(message))

    override fun respawn() = send(ClientRequestPacket(ClientRequest.RESPAWN))

    /**
     * The channel and the payload bytes go out as given.
     */
    override fun sendPluginMessage(channel: String, data: ByteArray) =
        send(ClientPluginMessagePacket(channel, data))

    /**
     * Confirms the teleport when the server supplied an id, and then always reports the resulting
     * pose.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // A null id skips the confirm but still lets the position report below go out.
        if (teleportId != null) send(ClientTeleportConfirmPacket(teleportId))
        // Sent after the confirm, with onGround and horizontalCollision both false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * The packet carries only a hand, and it is always the main hand.
     */
    override fun useItem(item: WrappedItemStack) =
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))

    /**
     * singleDrop chooses dropping one item over dropping the whole stack. The packet's position is
     * always 0,0,0 with face DOWN, whatever x, y and z are passed.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) = send(
        ClientPlayerActionPacket(
            if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0),
            BlockFace.DOWN
        )
    )

    override fun setItemInHand(slot: Int) = send(ClientPlayerChangeHeldItemPacket(slot))

    /**
     * The constructor takes the window id before the action id, the reverse of this method's
     * parameter order, so the two are swapped when the packet is built.
     */
    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) =
        send(
            ClientConfirmTransactionPacket(
                windowId,
                actionId,
                accepted
            )
        )

    override fun closeWindow(windowId: Int) = send(ClientCloseWindowPacket(windowId))

    /**
     * Left or right click on a slot. The item is rebuilt into a protocol stack from its original
     * id, amount and nbt; nbt that is not a CompoundTag becomes null. The current actionId goes
     * into the packet and is raised only after send returns, so after a window opens the first
     * click carries 1 and the second carries 2.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) =
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(
                    item.originalId,
                    item.amount,
                    item.nbt as? CompoundTag
                ),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        ).also {
            // If send throws, this block never runs, and the same number is used again by the next
            // window action.
            ++actionId
        }

    /**
     * Drops from a slot, with no item in the packet. singleDrop maps to LEFT_CLICK and a
     * whole-stack drop to RIGHT_CLICK as the click parameter. The action counter is shared with
     * windowClick.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) = send(
        ClientWindowActionPacket(
            windowId,
            actionId,
            slot,
            null,
            WindowAction.DROP_ITEM,
            if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
        )
    ).also {
        // Same post-send increment as windowClick, so clicks and drops form one numbered sequence
        // per window.
        ++actionId
    }

    /**
     * Maps one inbound packet to a wrapper, or to null when this handler does not model it.
     * Besides unlisted types, null also comes back for player-list actions other than add, remove
     * and display-name update, and for map packets without data. Some branches change handler
     * state: join and respawn may grow the dimension list, and window opening resets actionId.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> {
                // Finds the dimension's position in the list. A name seen for the first time is
                // appended, so it keeps the same number on later joins and respawns. For example,
                // the first unknown name lands at index 3 and is reported as 2.
                var index = dimensions.indexOf(packet.dimension)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.dimension)
                }
                // ultraWarm is true only when the part after the first colon is the_nether, so
                // minecraft:the_nether qualifies. A name with no colon is compared whole.
                WrappedServerJoinGamePacket(
                    entityId = packet.entityId,
                    dimension = index - 1,
                    ultraWarm = packet.dimension.substringAfter(':') == "the_nether"
                )
            }
            is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(
                packet.matches,
                packet.start,
                packet.length
            )
            is ServerPlayerListEntryPacket -> {
                // Action numbers are 0 for add, 1 for display-name update and 2 for remove. Any
                // other action returns null from getPacketWrapper as a whole, not just from this
                // branch.
                val action =
                    if (packet.action == PlayerListEntryAction.REMOVE_PLAYER) 2
                    else if (packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME) 1
                    else if (packet.action == PlayerListEntryAction.ADD_PLAYER) 0
                    else return null

                // Each entry keeps the profile id and name, which are null when the entry has no
                // profile, along with the display name and a skin URL.
                val entries = packet.entries.map {
                    Entry(
                        it.profile?.id,
                        it.profile?.name,
                        it.displayName,
                        it.profile?.getProperty("textures")?.value?.let { textureBase64 ->
                            try {
                                // The textures property holds base64-encoded JSON, and the URL is
                                // read from textures.SKIN.url. Bad base64, bad JSON or a missing
                                // key is caught below and gives a null URL for that entry only.
                                JSONObject(String(Base64.decode(textureBase64, 0)))
                                    .getJSONObject("textures").getJSONObject("SKIN").getString("url")
                            } catch (ex: Exception) {
                                // The failure stays local, so the other entries and the rest of
                                // the packet are still wrapped.
                                null
                            }
                        })

                }
                WrappedServerPlayerListEntryPacket(action, entries)
            }
            is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(
                packet.x,
                packet.y,
                packet.z,
                packet.yaw,
                packet.pitch,
                packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                packet.teleportId
            )
            is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(
                packet.channel,
                packet.data
            )
            is ServerOpenWindowPacket -> {
                // A new window restarts action numbering at 1 before any click or drop on it.
                actionId = 1

                // The title is turned into a component by DefaultComponentSerializer before it is
                // wrapped.
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        // Every generic 9-wide grid type and the 3x3 grid are reported as a
                        // generic inventory; every other window type is reported as UNUSED.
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
                // Slots are converted in order, so list positions still match slot numbers, and an
                // empty slot stays null.
                WrappedServerWindowItemsPacket(
                    packet.windowId,
                    packet.items.map { itemStack ->
                        itemStack?.let {
                            // The item id indexes the items table directly. The protocol id is
                            // also kept as the last WrappedItemStack argument.
                            val res = items[it.id]

                            WrappedItemStack(
                                res.first,
                                res.second,
                                itemStack.amount,
                                itemStack.nbt,
                                itemStack.id
                            )
                        }
                    }
                )
            }
            is ServerSetSlotPacket -> WrappedServerSetSlotPacket(
                packet.windowId,
                packet.slot,
                packet.item?.let {
                    // Same conversion as for window items. A null item gives a null stack for the
                    // slot.
                    val res = items[it.id]

                    WrappedItemStack(
                        res.first,
                        res.second,
                        it.amount,
                        it.nbt,
                        it.id
                    )
                }
            )
            is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
            is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(
                packet.windowId,
                packet.actionId,
                packet.isAccepted
            )
            is ServerRespawnPacket -> {
                // Uses the same dimension list as join, so a name keeps one number whichever
                // packet first brings it.
                var index = dimensions.indexOf(packet.dimension)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.dimension)
                }

                // The second argument is the same the_nether check that join uses.
                WrappedServerRespawnPacket(
                    index - 1,
                    packet.dimension.substringAfter(':') == "the_nether")
            }
            is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(
                packet.health,
                packet.food,
                packet.saturation
            )
            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)

            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                packet.records.map {
                    // Coordinates come from each record's position, and the block value is passed
                    // through without conversion. Single block changes below build the same record
                    // shape.
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        it.block
                    )
                })

            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.position.x,
                    packet.record.position.y,
                    packet.record.position.z,
                    packet.record.block
                )
            )

            is ServerChunkDataPacket -> WrappedChunkDataPacket(
                packet.column.x,
                packet.column.z,
                ChunkWrapper_v1_16_1(
                    packet.column.x,
                    packet.column.z,
                    packet.column
                )
            )

            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)

            is ServerMapDataPacket -> packet.data?.let {
                // Built only when the packet carries data; otherwise this branch yields null.
                // Column and row counts, offsets and the raw bytes are passed across as given.
                WrappedMapDataPacket(
                    packet.mapId,
                    it.columns,
                    it.rows,
                    it.x,
                    it.y,
                    it.data
                )
            }

            is ServerEntityEffectPacket ->
                WrappedEntityEffectPacket(
                    packet.entityId,
                    packet.effect.name,
                    packet.amplifier,
                    packet.duration
                )

            is ServerEntityRemoveEffectPacket ->
                WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)

            is ServerEntityPropertiesPacket ->
                WrappedUpdateAttributesPacket(
                    packet.entityId,
                    packet.attributes.map {attribute ->
                        WrappedAttribute(
                            attribute.type.name,
                            attribute.value,
                            attribute.modifiers.map { WrappedAttributeModifier(it.amount, it.operation.ordinal) }
                        )
                    }
                )

            is ServerExplosionPacket ->
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)

            is ServerEntityVelocityPacket ->
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))

            else -> null
        }
    }

    /**
     * Chunk view over one 1.16.1 column. As an inner class it can use the handler's blockIdMap.
     * Reads turn raw ids into Block values, and writes store raw ids.
     */
    inner class ChunkWrapper_v1_16_1 constructor(
        override val x: Int,
        override val z: Int,
        column: Column
    ) : ChunkWrapper() {
        /**
         * Vertical sections of the column; section i covers y from 16*i to 16*i+15.
         */
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Section is y / 16 and the in-section height is y % 16. For example, y = 70 reads
            // section 4 at height 6. A section outside the list gives null.
            return chunks.getOrNull(Math.floorDiv(y, 16))?.let {
                // The height inside the section is y % 16. Because floorDiv is used above, a
                // negative y never gets here: its section index is negative, and getOrNull returns
                // null.
                val id = it.get(x, y % 16, z)
                // Converts the raw state id to a Block through the table loaded at construction.
                blockIdMap[id]
            }
        }

        /**
         * Runs the base class setBlock first and then writes the raw id into the section. If the
         * section is outside the list, only the base call takes effect.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            super.setBlock(x, y, z, id)
            // Uses plain division here. For y of 0 and above it gives the same section as floorDiv
            // in getBlock; for example, y = 33 writes section 2 at height 1.
            chunks.getOrNull(y / 16)?.let {
                it.set(x, y % 16, z, id)
            }
        }
    }
}
