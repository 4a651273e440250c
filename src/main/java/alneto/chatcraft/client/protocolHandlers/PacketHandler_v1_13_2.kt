/*
 * Translates between the client's version-neutral operations and the 1.13.2 packet classes of the
 * protocol library. Outgoing calls build client packets and hand them to send, while incoming
 * packets pass through getPacketWrapper, which maps each recognised server packet to a wrapper
 * object and returns null for all others. Tables of block states, collision shapes and item ids
 * are read from raw resources when the handler is built, and are then used when wrapping item
 * stacks and chunk columns. Two counters hold state between calls: tabRequests numbers
 * tab-complete requests, and actionId numbers window actions and starts again at 1 whenever a
 * window opens.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.Mod
import com.github.steveice10.mc.v1_13_2.protocol.data.game.ClientRequest
import com.github.steveice10.mc.v1_13_2.protocol.data.game.PlayerListEntryAction
import com.github.steveice10.mc.v1_13_2.protocol.data.game.ResourcePackStatus
import com.github.steveice10.mc.v1_13_2.protocol.data.game.chunk.Chunk
import com.github.steveice10.mc.v1_13_2.protocol.data.game.chunk.Column
import com.github.steveice10.mc.v1_13_2.protocol.data.game.entity.metadata.ItemStack
import com.github.steveice10.mc.v1_13_2.protocol.data.game.entity.metadata.Position
import com.github.steveice10.mc.v1_13_2.protocol.data.game.entity.player.Hand
import com.github.steveice10.mc.v1_13_2.protocol.data.game.entity.player.PlayerAction
import com.github.steveice10.mc.v1_13_2.protocol.data.game.setting.ChatVisibility
import com.github.steveice10.mc.v1_13_2.protocol.data.game.setting.SkinPart
import com.github.steveice10.mc.v1_13_2.protocol.data.game.window.ClickItemParam
import com.github.steveice10.mc.v1_13_2.protocol.data.game.window.WindowAction
import com.github.steveice10.mc.v1_13_2.protocol.data.game.window.WindowType
import com.github.steveice10.mc.v1_13_2.protocol.data.game.world.block.BlockFace
import com.github.steveice10.mc.v1_13_2.protocol.data.game.world.block.BlockState
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientChatPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientPluginMessagePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientRequestPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientSettingsPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.ClientTabCompletePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerMovementPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.window.ClientWindowActionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerChatPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerJoinGamePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerPluginMessagePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerResourcePackSendPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerRespawnPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.ServerTabCompletePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.ServerEntityEffectPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.ServerEntityPropertiesPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.ServerEntityRemoveEffectPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.ServerEntityVelocityPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.window.ServerCloseWindowPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.window.ServerConfirmTransactionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.window.ServerSetSlotPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerBlockChangePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerChunkDataPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerExplosionPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerMapDataPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerMultiBlockChangePacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.ingame.server.world.ServerUnloadChunkPacket
import com.github.steveice10.mc.v1_13_2.protocol.packet.login.server.EncryptionRequestPacket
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
 * Holds the three lookup tables and both counters, so one instance belongs to a single connection;
 * ChunkWrapper_v1_13_2 reads blockIdMap through this instance.
 */
class PacketHandler_v1_13_2(client: MinecraftClient, mods: List<Mod>, resources: RawResources) : BasePacketHandler(client, mods, resources) {
  private val LOG_TAG: String = "PacketHandler_v1_13_2"
  /**
   * Id for the next tab-complete request. It starts at 1 and goes up by one only when a request is
   * actually sent, so ids run 1, 2, 3 across the session.
   */
  private var tabRequests = 1
  /**
   * Action number for the next window click or drop. It is read when the packet is built and
   * bumped afterwards, and getPacketWrapper resets it to 1 whenever a ServerOpenWindowPacket
   * arrives.
   */
  private var actionId = 1
  /**
   * All three tables are loaded eagerly in the constructor. A missing or unreadable resource
   * therefore fails when the handler is created, not later on the first packet that needs the
   * table.
   */
  private val blockIdMap = ProtocolUtils.readBlocksNewProto(resources.open("blocks_v1_13_2"))
  private val collisions = ProtocolUtils.readShapes(resources.open("collisions_v1_13_2"))
  /**
   * Indexed directly by the protocol item id. getPacketWrapper reads items[it.id], so an id beyond
   * the array length throws instead of giving null.
   */
  private val items: Array<Pair<Int, Int>> = ProtocolUtils.readItems(resources.open("items_v1_13_2"))

  override fun getCollisions(): Array<Array<BoundingBox>> {
    return this.collisions
  }

