/*
 * Translates between the client's version-neutral packet wrappers and the 1.18 protocol packet
 * classes. Outgoing actions such as movement, chat, clicks and settings become serverbound packets
 * through send, while getPacketWrapper turns each recognised clientbound packet into a wrapper and
 * returns null for the rest. Login and respawn packets update minY and sectionCount from the
 * dimension tag, and later chunk packets rely on those values to know how many sections to read
 * and where y starts. Container content and slot packets store stateId, which window click and
 * drop packets send back.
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

import java.io.ByteArrayInputStream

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
 * Block, collision and item tables are read from the bundled resources once per handler and then
 * shared by chunk lookups, getCollisions and inventory mapping; stateId, sectionCount and minY are
 * mutable state kept across packets.
 */
class PacketHandler_v1_18(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
    private val LOG_TAG = "PacketHandler_v1_18"

    /**
     * Transaction id for command suggestion requests; the first request carries 1 and each later
     * one the next integer, because sendTabCompletePacket post-increments it.
     */
    private var tabRequests = 1

    /**
     * Indexed by block state id; getBlock returns null for ids outside its bounds instead of
     * throwing.
     */
    private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_18"))
    private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_18"))
    /**
     * Indexed by protocol item id; the two parts of each entry are passed first into
     * WrappedItemStack, followed by amount, nbt and the raw id.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_18"))
    /**
     * Last state id the server sent with container content or a slot update; windowClick and
     * windowDropItem send whatever value is held here, which stays 0 until the first such packet
     * arrives.
     */
    var stateId: Int = 0
    /**
     * Sections per chunk column for the current dimension, recomputed by updateDimensionType;
     * chunk packets read exactly this many sections, so it has to match the dimension the chunk
     * belongs to.
     */
    var sectionCount = 16 // Number of chunk sections
    /**
     * World y of the bottom of section 0; stays 0 until a dimension tag supplies min_y.
     */
    var minY = 0

    override fun getCollisions(): Array<Array<BoundingBox>> {
        return collisions
    }

    /**
     * Sends only the on-ground flag, with no position or rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(onGround))
    }

    override fun sendClientSettingsPacket(viewDistance: Int) {
        // Every setting is fixed apart from view distance: locale en_GB, full chat visibility,
        // only the cape skin part enabled and left-hand preference.
        send(
            ServerboundClientInformationPacket(
                "en_GB",
                viewDistance,
                ChatVisibility.FULL,
                true,
                listOf(SkinPart.CAPE),
                HandPreference.LEFT_HAND,
                false,
                false
            )
        )
    }

    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports ACCEPTED and then SUCCESSFULLY_LOADED back to back, so the server sees the pack as
     * loaded right away.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(
        x: Double,
        y: Double,
        z: Double,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ServerboundMovePlayerPosPacket(onGround, x, y, z))
    }

    override fun sendPlayerRotationPacket(
        yaw: Float,
        pitch: Float,
        onGround: Boolean,
        horizontalCollision: Boolean
    ) {
        send(ServerboundMovePlayerRotPacket(onGround, yaw, pitch))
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
        send(
            ServerboundMovePlayerPosRotPacket(
                onGround,
                x,
                y,
                z,
                yaw,
                pitch
            )
        )
    }

    override fun sendTabCompletePacket(message: String) {
        // Only slash commands are sent; plain chat text gets no suggestion request and does not
        // consume a transaction id.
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
     * When teleportId is null no acknowledgement is sent, but the position and rotation packet
     * still goes out, always with onGround false.
     */
    override fun sendClientTeleportConfirmPacket(
        x: Double,
        y: Double,
        z: Double,
        yaw: Float,
        pitch: Float,
        teleportId: Int?
    ) {
        // Confirm the teleport
        if (teleportId != null)
            send(ServerboundAcceptTeleportationPacket(teleportId))

        // Send player position/rotation packet
        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    override fun useItem(item: WrappedItemStack) {
        // Only the main hand is ever named in the packet.
        send(ServerboundUseItemPacket(Hand.MAIN_HAND))
    }

    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        // Drops from the held slot through a player action; DROP_ITEM throws one item and
        // DROP_ITEM_STACK the whole stack, and the packet carries position 0,0,0 facing DOWN.
        send(ServerboundPlayerActionPacket(
            if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
            Position(0, 0, 0),
            Direction.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(slot))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
        // TODO: Properly implement?
    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(windowId))
    }

    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        // Builds a CLICK_ITEM packet carrying the current stateId and the item rebuilt from
        // originalId, so the server receives the protocol id rather than the mapped one; nbt that
        // is not a CompoundTag is sent as none, and the changed-slot map is empty.
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.CLICK_ITEM, if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), emptyMap()))
    }

    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        // Drop clicks carry no item; singleDrop picks DROP_FROM_SELECTED, otherwise
        // DROP_SELECTED_STACK is used.
        send(ServerboundContainerClickPacket(windowId, stateId, slot, ContainerActionType.DROP_ITEM, if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK, null, emptyMap()))
    }

    /**
     * Inner class, so chunkMinY, chunkMaxY and getBlock read the handler's current minY and
     * blockIdMap on each call rather than values fixed when the chunk was built;
     * updateDimensionType asks the client to drop cached chunks when minY changes.
     */
    inner class ChunkWrapper_v1_18(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>): ChunkWrapper() {
        override val chunkMinY: Int get() {
            return minY
        }

        override val chunkMaxY: Int get() {
            // With minY -64 and 24 sections: -64 + 24 * 16 - 1 = 319; with minY 0 and 16 sections
            // it is 255.
            return minY + chunks.size * 16 - 1
        }

        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Shifts y so the lowest section starts at 0. With minY -64, y = 0 becomes relativeY = 64,
            // which is section 4, row 0. getOrNull yields null above the top section.
            val relativeY = y - minY
            // x and z are passed on unchanged, so they are local to the chunk; the section returns
            // a block state id, and an id outside blockIdMap yields null.
            return chunks.getOrNull(relativeY shr 4)?.getBlock(x, relativeY and 15, z)?.let {
                if (it in 0 until blockIdMap.size) blockIdMap[it] else null
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // Same shift as getBlock: with minY -64, y = -60 gives relativeY 4, which is section
            // 0, row 4.
            val relativeY = y - minY
            // The base class receives the shifted y, not the world y.
            super.setBlock(x, relativeY, z, id)
            // A section index past the end of the array gives null from getOrNull, so writes above
            // the top section change no section here.
            chunks.getOrNull(relativeY / 16)?.setBlock(x, relativeY % 16, z, id)
        }
    }

    private fun updateDimensionType(dimension: CompoundTag) {
        // Kept so cached chunks are only invalidated when the floor moves; a change of height
        // alone keeps them.
        val oldMinY = minY
        // Update minY
        minY = if (dimension.contains("min_y")) (dimension["min_y"] as IntTag).value else 0
        // Update sectionCount
        val height = if (dimension.contains("height")) (dimension["height"] as IntTag).value else 256
        // Counts sections from the one holding minY to the one holding the top block. With minY
        // -64 and height 384: ((384 - 64 - 1) shr 4) + 1 - (-64 shr 4) = 19 + 1 + 4 = 24; with the
        // defaults 0 and 256 it gives 16. A min_y or height tag of another type makes the IntTag
        // cast throw ClassCastException.
        sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)
        // Clear all cached chunks
        if (oldMinY != minY)
            // Cached chunks were split using the old minY, so the client is told to discard them.
            mc_client.onChunkDataChanged()
    }

    /**
     * Seed order fixes the indices reported to wrappers: after the subtraction in the login and
     * respawn branches, the_nether gives -1, overworld 0 and the_end 1. Unknown world names are
     * appended on first sight, so the first one reports 2 and each repeat reuses its index.
     */
    private val dimensions = mutableListOf("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end")

    /**
     * Returns null for packet types not listed, for player list actions other than add, remove and
     * display name, and for map packets without data; the non-null assertions throw
     * NullPointerException if the library leaves those fields null.
     */
    override fun getPacketWrapper(packet: Packet) : GenericWrappedPacket? {
        return when(packet) {
            is ClientboundCustomPayloadPacket -> WrappedServerPluginMessagePacket(packet.channel!!, packet.data!!)
            is ClientboundChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message!!)
            is ClientboundResourcePackPacket -> WrappedResourcePacketSend(packet.url!!, packet.hash!!)
            is ClientboundHelloPacket -> WrappedEncryptionRequestPacket()
            is ClientboundLoginPacket -> {
                // The lookup runs before the dimension update here and after it in the respawn
                // branch; the two steps touch different state, so the order between them does not
                // matter.
                var worldIndex = dimensions.indexOf(packet.worldName)
                if (worldIndex == -1) {
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName!!)
                }

                // Sets sectionCount and minY, so it has to run before any chunk of the new world
                // is decoded.
                updateDimensionType(packet.dimension)

                // The third argument is true when the dimension tag holds a nonzero ultrawarm
                // byte; without that ByteTag it falls back to the name, so minecraft:the_nether
                // becomes the_nether after the colon and gives true.
                WrappedServerJoinGamePacket(
                    packet.entityId,
                    worldIndex - 1,
                    (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName!!.substringAfter(':') == "the_nether")
                )
            }
            is ClientboundRespawnPacket -> {
                // Respawn can switch dimensions, so the height data is refreshed just as on login.
                updateDimensionType(packet.dimension)

                var worldIndex = dimensions.indexOf(packet.worldName)
                if (worldIndex == -1) {
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName!!)
                }

                WrappedServerRespawnPacket(
                    worldIndex - 1,
                    (packet.dimension["ultrawarm"] as? ByteTag)?.value?.let { it.toInt() != 0 } ?: (packet.worldName!!.substringAfter(':') == "the_nether")
                )
            }
            is ClientboundPlayerInfoPacket -> {
                // The action becomes a plain int: ADD_PLAYER 0, UPDATE_DISPLAY_NAME 1,
                // REMOVE_PLAYER 2; any other action drops the whole packet by returning null from
                // getPacketWrapper.
                WrappedServerPlayerListEntryPacket(
                    when(packet.action) {
                        PlayerListEntryAction.ADD_PLAYER -> 0
                        PlayerListEntryAction.REMOVE_PLAYER -> 2
                        PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                        else -> return null
                    },
                    packet.entries.map {
                        Entry(
                            it.profile?.id,
                            it.profile?.name,
                            it.displayName,
                            try {
                                // The textures property is Base64 JSON, and the skin URL is read
                                // from textures.SKIN.url. A missing profile, property or key, bad
                                // Base64 or bad JSON all land in the catch and give a null URL
                                // while the entry itself is kept.
                                JSONObject(String(Base64.decode(it.profile?.getProperty("textures")!!.value!!, 0))).getJSONObject("textures").getJSONObject("SKIN").getString("url")
                            } catch (e: Exception) { null }
                        )
                    }
                )
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // Each record keeps the position's coordinates and the raw block state id.
                WrappedServerMultiBlockChangePacket(packet.entries.map { WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block) })
            }
            is ClientboundBlockUpdatePacket -> {
                WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.entry.position.x, packet.entry.position.y, packet.entry.position.z, packet.entry.block))
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are converted by enum name, so a library flag with no same-named
                // WrappedPositionElement makes valueOf throw IllegalArgumentException.
                WrappedServerPlayerPositionRotationPacket(packet.x!!, packet.y!!, packet.z!!, packet.yaw, packet.pitch, packet.relative.map { WrappedPositionElement.valueOf(it.name) }, packet.teleportId)
            }
            is ClientboundCommandSuggestionsPacket -> {
                WrappedServerTabCompletePacket(packet.matches!!, packet.start!!, packet.length!!)
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Sections are stored one after another in the same buffer
                val dataIn: NetInput = StreamNetInput(ByteArrayInputStream(packet.chunkData))
                // Reads sectionCount sections in order from the start of the buffer; the count
                // comes from the last login or respawn dimension, not from the packet itself.
                val chunks = Array(sectionCount) {
                    ChunkSection.read(dataIn, 14)
                }
                // The wrapper holds the decoded sections directly, so later setBlock calls edit
                // them in place.
                WrappedChunkDataPacket(packet.x, packet.z, ChunkWrapper_v1_18(packet.x, packet.z, chunks))
            }
            is ClientboundForgetLevelChunkPacket -> {
                WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundSetEntityMotionPacket -> {
                WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
            }
            is ClientboundOpenScreenPacket -> {
                // Only the seven GENERIC_* container types become GENERIC_INVENTORY, and every
                // other type is reported as UNUSED; the title is turned into a Component with
                // DefaultComponentSerializer.
                WrappedServerOpenWindowPacket(
                    packet.containerId,
                    when(packet.type) {
                        ContainerType.GENERIC_3X3,
                        ContainerType.GENERIC_9X1,
                        ContainerType.GENERIC_9X2,
                        ContainerType.GENERIC_9X3,
                        ContainerType.GENERIC_9X4,
                        ContainerType.GENERIC_9X5,
                        ContainerType.GENERIC_9X6 -> WrappedWindowType.GENERIC_INVENTORY

                        else -> WrappedWindowType.UNUSED
                    },
                    DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ClientboundContainerClosePacket -> WrappedServerCloseWindowPacket(packet.containerId)
            is ClientboundContainerSetContentPacket -> {
                // Stored before mapping, so the next click or drop carries the id of this
                // snapshot.
                stateId = packet.stateId
                // Empty slots stay null; each filled one is mapped through items by its protocol
                // id, which is also kept as the last argument so windowClick can send it back.
                WrappedServerWindowItemsPacket(packet.containerId, packet.items.map {
                    it?.let { item ->
                        val mappedItem = items[item.id]
                        WrappedItemStack(mappedItem.first, mappedItem.second, item.amount, item.nbt, item.id)
                    }
                })
            }
            is ClientboundContainerSetSlotPacket -> {
                // Slot updates refresh stateId the same way as full content updates.
                stateId = packet.stateId
                WrappedServerSetSlotPacket(packet.containerId, packet.slot, packet.item?.let { item ->
                    val mappedItem = items[item.id]
                    WrappedItemStack(mappedItem.first, mappedItem.second, item.amount, item.nbt, item.id)
                })
            }
            is ClientboundSetCarriedItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            is ClientboundPingPacket -> {
                WrappedServerPingPacket(packet.id)
            }
            is ClientboundExplodePacket -> {
                // Only the knockback vector is kept from the explosion.
                WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
            }
            is ClientboundMapItemDataPacket -> packet.data?.let { WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data) }
            is ClientboundSetHealthPacket -> WrappedServerPlayerHealthPacket(packet.health!!, packet.food, packet.saturation)
            is ClientboundUpdateMobEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect!!.name, packet.amplifier, packet.duration)
            is ClientboundRemoveMobEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect!!.name)
            is ClientboundUpdateAttributesPacket -> {
                WrappedUpdateAttributesPacket(packet.entityId, packet.attributes.map {
                    // Attributes pass their identifier string, while modifier operations are
                    // passed by enum ordinal, so the wrapper depends on the library's declaration
                    // order of that enum.
                    WrappedAttribute(it.type.identifier, it.value, it.modifiers.map { m -> WrappedAttributeModifier(m.amount, m.operation.ordinal) })
                })
            }
            else -> null
        }
    }
}
