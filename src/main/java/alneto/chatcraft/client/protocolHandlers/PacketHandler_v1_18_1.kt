/*
 * Translates between the client's version-neutral packet wrappers and the 1.18 protocol classes.
 * The overriding action methods turn outgoing requests into serverbound packets, and
 * getPacketWrapper maps each received packet to a wrapper, or to null when the packet is not
 * handled. Block, collision and item tables are loaded once at construction and then looked up by
 * id when chunks and inventory contents are wrapped. Login and respawn packets set minY and
 * sectionCount from the dimension tag, and chunk parsing and ChunkWrapper_v1_18 read those fields,
 * so a dimension packet must be wrapped before the chunks that belong to it. Container content and
 * slot packets record stateId, which later container clicks and drops send back.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_18.protocol.data.game.ClientCommand
import com.github.steveice10.mc.v1_18.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_18.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_18.protocol.data.game.chunk.ChunkSection
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.`object`.Direction
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.player.HandPreference
import com.github.steveice10.mc.v1_18.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_18.protocol.data.game.inventory.ClickItemAction
import com.github.steveice10.mc.v1_18.protocol.data.game.inventory.ContainerActionType
import com.github.steveice10.mc.v1_18.protocol.data.game.inventory.ContainerType
import com.github.steveice10.mc.v1_18.protocol.data.game.inventory.DropItemAction
import com.github.steveice10.mc.v1_18.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_18.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundChatPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundCustomPayloadPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundPingPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundPlayerInfoPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundResourcePackPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.ClientboundRespawnPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.ClientboundRemoveMobEffectPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.ClientboundSetEntityMotionPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.ClientboundUpdateAttributesPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.ClientboundUpdateMobEffectPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.player.ClientboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.inventory.ClientboundContainerClosePacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundExplodePacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundForgetLevelChunkPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.clientbound.level.ClientboundSectionBlocksUpdatePacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundChatPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundClientInformationPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundCustomPayloadPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundPongPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.ServerboundResourcePackPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket
import com.github.steveice10.mc.v1_18.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket
import com.github.steveice10.mc.v1_18.protocol.packet.login.clientbound.ClientboundHelloPacket
import com.github.steveice10.opennbt.common.tag.builtin.ByteTag
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag
import com.github.steveice10.opennbt.common.tag.builtin.IntTag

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

import org.geysermc.mcprotocollib.network.io.NetInput
import org.geysermc.mcprotocollib.network.io.stream.StreamNetInput
import org.geysermc.mcprotocollib.network.packet.Packet
import org.json.JSONObject

/**
 * Protocol handler whose state (tab request counter, stateId, minY, sectionCount and the dimension
 * list) belongs to one handler instance and is updated as packets are wrapped.
 */
