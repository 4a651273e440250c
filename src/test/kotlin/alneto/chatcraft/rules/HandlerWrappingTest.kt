/*
 * Builds packets of three protocol libraries by hand and passes them to getPacketWrapper of four
 * version handlers: 1.8, 1.12.2, 1.16.2 and 26.3. It checks the version-neutral Wrapped objects
 * they return for chat, chunks, block changes and window items. Each handler sits on a fresh
 * TestClient's client and takes its block and item tables from ClasspathResources. The 26.3
 * handler keeps state between calls. Its registry data packets must come before the chat and login
 * packets that read them, and its container packet updates stateId.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.data.Block
import alneto.chatcraft.client.packetWrappers.WrappedBlockChangeRecord
import alneto.chatcraft.client.packetWrappers.WrappedChunkDataPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerBlockChangePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerChatPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerJoinGamePacket
import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.client.packetWrappers.WrappedUnloadChunkPacket
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_12_2
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_16_2
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_8
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v26_3
import com.github.steveice10.mc.common.DefaultComponentSerializer
import com.github.steveice10.mc.common.chunk.Section
import com.github.steveice10.mc.common.chunk.StateStorage
import io.netty.buffer.Unpooled
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import org.cloudburstmc.math.vector.Vector3i
import org.cloudburstmc.nbt.NbtMap
import org.cloudburstmc.nbt.NbtType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.UUID
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Chunk as Chunk12
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Column as Column12
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.ItemStack as Item12
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.Position as Pos12
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockChangeRecord as Change12
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockState as State12
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerChatPacket as Chat12
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket as Items12
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerBlockChangePacket as BlockPacket12
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerChunkDataPacket as ChunkPacket12
import com.github.steveice10.mc.v1_16_2.protocol.data.game.MessageType as MessageType16
import com.github.steveice10.mc.v1_8.protocol.data.game.Chunk as Chunk8
import com.github.steveice10.mc.v1_8.protocol.packet.ingame.server.world.ServerChunkDataPacket as ChunkPacket8
import com.github.steveice10.mc.v1_16_2.protocol.data.game.chunk.Chunk as Chunk16
import com.github.steveice10.mc.v1_16_2.protocol.data.game.chunk.Column as Column16
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.metadata.ItemStack as Item16
import com.github.steveice10.mc.v1_16_2.protocol.data.game.entity.metadata.Position as Pos16
import com.github.steveice10.mc.v1_16_2.protocol.data.game.world.block.BlockChangeRecord as Change16
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.ServerChatPacket as Chat16
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket as Items16
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerBlockChangePacket as BlockPacket16
import com.github.steveice10.mc.v1_16_2.protocol.packet.ingame.server.world.ServerChunkDataPacket as ChunkPacket16
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.Holder
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.RegistryEntry
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.player.PlayerSpawnInfo
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.ItemStack as Item26
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.component.DataComponentTypes
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.component.DataComponents
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.level.block.BlockChangeEntry
import org.geysermc.mcprotocollib.v26_3.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundLoginPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket

// How an old, a middle and a new handler wrap the packets they receive (tables from src/main/resources/raw:
// state 1 / key 16 is stone with the full-cube shape 1; items 2 and 3 are the diamond sword 276 and bread 297).
class HandlerWrappingTest {
    /**
     * Stone as the tables give it, read as block id 1, data 0 and shape 1.
     */
    private val stone = Block(1, 0, 1)

    @Test
    fun v1_12_2PacksIdAndDataAndFallsBackToTheBaseBlock() {
        val h = PacketHandler_v1_12_2(TestClient(340).client, emptyList(), ClasspathResources)
        val hi = Component.text("hi")
        // The 1.12.2 chat type's enum name is carried over as a string, here SYSTEM, with the
        // component unchanged.
        assertEquals(WrappedServerChatPacket("SYSTEM", hi), h.getPacketWrapper(Chat12(hi, Chat12.Type.SYSTEM)))

        // Section 4 holds these blocks at local y 4, so world y = 4 * 16 + 4 = 68. Stone with data
        // 0 sits at (1, 68, 1) and stone with data 5 at (2, 68, 1). Every other position holds the
        // default state (0, 0).
        val blocks = StateStorage(State12(0, 0)).apply { set(1, 4, 1, State12(1, 0)); set(2, 4, 1, State12(1, 5)) }
        val sections = arrayOfNulls<Chunk12>(16).also { it[4] = Chunk12(blocks) }
        val chunk = (h.getPacketWrapper(ChunkPacket12(Column12(2, -1, sections))) as WrappedChunkDataPacket).chunk
        // The chunk coordinates pass through unchanged, negative z included.
        assertEquals(2 to -1, chunk.x to chunk.z)
        assertEquals(stone, chunk.getBlock(1, 68, 1))
        // Stone with data 5 is not in the table: the data-0 entry with the chunk's data.
        assertEquals(Block(1, 5, 1), chunk.getBlock(2, 68, 1))

        val change = h.getPacketWrapper(BlockPacket12(Change12(Pos12(17, 64, -3), State12(1, 3))))
        // The 1.12.2 state is packed into one legacy number as the id shifted left 4 plus the
        // data: (1 shl 4) + 3 = 19.
        assertEquals(WrappedServerBlockChangePacket(WrappedBlockChangeRecord(17, 64, -3, (1 shl 4) + 3)), change)

        val items = h.getPacketWrapper(Items12(0, arrayOf(null, Item12(276, 5, 2, null)))) as WrappedServerWindowItemsPacket
        // Item12 takes (id, amount, data, nbt) while WrappedItemStack takes (id, data, amount,
        // ...). So id 276 with amount 5 and data 2 becomes WrappedItemStack(276, 2, 5, null). The
        // null slot stays null in its place.
        assertEquals(listOf(null, WrappedItemStack(276, 2, 5, null)), items.items)
    }

    @Test
    fun v1_8LoadsChunkDataAndUnloadsOnAnUnloadPacket() {
        val h = PacketHandler_v1_8(TestClient(47).client, emptyList(), ClasspathResources)
        val loaded = h.getPacketWrapper(ChunkPacket8(2, -1, arrayOfNulls<Chunk8>(16), false)) as WrappedChunkDataPacket
        assertEquals(2 to -1, loaded.chunk.x to loaded.chunk.z)
        // The same 1.8 chunk packet is a load when its last flag is false and an unload of that
        // column when the flag is true.
        assertEquals(WrappedUnloadChunkPacket(2, -1), h.getPacketWrapper(ChunkPacket8(2, -1, arrayOfNulls<Chunk8>(16), true)))
    }

    @Test
    fun v1_16_2MapsStateIdsAndItemIdsThroughItsTables() {
        val h = PacketHandler_v1_16_2(TestClient(751).client, emptyList(), ClasspathResources)
        val hi = Component.text("hi")
        // The 1.16.2 message type is carried as its name string in the same way: CHAT.
        assertEquals(WrappedServerChatPacket("CHAT", hi), h.getPacketWrapper(Chat16(hi, MessageType16.CHAT)))

        // A 1.16.2 section stores global state ids. Here state 1 sits at (1, 4, 1) of section 0,
        // and the handler's table maps it to stone.
        val section = Chunk16().apply { set(1, 4, 1, 1) }
        val chunk = (h.getPacketWrapper(ChunkPacket16(Column16(0, 0, arrayOf(section)))) as WrappedChunkDataPacket).chunk
        assertEquals(stone, chunk.getBlock(1, 4, 1))
        // Unset positions in a present section hold state 0, which maps to air, Block(0, 0, 0).
        assertEquals(Block(0, 0, 0), chunk.getBlock(1, 5, 1))
        // y = 20 falls in section 1, which this column does not contain, so getBlock returns null
        // instead of air.
        assertNull(chunk.getBlock(1, 20, 1))

        val change = h.getPacketWrapper(BlockPacket16(Change16(Pos16(1, 2, 3), 2)))
        // The block change state 2 goes into the record unchanged, with no id/data packing as in
        // 1.12.2.
        assertEquals(WrappedServerBlockChangePacket(WrappedBlockChangeRecord(1, 2, 3, 2)), change)

        val items = h.getPacketWrapper(Items16(0, arrayOf(Item16(3, 4, null), null))) as WrappedServerWindowItemsPacket
        // Modern item id 3 maps through the item table to legacy id 297 with data 0. The amount of
        // 4 is kept, and the server's own id 3 goes in the last field.
        assertEquals(listOf(WrappedItemStack(297, 0, 4, null, 3), null), items.items)
    }

    @Test
    fun v26_3UsesTheRegistriesForChatAndChunkHeight() {
        val h = PacketHandler_v26_3(TestClient(777).client, emptyList(), ClasspathResources)
        // A chat_type registry entry named 'chat'. Its translation key and parameter list are what
        // the handler uses to build a chat line.
        val chatType = NbtMap.builder().putCompound("chat", NbtMap.builder()
            .putString("translation_key", "chat.type.text")
            .putList("parameters", NbtType.STRING, listOf("sender", "content")).build()).build()
        // The return value is not checked here; the entry is stored for later chat packets.
        // Holder(0, null) in the chat packet below resolves to this first chat_type entry.
        h.getPacketWrapper(ClientboundRegistryDataPacket(Key.key("chat_type"), listOf(RegistryEntry(Key.key("chat"), chatType))))
        val alex = Component.text("Alex")
        val chat = h.getPacketWrapper(ClientboundPlayerChatPacket(UUID(1, 1), 0, null, "hi", 0L, 0L, listOf(), null,
            Holder(0, null), alex, null))
        // The parameter order, sender then content, fills the translatable's arguments: first the
        // sender name Alex, then the message text hi.
        assertEquals(WrappedServerChatPacket("PLAYER", Component.translatable("chat.type.text", alex, Component.text("hi"))), chat)

        // A dimension of height 32 from y = -16: two sections.
        val dimension = NbtMap.builder().putInt("height", 32).putInt("min_y", -16).build()
        h.getPacketWrapper(ClientboundRegistryDataPacket(Key.key("dimension_type"),
            listOf(RegistryEntry(Key.key("minecraft:overworld"), dimension))))
        // The spawn info refers to dimension 0, the overworld entry just registered. That entry's
        // height and min_y decide how the next chunk packet's sections are placed.
        val join = h.getPacketWrapper(ClientboundLoginPacket(7, PlayerSpawnInfo(0))) as WrappedServerJoinGamePacket
        // entityId 7 comes from the packet and dimension 0 from the spawn info. ultraWarm is false
        // for a dimension entry that has no such key.
        assertEquals(listOf<Any?>(7, 0, false), listOf(join.entityId, join.dimension, join.ultraWarm))
        // Two sections are serialised into one buffer and copied out as the packet's raw chunk
        // bytes. The first section is empty; the second holds state 1 at local (1, 4, 1).
        val buf = Unpooled.buffer()
        Section().write(buf)
        Section().apply { setBlock(1, 4, 1, 1) }.write(buf)
        val bytes = ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
        val chunk = (h.getPacketWrapper(ClientboundLevelChunkWithLightPacket(0, 0, bytes)) as WrappedChunkDataPacket).chunk
        // The chunk spans min_y to min_y + height - 1, which here is -16 to -16 + 32 - 1 = 15.
        assertEquals(-16 to 15, chunk.chunkMinY to chunk.chunkMaxY)
        // The second section covers y 0 to 15, so its local y 4 is world y 4, where state 1 maps
        // to stone.
        assertEquals(stone, chunk.getBlock(1, 4, 1))
        // World y -12 is local y 4 of the first, empty section, so it reads as air.
        assertEquals(Block(0, 0, 0), chunk.getBlock(1, -12, 1))

        val change = h.getPacketWrapper(ClientboundBlockUpdatePacket(BlockChangeEntry(Vector3i.from(1, 4, 1), 0)))
        // A block update carries the modern state id straight through, here 0.
        assertEquals(WrappedServerBlockChangePacket(WrappedBlockChangeRecord(1, 4, 1, 0)), change)

        // A custom name on the item becomes the wrapped stack's name, serialised with the common
        // component serializer.
        val named = DataComponents().apply { put(DataComponentTypes.CUSTOM_NAME, Component.text("Excalibur")) }
        val items = h.getPacketWrapper(ClientboundContainerSetContentPacket(0, 5, arrayOf(Item26(2, 1, named), null))) as WrappedServerWindowItemsPacket
        val sword = items.items[0]!!
        // Modern item id 2 maps to legacy id 276 with data 0. The amount 1 and originalId 2 keep
        // the server's own values.
        assertEquals(listOf(276, 0, 1, 2), listOf(sword.id, sword.data, sword.amount, sword.originalId))
        assertEquals(DefaultComponentSerializer.get().serialize(Component.text("Excalibur")), sword.name)
        assertNull(items.items[1])
        // The packet's second argument, 5, is the container state id; the handler keeps it in
        // stateId.
        assertEquals(5, h.stateId)
    }
}