  override fun sendFlying(onGround: Boolean, horizontalCollision: Boolean) {
    // Only onGround goes on the wire; this packet type has no field for horizontalCollision.
    send(ClientPlayerMovementPacket(onGround))
  }

  override fun sendClientSettingsPacket(viewDistance: Int) {
    // Apart from viewDistance, every setting is fixed: locale en_GB, full chat visibility, chat
    // colours on, only the cape skin part shown, main hand.
    send(ClientSettingsPacket("en_GB", viewDistance, ChatVisibility.FULL, true, arrayOf(SkinPart.CAPE), Hand.MAIN_HAND))
  }

  /**
   * Both statuses are sent straight away, ACCEPTED before SUCCESSFULLY_LOADED, which is the order
   * a client normally reports them in.
   */
  override fun sendResourcePackStatusLoaded(packet: WrappedResourcePacketSend, hash: String) {
    send(ClientResourcePackStatusPacket(ResourcePackStatus.ACCEPTED))
    send(ClientResourcePackStatusPacket(ResourcePackStatus.SUCCESSFULLY_LOADED))
  }

  override fun sendPlayerPositionPacket(x: Double, y: Double, z: Double, onGround: Boolean, horizontalCollision: Boolean) {
    // The library constructor takes onGround first, ahead of the coordinates, which is the reverse
    // of this method's parameter order.
    send(ClientPlayerPositionPacket(onGround, x, y, z))
  }

  override fun sendPlayerRotationPacket(yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
    send(ClientPlayerRotationPacket(onGround, yaw, pitch))
  }

  override fun sendPlayerPositionRotationPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, onGround: Boolean, horizontalCollision: Boolean) {
    send(ClientPlayerPositionRotationPacket(onGround, x, y, z, yaw, pitch))
  }

  override fun sendTabCompletePacket(message: String) {
    // Only text that starts with '/' is sent for completion. Any other text is dropped without
    // touching tabRequests.
    if(message.startsWith('/')) {
      // The post-increment sends the current value and then bumps it. For example, the first
      // command sends id 1 and leaves tabRequests at 2.
      send(ClientTabCompletePacket(tabRequests++, message))
    }
  }

  /**
   * Only the plain string is sent; the component argument plays no part in the 1.13.2 chat packet.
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
   * The teleport is acknowledged before the position-and-look echo. If teleportId is null, only
   * the position packet goes out.
   */
  override fun sendClientTeleportConfirmPacket(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, teleportId: Int?) {
    // 1. Teleport Confirm
    if (teleportId != null) {
      send(ClientTeleportConfirmPacket(teleportId))
    }

    // 2. Player Position And Look
    sendPlayerPositionRotationPacket(x, y, z, yaw, pitch, false, false)
  }

  override fun useItem(item: WrappedItemStack) {
    // Uses the main hand whatever item is given.
    send(ClientPlayerUseItemPacket(Hand.MAIN_HAND))
  }

  override fun dropItemInHand(singleDrop: Boolean, x: Int, y: Int, z: Int) {
    // singleDrop chooses between dropping one item and dropping the whole stack. Position 0,0,0
    // with face DOWN is sent for both.
    send(ClientPlayerActionPacket(if(singleDrop) PlayerAction.DROP_ITEM else PlayerAction.DROP_ITEM_STACK, Position(0, 0, 0), BlockFace.DOWN))
  }

  override fun setItemInHand(slot: Int) {
    send(ClientPlayerChangeHeldItemPacket(slot))
  }

  override fun confirmTransactionPacket(actionId: Int, windowId: Int, accepted: Boolean) {
    // The library constructor takes windowId before actionId, so the two arguments are swapped
    // relative to this method's parameters.
    send(ClientConfirmTransactionPacket(windowId, actionId, accepted))
  }

  override fun closeWindow(windowId: Int) {
    send(ClientCloseWindowPacket(windowId))
  }

  override fun windowClick(windowId: Int, slot: Int, item: WrappedItemStack, leftClick: Boolean) {
    // The item is rebuilt from originalId, the raw protocol id kept when the stack was wrapped,
    // not from the mapped pair. NBT that is not a CompoundTag is sent as null.
    send(ClientWindowActionPacket(windowId, actionId, slot, ItemStack(item.originalId, item.amount, item.nbt as? CompoundTag), WindowAction.CLICK_ITEM, if(leftClick) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
    // Bumped only after the packet is built, so each click carries a distinct number within the
    // current window.
    actionId++
  }

  override fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean) {
    // A drop carries no item. singleDrop maps to LEFT_CLICK and a whole-stack drop maps to
    // RIGHT_CLICK.
    send(ClientWindowActionPacket(windowId, actionId, slot, null, WindowAction.DROP_ITEM, if(singleDrop) ClickItemParam.LEFT_CLICK else ClickItemParam.RIGHT_CLICK))
    // Drops and clicks share one counter, so they are numbered together in a single sequence.
    actionId++
  }


  /**
   * Returns the PacketWrapper based on the native packet
   * If no PacketWrapper has been created to abstract the packet, null is returned
   */
  override fun getPacketWrapper(packet: Packet): GenericWrappedPacket? {
    // Unmatched packet types fall through to else and yield null, as do several of the branches
    // below.
    return when(packet) {
      is ServerJoinGamePacket -> WrappedServerJoinGamePacket(packet.entityId, packet.dimension)
      is ServerChatPacket -> WrappedServerChatPacket(packet.type.name, packet.message)
      is ServerTabCompletePacket -> WrappedServerTabCompletePacket(packet.matches, packet.start, packet.length)
      is ServerPlayerListEntryPacket -> {
        // Maps the list action to the number the wrapper expects: ADD_PLAYER is 0,
        // UPDATE_DISPLAY_NAME is 1 and REMOVE_PLAYER is 2. The return null in else exits
        // getPacketWrapper itself, so a packet with any other action is not wrapped.
        val action = when(packet.action) {
          PlayerListEntryAction.REMOVE_PLAYER -> 2
          PlayerListEntryAction.UPDATE_DISPLAY_NAME -> 1
          PlayerListEntryAction.ADD_PLAYER -> 0
          else -> return null
        }

        // Each list entry becomes an Entry. The skin URL is taken from the profile's "textures"
        // property when that property is present.
        val entries = packet.entries.map { it ->
          val textures = it.profile?.getProperty("textures")?.value
          // Stays null when the profile, the property or its value is missing.
          var skinUrl: String? = null
          // The property value is Base64 text holding JSON, and the URL is read from
          // textures.SKIN.url. Any failure, such as bad Base64, malformed JSON or a missing key,
          // is swallowed and leaves skinUrl null, so one bad entry never rejects the packet.
          try {
            skinUrl = textures?.let {
              JSONObject(String(Base64.decode(textures, 0), Charsets.UTF_8)).getJSONObject("textures").getJSONObject("SKIN").getString("url")
            }
          } catch (ignored: Exception) {}

          // A null profile gives a null id and a null name; displayName is passed through as it
          // is.
          Entry(it.profile?.id, it.profile?.name, it.displayName, skinUrl)
        }.toMutableList()

        WrappedServerPlayerListEntryPacket(action, entries)
      }
      is ServerPlayerPositionRotationPacket -> WrappedServerPlayerPositionRotationPacket(
        packet.x, packet.y, packet.z,
        packet.yaw, packet.pitch,
        packet.relativeElements.map {e -> WrappedPositionElement.valueOf(e.name)},
        packet.teleportId
      )
      is EncryptionRequestPacket -> WrappedEncryptionRequestPacket()
      is ServerPluginMessagePacket -> WrappedServerPluginMessagePacket(packet.channel, packet.data)
      is ServerOpenWindowPacket -> {
        // A new window starts its action numbering again from 1, so the first click in it sends 1.
        actionId = 1
        // Only CHEST and GENERIC_INVENTORY have wrapper equivalents; every other window type
        // becomes UNUSED. The window title is deserialised into a component.
        WrappedServerOpenWindowPacket(packet.windowId, when(packet.type) {
          WindowType.CHEST -> WrappedWindowType.CHEST
          WindowType.GENERIC_INVENTORY -> WrappedWindowType.GENERIC_INVENTORY
          else -> WrappedWindowType.UNUSED
        }, DefaultComponentSerializer.get().deserialize(packet.name))
      }
      is ServerWindowItemsPacket -> WrappedServerWindowItemsPacket(packet.windowId, packet.items.map {
        // Empty slots stay null in place, so the list keeps its length and each index still
        // matches its slot number.
        if(it != null) {
          // The protocol id selects a pair whose two values fill the first two wrapper fields. The
          // raw id is kept as the last argument so windowClick can send it back unchanged.
          val res = items[it.id]
          WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
        } else null
      })
      is ServerSetSlotPacket -> {
        // A null item marks an empty slot and is passed on as null.
        val item = packet.item?.let {
          val res = items[it.id]
          WrappedItemStack(res.first, res.second, it.amount, it.nbt, it.id)
        }

        WrappedServerSetSlotPacket(packet.windowId, packet.slot, item)
      }
      is ServerPlayerChangeHeldItemPacket -> WrappedServerPlayerChangeHeldItemPacket(packet.slot)
      is ServerCloseWindowPacket -> WrappedServerCloseWindowPacket(packet.windowId)
      is ServerConfirmTransactionPacket -> WrappedServerConfirmTransactionPacket(packet.windowId, packet.actionId, packet.accepted)
      is ServerRespawnPacket -> WrappedServerRespawnPacket(packet.dimension)
      is ServerPlayerHealthPacket -> WrappedServerPlayerHealthPacket(packet.health, packet.food, packet.saturation)
      is ServerResourcePackSendPacket -> WrappedResourcePacketSend(packet.url, packet.hash)
      is ServerMultiBlockChangePacket -> {
        // Records carry the raw block state id. Unlike ChunkWrapper_v1_13_2.getBlock, they are not
        // translated through blockIdMap here.
        val blocks = packet.records.map { it -> WrappedBlockChangeRecord(it.position.x, it.position.y, it.position.z, it.block.id)}
        WrappedServerMultiBlockChangePacket(blocks)
      }
      is ServerChunkDataPacket -> {
        // The column's x and z are given both to the packet wrapper and to the chunk wrapper, and
        // the chunk wrapper keeps the column's sections for later lookups.
        WrappedChunkDataPacket(packet.column.x, packet.column.z, this.ChunkWrapper_v1_13_2(packet.column.x, packet.column.z, packet.column))
      }
      is ServerUnloadChunkPacket -> WrappedUnloadChunkPacket(packet.x, packet.z)
      is ServerBlockChangePacket -> WrappedServerBlockChangePacket(WrappedBlockChangeRecord(packet.record.position.x, packet.record.position.y, packet.record.position.z, packet.record.block.id))
      is ServerMapDataPacket -> {
        // A map packet without a data section produces null, which means no wrapper.
        packet.data?.let {
          WrappedMapDataPacket(packet.mapId, it.columns, it.rows, it.x, it.y, it.data)
        }
      }
      is ServerEntityEffectPacket -> WrappedEntityEffectPacket(packet.entityId, packet.effect.name, packet.amplifier, packet.duration)
      is ServerEntityRemoveEffectPacket -> WrappedRemoveEntityEffectPacket(packet.entityId, packet.effect.name)
      is ServerEntityPropertiesPacket -> WrappedUpdateAttributesPacket(packet.entityId,
        packet.attributes.map { a ->
          WrappedAttribute(a.type.name, a.value, a.modifiers.map { b -> WrappedAttributeModifier(b.amount, b.operation.ordinal) })
        }
      )
      is ServerExplosionPacket -> WrappedExplosionKnockbackPacket(packet.pushX, packet.pushY, packet.pushZ)
      is ServerEntityVelocityPacket -> WrappedEntityVelocityPacket(packet.entityId, Vec3D(packet.motionX, packet.motionY, packet.motionZ))
      else -> null
    }
  }


  /**
   * Declared inner so that getBlock can reach the handler's blockIdMap; each instance therefore
   * holds a reference to its handler.
   */
  inner class ChunkWrapper_v1_13_2(override val x: Int, override val z: Int, column: Column) : ChunkWrapper() {

    /**
     * One entry per 16-block-tall section, bottom section first, taken from the column when the
     * wrapper is built.
     */
    private val chunks: Array<Chunk> = column.chunks

    override fun getBlock(x: Int, y: Int, z: Int): Block? {
      // Sections are 16 blocks tall, so y selects the section and y % 16 selects the row inside
      // it. For example, y = 37 reads section 2, row 5. A y outside the sections gives null
      // instead of throwing. The raw state id is turned into a Block through blockIdMap, and an id
      // missing from the map also gives null.
      return chunks.getOrNull(Math.floorDiv(y, 16))?.blocks?.get(x, y%16, z)?.id?.let {
        // The qualified this names the enclosing handler, because a plain this here would refer to
        // the chunk wrapper.
        this@PacketHandler_v1_13_2.blockIdMap[it]
      }
    }

    override fun setBlock(x: Int, y: Int, z: Int, id: Int) {
      // The base class is updated first, and the section array is changed after it.
      super.setBlock(x, y, z, id)

      // The id is stored as a BlockState, so a later getBlock at the same spot reads it back
      // through blockIdMap. A y that falls outside the sections is ignored without an error. For
      // example, y = 20 writes section 1, row 4.
      chunks.getOrNull(y/16)?.blocks?.set(x, y % 16, z, BlockState(id))

    }
  }
}
