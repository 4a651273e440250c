/*
 * Adapts the client to the 1.14.2 protocol in two directions: the send methods turn client actions
 * into library client packets, and getPacketWrapper turns incoming server packets into the
 * client's version-neutral wrapper objects, returning null for any type it does not map. Block,
 * collision shape and item tables are loaded from raw resources when the handler is built, and are
 * then used to resolve ids while wrapping window and slot packets and while reading chunk blocks.
 * Two counters hold state across calls: tabRequests numbers tab-complete requests, and actionId
 * numbers window clicks and drops and is reset to 1 whenever a window opens. ChunkWrapper_v1_14_2
 * is an inner class so that its block lookups can reach blockIdMap.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_14_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_14_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_14_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_14_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_14_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_14_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_14_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_14_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_14_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_14_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_14_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_14_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_14_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_14_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_14_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_14_2.protocol.packet.login.server.EncryptionRequestPacket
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

class PacketHandler_v1_14_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) :
    BasePacketHandler(client, mods, resources) {
    /**
     * Tag string for this handler; its text names 1.14 while the class name says 1.14.2.
     */
    private val LOG_TAG = "PacketHandler_v1_14"
    /**
     * Starts at 1 and is post-incremented in sendTabCompletePacket, so the first request carries
     * id 1 and the next carries 2. Nothing in this class resets it.
     */
    private var tabRequests = 1

    /**
     * These three tables are read in property initializers, so they load once during construction,
     * and a failing open or parse makes the constructor itself fail. blockIdMap is indexed by
     * block state id in ChunkWrapper_v1_14_2.getBlock.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_14"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_14"))
    /**
     * Indexed by raw item id in the window-items and set-slot branches; each entry's first and
     * second values become the first two WrappedItemStack arguments.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_14"))

    /**
     * Sequence number for window actions, shared by windowClick and windowDropItem. Each of them
     * sends the current value and then increments it, and it is reset to 1 when a
     * ServerOpenWindowPacket is wrapped, so the first action in a newly opened window carries 1.
     */
    private var actionId = 1

    /**
     * Returns the table loaded at construction itself rather than a copy, so callers see the same
     * arrays on every call.
     */
    override fun getCollisions(): Array<Array<BoundingBox>> = collisions

    /**
     * The 1.14.2 movement packet constructor takes only onGround, so horizontalCollision is not
     * sent; the same holds for the position and rotation senders below.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ClientPlayerMovementPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Only the cape is listed as a shown skin part. The locale is fixed to en_GB, chat
        // visibility to FULL, and the main hand to MAIN_HAND; viewDistance is the only value the
        // caller controls.
        val skinPart = SkinPart.CAPE

        send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(skinPart), Hand.MAIN_HAND))
    }

    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        // Reports ACCEPTED before SUCCESSFULLY_LOADED in that order, as soon as this is called,
        // without looking at the wrapped packet or the hash.
        send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
        send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // The packet constructor takes onGround first and then the coordinates, unlike this
        // method's parameter order.
        send(ClientPlayerPositionPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        // Again onGround goes first, then yaw and pitch.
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
        // Argument order is onGround, position, then rotation.
        send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
    }

    override fun sendTabCompletePacket(message: String) {
        // Only text starting with a slash produces a request. Any other text sends nothing and
        // does not use up a request id.
        if (message.startsWith('/'))
            send(ClientTabCompletePacket(tabRequests++, message))
    }

    override fun _sendMessage(message: String, component: Component?) {
        // Only the plain message string goes into the packet; the component argument is not part
        // of it.
        send(ClientChatPacket(message))
    }

    override fun respawn() {
        send(ClientRequestPacket(ClientRequest.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ClientPluginMessagePacket(channel, data))
    }

    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        // The confirmation is sent only when a teleport id is given, and it goes out before the
        // position echo below.
        teleportId?.let {
            send(ClientTeleportConfirmPacket(it))
        }

        // Always echoes the given position and rotation back afterwards, with onGround and
        // horizontalCollision both false.
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /************************************************************************************
     * INVENTORY AND ITEM HANDLING
     ************************************************************************************/
    override fun useItem(item: WrappedItemStack) {
        // Always uses the main hand, whatever stack is passed in.
        send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The action carries a zero position and the DOWN face. singleDrop picks the kind: true sends
     * DROP_ITEM for one item and false sends DROP_ITEM_STACK for the whole stack.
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
        // The slot number is passed through unchanged, with no range check here.
        send(ClientPlayerChangeHeldItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // The packet takes windowId before actionId, which is the reverse of this method's
        // parameter order, so keep the two swapped when editing.
        send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
    }

    override fun closeWindow(windowId: Int) {
        send(ClientCloseWindowPacket(windowId))
    }

    /**
     * Rebuilds a protocol ItemStack from the wrapped stack's originalId and amount. The nbt value
     * is cast with as?, so anything that is not a CompoundTag is sent as null NBT. For example,
     * after a window opens, two clicks go out with action ids 1 and 2.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag),
                WindowAction.CLICK_ITEM,
                if (leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )

        // Incremented only after sending, so the packet above carries the value the counter held
        // before this call.
        actionId++
    }

    /**
     * Sends no item. singleDrop true maps to LEFT_CLICK and false maps to RIGHT_CLICK under the
     * DROP_ITEM action, and this shares the actionId sequence with windowClick.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(
            ClientWindowActionPacket(
                windowId,
                actionId,
                slot,
                null,
                WindowAction.DROP_ITEM,
                if (singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK
            )
        )

        actionId++
    }

    /**
     * Dispatches on the runtime packet type. Types not listed fall to the final else and give
     * null, and a few branches can also give null on their own (unmapped player-list actions and
     * map packets without data).
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
            is ServerChatPacket -> {
                WrappedServerChatPacket(
                    packet.type.name,
                    packet.message
                )
            }

            is ServerTabCompletePacket -> WrappedServerTabCompletePacket(
                packet.matches,
                packet.start,
                packet.length
            )

            is ServerPlayerListEntryPacket -> {
                // Maps add, display-name update and removal to the codes 0, 1 and 2. Any other
                // action uses a non-local return, so the whole method returns null and the packet
                // is not wrapped at all.
                val action: Int = when (packet.action) {
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    else -> return null
                }

                WrappedServerPlayerListEntryPacket(
                    action,
                    packet.entries.map {
                        // Runs once per entry. A null profile yields an Entry with null id and
                        // name, but the entry's displayName is still kept.
                        val profile = it.profile
                        var skinUrl: String? = null

                        // The textures property value is decoded from Base64 and parsed as JSON,
                        // and the url is read from textures.SKIN. Any exception, such as bad
                        // encoding or a missing key, is swallowed and leaves skinUrl null.
                        profile?.getProperty("textures")?.value?.let { value ->
                            try {
                                skinUrl = JSONObject(String(Base64.decode(value, 0))).getJSONObject("textures").getJSONObject("SKIN")
                                    .getString("url")
                            } catch (e: Exception) {

                            }
                        }

                        Entry(profile?.id, profile?.name, it.displayName, skinUrl)
                    })
            }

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
            is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(
                packet.channel,
                packet.data
            )
            is ServerOpenWindowPacket -> {
                // Reset before building the wrapper so that clicks in the new window start
                // numbering from 1 again.
                actionId = 1
                WrappedServerOpenWindowPacket(
                    packet.windowId,
                    when (packet.type) {
                        // The nine-wide generic sizes and the 3x3 generic type all become
                        // GENERIC_INVENTORY, and every other window type becomes UNUSED. The title
                        // string is parsed into a Component by the default serializer.
                        WindowType.GENERIC_9X1, WindowType.GENERIC_9X2, WindowType.GENERIC_9X3, WindowType.GENERIC_9X4,
                        WindowType.GENERIC_9X5, WindowType.GENERIC_9X6, WindowType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }

            is ServerWindowItemsPacket -> {
                // Null slots stay null in the list, so indices still line up with window slots.
                // Each non-null stack is looked up in items by its id, and that raw id is also
                // passed as the last argument.
                WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
                    it?.let {

                        val res = items[it.id]
                        WrappedItemStack(
                            res.first,
                            res.second,
                            it.amount,
                            it.nbt,
                            it.id
                        )
                    }
                })
            }

            is ServerSetSlotPacket -> {
                // Uses the same items lookup as the window-items branch. A null item in the packet
                // becomes a null stack in the wrapper.
                WrappedServerSetSlotPacket(
                    packet.windowId,
                    packet.slot,
                    packet.item?.let {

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
            }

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

            is ServerResourcePackSendPacket -> WrappedResourcePacketSend(
                packet.url,
                packet.hash
            )

            is ServerMultiBlockChangePacket -> WrappedServerMultiBlockChangePacket(
                packet.records.map {
                    // Keeps only the absolute position and the block state id of each record; both
                    // block-change branches build records the same way.
                    WrappedBlockChangeRecord(
                        it.position.x,
                        it.position.y,
                        it.position.z,
                        it.block.id
                    )
                })

            is ServerChunkDataPacket -> WrappedChunkDataPacket(
                packet.column.x,
                packet.column.z,
                ChunkWrapper_v1_14_2(packet.column.x, packet.column.z, packet.column)
            )

            is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ServerBlockChangePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(
                    packet.record.position.x,
                    packet.record.position.y,
                    packet.record.position.z,
                    packet.record.block.id
                )
            )

            is ServerMapDataPacket -> {
                // A map packet without data yields null, so it is not wrapped.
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

            is ServerEntityEffectPacket, is ServerEntityRemoveEffectPacket -> {
                // The inner when re-checks the type so each arm gets a smart cast. Given the outer
                // match, its else arm only serves to complete the when.
                when (packet) {
                    is ServerEntityEffectPacket -> WrappedEntityEffectPacket(
                        packet.entityId,
                        packet.effect.name,
                        packet.amplifier,
                        packet.duration
                    )

                    is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(
                        packet.entityId,
                        packet.effect.name
                    )

                    else -> null
                }
            }

            is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(
                packet.entityId,
                packet.attributes.map { attribute ->
                    WrappedAttribute(
                        attribute.type.name,
                        attribute.value,
                        attribute.modifiers.map { modifier -> WrappedAttributeModifier(modifier.amount, modifier.operation.ordinal) }
                    )
                }
            )

            is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(
                packet.pushX,
                packet.pushY,
                packet.pushZ
            )

            is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(
                packet.entityId,
                Vec3D(
                    packet.motionX,
                    packet.motionY,
                    packet.motionZ
                )
            )

            else -> null
        }
    }

    /**
     * Wraps a column's sections, each sixteen blocks tall, and resolves block state ids through
     * the outer handler's blockIdMap. getBlock picks the section with Math.floorDiv(y, 16) and
     * uses y % 16 inside it. For example, y = 37 reads section 2 at local height 5, and y = -1
     * gives index -1, which getOrNull turns into null. x and z are passed to the section
     * unchanged.
     */
    inner class ChunkWrapper_v1_14_2(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {
        private val chunks = column.chunks

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // A missing section, a null section, or an index past the end all give null. Otherwise
            // the stored state id is looked up in blockIdMap.
            chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y % 16, z)?.id?.let { blockId ->
                return blockIdMap[blockId]
            }

            // Reached only when there is no section or no block to read.
            return null
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class update runs first, before the section is written.
            super.setBlock(x, y, z, id)

            // Uses plain division here, which gives the same section as floorDiv for y of zero or
            // more; for example, y = 37 writes section 2 at local height 5. If the section is
            // missing, the write is silently skipped, but the super call above has still run.
            chunks.getOrNull(y / 16)?.blocks?.set(x, y % 16, z, BlockState(id))
        }
    }
}