class PacketHandler_v1_18_1(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_18"

    // Tab complete request ids
    private var tabRequests = 1

    /**
     * Lookup tables read from bundled resources when the handler is created: blockIdMap is indexed
     * by block state id in getBlock, collisions is handed out by getCollisions, and items is
     * indexed by item id when inventory packets are wrapped.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_18"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_18"))
    private val items = ProtocolUtils.readItems(resources.open("items_v1_18"))

    /**
     * Last container state id received from a content or slot packet, starting at 0 until one
     * arrives; windowClick and windowDropItem send it back to the server.
     */
    var stateId = 0

    /**
     * Declared inner so it can read the handler's minY and blockIdMap. minY is read live, not
     * copied, so after a dimension change an older chunk reports the new bottom height.
     */
    inner class ChunkWrapper_v1_18(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>) : ChunkWrapper() {
        override val chunkMinY: Int
            get() = minY

        /**
         * Top block Y covered by the sections, e.g. minY -64 with 24 sections gives -64 + 384 - 1
         * = 319.
         */
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1

        /**
         * Converts a world Y into a section index and a local Y. For example, with minY -64 and y
         * 70, indexY is 134, the section is 8 and the local Y is 6. The result is null when the
         * section does not exist or when the stored id is outside blockIdMap.
         */
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            val indexY = y - minY
            // floorDiv keeps Y values below minY negative, so getOrNull below returns null for
            // them rather than selecting section 0.
            val chunkY = Math.floorDiv(indexY, 16)

            // A section index outside the array yields null instead of throwing.
            return chunks.getOrNull(chunkY)?.run {
                val blockId = getBlock(x, indexY % 16, z)
                if (blockId in blockIdMap.indices) {
                    blockIdMap[blockId]
                } else {
                    null
                }
            }
        }

        /**
         * The base class receives Y already offset by minY, and the matching section, if any, is
         * then updated at its local Y.
         */
        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            val indexY = y - minY
            super.setBlock(x, indexY, z, id)

            chunks.getOrNull(indexY / 16)?.run {
                setBlock(x, indexY % 16, z, id)
            }
        }
    }

    override fun getCollisions() = collisions

    /**
     * Only onGround is carried by this packet; horizontalCollision is not sent.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    /**
     * Every setting is fixed except the view distance: locale, full chat visibility, only the cape
     * skin part and the left hand preference.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket("en_GB", viewDistance, ChatVisibility.FULL, true,
            listOf(SkinPart.CAPE), HandPreference.LEFT_HAND, false, false))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED, in that order, without downloading anything;
     * the packet and hash arguments are ignored.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * The movement packets here carry onGround and the coordinates or angles; horizontalCollision
     * is dropped.
     */
    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(onGround, yaw, pitch))
    }

    override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerPosRotPacket(onGround, x, y, z, yaw, pitch))
    }

    /**
     * Only commands starting with '/' are sent. Each request gets the next id from tabRequests, so
     * the first is 1, then 2, and so on.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(tabRequests++, message))
        }
    }

    override fun _sendMessage(message: String, component: Component?) {
        send(ServerboundChatPacket(message))
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(channel, data))
    }

    /**
     * The teleport id is confirmed only when the server supplied one. A position and rotation
     * packet with onGround false is sent in both cases.
     */
    override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(teleportId))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Always uses the main hand; the item argument is not used to build the packet.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(Hand.MAIN_HAND))
    }

    /**
     * The x, y and z arguments are not sent: the action uses the origin position and DOWN.
     * singleDrop picks dropping one item or the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ServerboundPlayerActionPacket(
            if (singleDrop) {
                PlayerAction.DROP_ITEM
            } else {
                PlayerAction.DROP_ITEM_STACK
            }, Position(0, 0, 0), Direction.DOWN))
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // Unused
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    /**
     * Rebuilds the clicked item from its protocol id, amount and NBT; the NBT is passed only when
     * it is a CompoundTag, otherwise null. The stateId sent is the one from the latest content or
     * slot packet.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM,
            if (leftClick) { ClickItemAction.LEFT_CLICK } else { ClickItemAction.RIGHT_CLICK }, ItemStack(
            item.originalId, item.amount, item.nbt as? CompoundTag), emptyMap()))
    }

    /**
     * No item is attached to a drop click. singleDrop chooses dropping from the selected slot or
     * dropping the selected stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM,
            if (singleDrop) { DropItemAction.DROP_FROM_SELECTED } else { DropItemAction.DROP_SELECTED_STACK }, null, emptyMap()))
    }

    /**
     * Bottom block Y and number of 16-block sections of the current dimension, set by
     * updateDimensionType and read when chunks are built and queried.
     */
    var minY = 0
    var sectionCount = 0

    /**
     * Reads min_y and height from the dimension tag, defaulting to 0 and 256. Each tag is cast to
     * IntTag, so a tag present with another type throws.
     */
    private fun updateDimensionType(dimension: CompoundTag) {
        val oldMinY = minY
        minY = if (dimension.contains("min_y")) {
            (dimension["min_y"] as IntTag).value
        } else {
            0
        }

        val height = if (dimension.contains("height")) {
            (dimension["height"] as IntTag).value
        } else {
            256
        }

        // Counts the sections spanned from minY to the top block. For minY -64 and height 384 this
        // is (319 shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24; with the defaults it is 15 + 1 - 0 =
        // 16.
        sectionCount = ((minY + height - 1) shr 4) + 1 - (minY shr 4)

        // The client is notified only when the bottom height changed, not when only the height
        // changed.
        if (oldMinY != minY) {
            mc_client.onChunkDataChanged()
        }
    }

    /**
     * World names whose position minus one becomes the dimension number: the nether gives -1, the
     * overworld 0 and the end 1. A name not seen before is appended, so the first extra world gets
     * 2. Entries are never removed, so the numbers stay stable for the life of the handler.
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    /**
     * Returns null for any packet type not listed, for player info actions other than add, remove
     * and display name update, and for map packets without data.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        return when (packet) {
            is ClientboundLoginPacket -> {
                // Login and respawn share the lookup-or-append logic on the dimensions list, so
                // both give the same number for a given world name.
                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }

                updateDimensionType(packet.dimension)
                // A non-zero ultrawarm byte marks the world as hot. If the tag is missing or is
                // not a ByteTag, the fallback is whether the name after the colon is the_nether.
                WrappedServerJoinGamePacket(packet.entityId, index - 1,
                    (packet.dimension["ultrawarm"] as? ByteTag)?.value?.run {
                        toInt() != 0
                    } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ClientboundChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
            is ClientboundCommandSuggestionsPacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            is ClientboundPlayerInfoPacket -> WrappedServerPlayerListEntryPacket(
                when (packet.action) {
                    // Actions are renumbered for the wrapper: add is 0, display name update is 1
                    // and remove is 2. Any other action returns null from getPacketWrapper itself,
                    // not just from this expression.
                    PlayerListEntryAction.ADD_PLAYER -> 0
                    PlayerListEntryAction.REMOVE_PLAYER -> 2
                    PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    else -> return null
                },
                packet.entries.map {
                    // The profile id and name are null when the entry has no profile.
                    Entry(
                        it.profile?.id,
                        it.profile?.name,
                        it.displayName,
                        it.profile?.getProperty("textures")?.value?.let {
                            // The textures property is Base64 text holding JSON; the skin URL is
                            // read from textures.SKIN.url.
                            try {
                                JSONObject(Base64.decode(it, 0).toString(Charsets.UTF_8))
                                    .getJSONObject("textures")
                                    .getJSONObject("SKIN")
                                    .getString("url")
                            } catch (ex: Exception) {
                                // Bad Base64, invalid JSON or a missing key leaves the skin URL
                                // null instead of failing the whole packet.
                                null
                            }
                        }
                    )
                }
            )
            is ClientboundPlayerPositionPacket -> WrappedServerPlayerPositionRotationPacket(
                packet.x, packet.y, packet.z, packet.yaw, packet.pitch,
                packet.relative.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId
            )
            is ClientboundHelloPacket -> WrappedEncryptionRequestPacket()
            is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
            is ClientboundOpenScreenPacket -> WrappedServerOpenWindowPacket(packet.containerId, when (packet.type) {
                // Only the generic chest-style grids and the 3x3 grid become GENERIC_INVENTORY;
                // the title component is deserialized in either case.
                ContainerType.GENERIC_9X1, ContainerType.GENERIC_9X2, ContainerType.GENERIC_9X3,
                ContainerType.GENERIC_9X4, ContainerType.GENERIC_9X5, ContainerType.GENERIC_9X6,
                ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                else -> {
                    // Every other container type is reported as UNUSED.
                    WrappedWindowType.UNUSED
                }
            }, DefaultComponentSerializer.get().deserialize(packet.name))
            is ClientboundContainerSetContentPacket -> {
                // Remembering the state id here keeps later clicks in step with the contents the
                // server last sent.
                stateId = packet.stateId
                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map {
                    // Empty slots stay null. For a filled slot the item table entry is looked up
                    // by protocol id, and its two parts are combined with the amount, the NBT and
                    // the original id.
                    it?.let {
                        items[it.id].run {
                            WrappedItemStack(first, second, it.amount, it.nbt, it.id)
                        }
                    }
                })
            }
            is ClientboundContainerSetSlotPacket -> {
                // Single slot updates also carry a state id, which overwrites the one from the
                // last full content packet.
                stateId = packet.stateId
                // A null item yields a null stack; otherwise the table is looked up by the item's
                // id, as for full contents.
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.run {
                    items[id].run {
                        WrappedItemStack(first, second, amount, nbt, id)
                    }
                })
            }
            is ClientboundSetCarriedItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ClientboundContainerClosePacket -> WrappedServerCloseWindowPacket(packet.containerId)
            is ClientboundRespawnPacket -> {
                // Updates minY and sectionCount before the dimension number is derived, so chunks
                // parsed after this packet use the new layout.
                updateDimensionType(packet.dimension)

                var index = dimensions.indexOf(packet.worldName)
                if (index == -1) {
                    index = dimensions.size
                    dimensions.add(packet.worldName)
                }

                // The dimension number and hot-world flag are derived the same way as for login.
                WrappedServerRespawnPacket(index - 1,
                 (packet.dimension["ultrawarm"] as? ByteTag)?.value?.run {
                    toInt() != 0
                } ?: (packet.worldName.substringAfter(':') == "the_nether"))
            }
            is ClientboundSetHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
            is ClientboundResourcePackPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
            is ClientboundSectionBlocksUpdatePacket -> WrappedServerMultiBlockChangePacket(
                packet.entries.map {
                    // Each record copies the absolute block coordinates and the new block id from
                    // the entry.
                    WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block)
                })
            is ClientboundBlockUpdatePacket -> WrappedServerBlockChangePacket(
                WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            is ClientboundLevelChunkWithLightPacket -> {
                // All sections are read from one stream in order, so sectionCount from the latest
                // dimension packet decides how many are read. A dimension packet must therefore
                // come first.
                val dataIn: NetInput = StreamNetInput(packet.chunkData.inputStream())
                WrappedChunkDataPacket(packet.x, packet.z,
                    ChunkWrapper_v1_18(packet.x, packet.z, Array(sectionCount) {
                        // Array index 0 is the section starting at minY; getBlock and setBlock
                        // rely on this order.
                        ChunkSection.read(dataIn, 14)
                    }))
            }
            is ClientboundForgetLevelChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
            is ClientboundMapItemDataPacket -> packet.data?.run {
                // Carries the mapId with the column, row, offset and pixel data of the update.
                WrappedMapDataPacket(packet.mapId, columns, rows, x, y, data)
            }
            is ClientboundUpdateMobEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
            is ClientboundRemoveMobEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
            is ClientboundUpdateAttributesPacket -> WrappedUpdateAttributesPacket(packet.entityId,
                packet.attributes.map { a ->
                    WrappedAttribute(a.type.identifier, a.value, a.modifiers.map {
                        // The modifier operation is passed by its enum ordinal, so the wrapper
                        // depends on the order of that enum.
                        WrappedAttributeModifier(it.amount, it.operation.ordinal)
                    })
                })
            is ClientboundExplodePacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            is ClientboundSetEntityMotionPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            is ClientboundPingPacket -> WrappedServerPingPacket(packet.id)
            else -> return null
        }
    }
}
