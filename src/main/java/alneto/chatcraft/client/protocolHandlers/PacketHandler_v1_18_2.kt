/*
 * Adapts the client to the 1.18 packet classes of the steveice10 protocol library. The shared
 * handler's outgoing actions become concrete serverbound packets here, and getPacketWrapper turns
 * incoming clientbound packets into the wrapper types the rest of the client consumes. Block
 * states, collision shapes and item entries are loaded from bundled resources at construction and
 * used to resolve IDs found in chunks and inventories. Chunk decoding and ChunkWrapper_v1_18
 * depend on minY and sectionCount, which only login and respawn packets set through
 * updateDimensionType. Container packets store stateId, and later click packets echo it back.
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
 * Passes client, mods and resources to BasePacketHandler; resources is also read directly below to
 * load the lookup tables.
 */
class PacketHandler_v1_18_2(
        client: MinecraftClient,
        mods: List<Mod>,
        resources: RawResources
) : BasePacketHandler(client, mods, resources) {

    private val LOG_TAG = "PacketHandler_v1_18"

    /**
     * Next ID for command suggestion requests. It starts at 1 and is post-incremented per sent
     * request, so requests carry 1, 2, 3 and so on.
     */
    private var tabRequests = 1

    /**
     * Indexed by block state ID as read from chunk sections; getBlock bounds-checks against it, so
     * unknown IDs give null rather than an exception.
     */
    private val blockIdMap: Array<Block> = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_18"))
    /**
     * Returns the shape table loaded on the next line; as a function it is read at call time, so
     * its position ahead of the collisions declaration doesn't matter once construction has
     * finished.
     */
    override fun getCollisions() = collisions
    private val collisions: Array<Array<BoundingBox>> = ProtocolUtils.readShapes(resources.open("collisions_v1_18"))
    /**
     * Lookup table indexed by item ID; each entry is a pair whose first and second components are
     * copied into WrappedItemStack by the container packet branches.
     */
    private val items = ProtocolUtils.readItems(resources.open("items_v1_18"))
    /**
     * Container state ID from the server's latest set-content or set-slot packet; both click
     * packets echo it. Stays 0 until the first such packet arrives.
     */
    var stateId = 0

    /**
     * Reports only the on-ground flag, with no position or rotation.
     */
    override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerStatusOnlyPacket(
                onGround
        ))
    }

    /**
     * Sends fixed options: locale en_GB, full chat visibility, true for the flag after it, only
     * the cape skin part, left main hand and false for the two trailing flags; only the view
     * distance comes from the caller.
     */
    override fun sendClientSettingsPacket(viewDistance: Int) {
        send(ServerboundClientInformationPacket(
            "en_GB",
            viewDistance,
            ChatVisibility.FULL,
            true,
            listOf(SkinPart.CAPE),
            HandPreference.LEFT_HAND,
            false,
            false
        ))
    }

    /**
     * Answers a ping with the same ID, which getPacketWrapper takes from ClientboundPingPacket.
     */
    override fun sendPongPacket(id: Int) {
        send(ServerboundPongPacket(id))
    }

    /**
     * Reports the pack as accepted and then as successfully loaded, in that order; these status
     * packets carry only the status, so neither the URL nor the hash is sent.
     */
    override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
        send(ServerboundResourcePackPacket(ResourcePackStatus.ACCEPTED))
        send(ServerboundResourcePackPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
    }

    override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
        // The packet takes onGround first, ahead of the coordinates, unlike this method's
        // parameter order.
        send(ServerboundMovePlayerPosPacket(
                onGround,
                x,
                y,
                z
        ))
    }

    override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
        send(ServerboundMovePlayerRotPacket(
                onGround,
                yaw,
                pitch
        ))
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
        send(ServerboundMovePlayerPosRotPacket(
                onGround,
                x,
                y,
                z,
                yaw,
                pitch
        ))
    }

    /**
     * Only slash-prefixed input is sent; plain chat text returns without a request and without
     * consuming a request ID.
     */
    override fun sendTabCompletePacket(message: String) {
        if (message.startsWith('/')) {
            send(ServerboundCommandSuggestionPacket(
                    tabRequests++,
                    message
            ))
        }
    }

    /**
     * Only the plain string goes to the server; the component argument is not used by this packet.
     */
    override fun _sendMessage(message: String, component: Component?) {
        send(ServerboundChatPacket(
            message
        ))
    }

    override fun respawn() {
        send(ServerboundClientCommandPacket(ClientCommand.RESPAWN))
    }

    override fun sendPluginMessage(channel: String, data: ByteArray) {
        send(ServerboundCustomPayloadPacket(
            channel,
            data
        ))
    }

    /**
     * Acknowledges the teleport only when the server supplied an ID, then always echoes the
     * position and rotation with onGround false, so the position packet is sent even for a null
     * ID.
     */
    override fun sendClientTeleportConfirmPacket(
            x: Double,
            y: Double,
            z: Double,
            yaw: Float,
            pitch: Float,
            teleportId: Int?
    ) {
        if (teleportId != null) {
            send(ServerboundAcceptTeleportationPacket(
                    teleportId
            ))
        }

        sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
    }

    /**
     * Uses the main hand; the packet carries no item data.
     */
    override fun useItem(item: WrappedItemStack) {
        send(ServerboundUseItemPacket(
                Hand.MAIN_HAND
        ))
    }

    /**
     * singleDrop chooses between dropping one item and dropping the whole stack.
     */
    override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
        send(ServerboundPlayerActionPacket(
                if (singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK,
                Position(0, 0, 0),
                Direction.DOWN
        ))
    }

    override fun setItemInHand(slot: Int) {
        send(ServerboundSetCarriedItemPacket(
                slot
        ))
    }

    override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {

    }

    override fun closeWindow(windowId: Int) {
        send(ServerboundContainerClosePacket(
                windowId
        ))
    }

    /**
     * Rebuilds the clicked item from originalId, which the container branches of getPacketWrapper
     * copy from the server's item ID, so the ID sent matches what the server sent. An nbt value
     * that isn't a CompoundTag becomes null. The empty map lists no changed slots, and stateId is
     * the value from the latest container packet.
     */
    override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
        send(ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.CLICK_ITEM,
                if (leftClick) ClickItemAction.LEFT_CLICK else ClickItemAction.RIGHT_CLICK,
                ItemStack(
                        item.originalId,
                        item.amount,
                        item.nbt as? CompoundTag
                ),
                mapOf()
        ))
    }

    /**
     * Drop clicks send no carried item; singleDrop picks between dropping one item from the
     * selected slot and dropping the whole stack.
     */
    override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
        send(ServerboundContainerClickPacket(
                windowId,
                stateId,
                slot,
                ContainerActionType.DROP_ITEM,
                if (singleDrop) DropItemAction.DROP_FROM_SELECTED else DropItemAction.DROP_SELECTED_STACK,
                null,
                mapOf()
        ))
    }

    /**
     * Converts one clientbound packet into its wrapper, or returns null when there is nothing to
     * report. That covers unmatched packet types, player-list actions other than add, display-name
     * update and remove, and map packets without data. Some branches also update state:
     * dimensions, minY and sectionCount on login and respawn, and stateId on container packets.
     */
    override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
        when(packet) {
            is ClientboundLoginPacket -> {
                // Looks up the world name in dimensions. An unseen name is appended, so its index
                // is the list size before adding: 3 for the first custom world, which is reported
                // as 2 after the shift below.
                var worldIndex = dimensions.indexOf(packet.worldName)
                if(worldIndex == -1) { // add world to the list
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName)
                }

                // Sets minY and sectionCount from the dimension tag; later chunk packets are
                // decoded with these values.
                updateDimensionType(packet.dimension)

                // The nether flag is the dimension's ultrawarm byte when present, with nonzero
                // meaning true. Without that tag it falls back to whether the world name after ':'
                // is the_nether; substringAfter returns the whole name when there is no ':'.
                return WrappedServerJoinGamePacket(
                        packet.entityId,
                        worldIndex - 1, // nether -1, overworld 0, end 1
                        (packet.dimension.get("ultrawarm") as? ByteTag)?.value?.let { it.toInt() != 0 }
                                ?: (packet.worldName.substringAfter(':') == "the_nether")
                )
            }
            is ClientboundChatPacket -> {
                return WrappedServerChatPacket(packet.type.name, packet.message)
            }
            is ClientboundCommandSuggestionsPacket -> {
                return WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
            }
            is ClientboundPlayerInfoPacket -> {
                // Maps the three handled list actions to 0 for add, 1 for display-name update and
                // 2 for remove; any other action returns null from getPacketWrapper, so the packet
                // is dropped.
                val action = when {
                    packet.action == PlayerListEntryAction.REMOVE_PLAYER -> 2
                    packet.action == PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
                    packet.action == PlayerListEntryAction.ADD_PLAYER -> 0
                    else -> return null
                }

                return WrappedServerPlayerListEntryPacket(action, packet.entries.map { entry ->
                    val textureBase64 = entry.profile?.getProperty("textures")?.value
                    // Decodes the textures property from Base64 as JSON and reads
                    // textures.SKIN.url. Any exception, such as invalid Base64 or a missing key,
                    // gives a null URL instead of failing the whole packet.
                    val url = if(textureBase64 != null) try {
                        JSONObject(String(Base64.decode(textureBase64, 0)))
                                .getJSONObject("textures").getJSONObject("SKIN").getString("url")
                        // null when there's no skin
                    } catch(ex: Exception) {
                        null
                    } else null

                    // Profile fields are read null-safely, so an entry without a profile yields a
                    // null ID and name but keeps its display name.
                    Entry(
                            entry.profile?.id,
                            entry.profile?.name,
                            entry.displayName,
                            url
                    )
                })
            }
            is ClientboundPlayerPositionPacket -> {
                // Relative flags are matched to WrappedPositionElement by enum name; valueOf
                // throws if a name has no counterpart there.
                return WrappedServerPlayerPositionRotationPacket(
                        packet.x,
                        packet.y,
                        packet.z,
                        packet.yaw,
                        packet.pitch,
                        packet.relative.map { WrappedPositionElement.valueOf(it.name) },
                        packet.teleportId
                )
            }
            is ClientboundHelloPacket -> {
                // Carries no data from the packet.
                return WrappedEncryptionRequestPacket()
            }
            is ClientboundCustomPayloadPacket -> {
                return WrappedServerPluginMessagePacket(packet.channel, packet.data)
            }
            is ClientboundOpenScreenPacket -> {
                // Only the generic grid containers and the 3x3 container are reported as
                // GENERIC_INVENTORY; every other type becomes UNUSED. The title is deserialized
                // from the packet's name string.
                return WrappedServerOpenWindowPacket(
                        packet.containerId,
                        when(packet.type) {
                            ContainerType.GENERIC_9X1,
                            ContainerType.GENERIC_9X2,
                            ContainerType.GENERIC_9X3,
                            ContainerType.GENERIC_9X4,
                            ContainerType.GENERIC_9X5,
                            ContainerType.GENERIC_9X6,
                            ContainerType.GENERIC_3X3 -> WrappedWindowType.GENERIC_INVENTORY
                            else -> WrappedWindowType.UNUSED
                        },
                        DefaultComponentSerializer.get().deserialize(packet.name)
                )
            }
            is ClientboundContainerSetContentPacket -> {
                // Stored before wrapping, so the next windowClick or windowDropItem echoes this
                // container's latest state ID.
                stateId = packet.stateId
                return WrappedServerWindowItemsPacket(packet.containerId, packet.items.map {
                    // Empty slots stay null. Other stacks take the first two table fields from
                    // items by ID and keep the raw ID as the last argument, which windowClick
                    // later sends back.
                    if(it == null) null else {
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
            is ClientboundContainerSetSlotPacket -> {
                // A single-slot change advances stateId the same way a full content update does.
                stateId = packet.stateId
                return WrappedServerSetSlotPacket(
                        packet.containerId,
                        packet.slot,
                        packet.item.let {
                            if(it == null) null
                            else {
                                val res = items[it.id]
                                WrappedItemStack(
                                        res.first,
                                        res.second,
                                        it.amount,
                                        it.nbt,
                                        it.id
                                )
                            }
                        }
                )
            }
            is ClientboundSetCarriedItemPacket -> {
                return WrappedServerPlayerChangeHeldItemPacket(packet.slot)
            }
            is ClientboundContainerClosePacket -> {
                return WrappedServerCloseWindowPacket(packet.containerId)
            }
            is ClientboundRespawnPacket -> {
                // Dimension height is applied first, then the world index is resolved exactly as
                // on login, with the same minus-one shift and ultrawarm fallback.
                updateDimensionType(packet.dimension)

                var worldIndex = dimensions.indexOf(packet.worldName)
                if(worldIndex == -1) { // add world to the list
                    worldIndex = dimensions.size
                    dimensions.add(packet.worldName)
                }

                return WrappedServerRespawnPacket(
                        worldIndex - 1,
                        (packet.dimension.get("ultrawarm") as? ByteTag)?.value?.let { it.toInt() != 0 }
                                ?: (packet.worldName.substringAfter(':') == "the_nether")

                )
            }
            is ClientboundSetHealthPacket -> {
                return WrappedServerPlayerHealthPacket(
                        packet.health,
                        packet.food,
                        packet.saturation
                )
            }
            is ClientboundResourcePackPacket -> {
                return WrappedResourcePacketSend(packet.url, packet.hash)
            }
            is ClientboundSectionBlocksUpdatePacket -> {
                // Copies each entry's position and raw block value into a record, in packet order.
                return WrappedServerMultiBlockChangePacket(
                        packet.entries.map {
                            WrappedBlockChangeRecord(
                                    it.position.x,
                                    it.position.y,
                                    it.position.z,
                                    it.block
                            )
                        }
                )
            }
            is ClientboundBlockUpdatePacket -> {
                return WrappedServerBlockChangePacket(
                        WrappedBlockChangeRecord(
                                packet.entry.position.x,
                                packet.entry.position.y,
                                packet.entry.position.z,
                                packet.entry.block
                        )
                )
            }
            is ClientboundLevelChunkWithLightPacket -> {
                // Reads sectionCount sections in order from the chunk data. A dimension with min_y
                // -64 and height 384 yields 24 sections; before any login or respawn, sectionCount
                // is 0 and nothing is read.
                val rawData = packet.chunkData
                val dataIn: NetInput = StreamNetInput(ByteArrayInputStream(rawData))
                val chunks = Array(sectionCount) {
                    ChunkSection.read(dataIn, 14) // global palette bits
                }
                // The wrapper holds the decoded sections and reads minY from this handler on each
                // access.
                return WrappedChunkDataPacket(
                        packet.x,
                        packet.z,
                        ChunkWrapper_v1_18(
                                packet.x,
                                packet.z,
                                chunks
                        )
                )
            }
            is ClientboundForgetLevelChunkPacket -> {
                return WrappedUnloadChunkPacket(packet.x, packet.z)
            }
            is ClientboundMapItemDataPacket -> {
                // Map packets without a data patch produce null, so no wrapper is emitted.
                return packet.data?.let {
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
            is ClientboundUpdateMobEffectPacket -> {
                return WrappedEntityEffectPacket(
                        packet.entityId,
                        packet.effect.name,
                        packet.amplifier,
                        packet.duration
                )
            }
            is ClientboundRemoveMobEffectPacket -> {
                return WrappedRemoveEntityEffectPacket(
                        packet.entityId,
                        packet.effect.name
                )
            }
            is ClientboundUpdateAttributesPacket -> {
                // Each attribute keeps its identifier and base value. Modifier operations are
                // passed as enum ordinals, so the wrapper relies on the library's declaration
                // order.
                return WrappedUpdateAttributesPacket(
                        packet.entityId,
                        packet.attributes.map {
                            WrappedAttribute(
                                    it.type.identifier,
                                    it.value,
                                    it.modifiers.map { modifier ->
                                        WrappedAttributeModifier(
                                                modifier.amount,
                                                modifier.operation.ordinal
                                        )
                                    }
                            )
                        }
                )
            }
            is ClientboundExplodePacket -> {
                // Only the knockback push vector is forwarded.
                return WrappedExplosionKnockbackPacket(
                        packet.pushX,
                        packet.pushY,
                        packet.pushZ
                )
            }
            is ClientboundSetEntityMotionPacket -> {
                return WrappedEntityVelocityPacket(
                        packet.entityId,
                        Vec3D(
                                packet.motionX,
                                packet.motionY,
                                packet.motionZ
                        )
                )
            }
            is ClientboundPingPacket -> {
                return WrappedServerPingPacket(packet.id)

            }
            else -> {
                // Every other packet type is ignored by returning null.
                return null
            }
        }
    }

    /**
     * As an inner class, it reads the handler's current minY on every call rather than a copy
     * taken when the chunk was built. A later minY change therefore alters how existing wrappers
     * map Y, and updateDimensionType calls onChunkDataChanged in that case.
     */
    inner class ChunkWrapper_v1_18(override val x: Int, override val z: Int, val chunks: Array<ChunkSection>): ChunkWrapper() {
        override fun getBlock(x: Int, y: Int, z: Int): Block? {
            // Converts world Y to a section index and an in-section Y: with minY -64, y = 70 gives
            // relativeY 134, section 8 and local Y 6. A Y below minY gives a negative section
            // index, which getOrNull turns into null, as it does for any Y above the top section.
            val relativeY = y - minY
            return chunks.getOrNull(relativeY shr 4)?.getBlock(x, relativeY and 15, z)?.let {
                // State IDs outside blockIdMap give null instead of an exception.
                if(it in blockIdMap.indices) {
                    blockIdMap[it]
                } else null
            }
        }

        override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
            // The base class receives the Y relative to minY, not the world Y. The section update
            // is skipped silently when that Y falls outside every section.
            val relativeY = y - minY
            super.setBlock(x, relativeY, z, id)
            chunks.getOrNull(relativeY shr 4)?.setBlock(x, relativeY and 15, z, id)
        }

        override val chunkMinY: Int
            get() = minY
        /**
         * Top block Y of the loaded sections: minY -64 with 24 sections gives -64 + 384 - 1 = 319.
         */
        override val chunkMaxY: Int
            get() = minY + chunks.size * 16 - 1
    }

    /**
     * An entry's index minus one is the dimension number reported on login and respawn. The three
     * names are prefilled so they map to -1, 0 and 1, and unknown names are appended in first-seen
     * order for the life of the handler.
     */
    private val dimensions = mutableListOf(
            "minecraft:the_nether",
            "minecraft:overworld",
            "minecraft:the_end"
    )

    /**
     * Number of 16-block sections per chunk column in the current dimension; set only by
     * updateDimensionType and 0 until then.
     */
    var sectionCount = 0

    /**
     * Lowest block Y of the current dimension; set by updateDimensionType and read live by every
     * chunk wrapper.
     */
    var minY = 0

    private fun updateDimensionType(dimension: CompoundTag) {
        val oldMinY = minY
        // A missing min_y means 0; a min_y or height that is present but isn't an IntTag throws
        // ClassCastException.
        minY = if(dimension.contains("min_y")) (dimension["min_y"] as IntTag).value else 0

        // A missing height defaults to 256.
        val height = if(dimension.contains("height")) (dimension["height"] as IntTag).value else 256
        // Counts the sections from the one holding minY to the one holding the top block, using
        // arithmetic shifts so negative Y rounds down. For example, min_y -64 and height 384 give
        // ((319 shr 4) + 1) - (-4) = 20 + 4 = 24, and the defaults 0 and 256 give 16.
        sectionCount = ((height + minY - 1) shr 4) + 1 - (minY shr 4)

        // The client is notified only when minY actually moves, because existing chunk wrappers
        // read minY live and their Y mapping shifts; a height change alone does not trigger a
        // notification.
        if(oldMinY != minY) {
            mc_client.onChunkDataChanged()
        }
    }
}
