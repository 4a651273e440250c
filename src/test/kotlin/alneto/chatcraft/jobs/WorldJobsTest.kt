package alneto.chatcraft.jobs

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.data.ChunkColors
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.BlockColor
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.console.ConsoleEvent
import alneto.chatcraft.console.EventKind
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import alneto.chatcraft.rules.waitFor
import alneto.chatcraft.util.ProtocolUtils
import kotlinx.coroutines.runBlocking
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import org.cloudburstmc.math.vector.Vector3i
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.ItemStack
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.level.block.BlockChangeEntry
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundCustomPayloadPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundBlockUpdatePacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.server.StandInServer

// Jobs 9-23: the player list, inventory and windows, item actions, health, respawn, map, chunks, movement,
// resource packs and plugin messages, all on the modern path (26.3) unless a job's old path differs.
class WorldJobsTest : JobTest() {
    /**
     * Turns an event holding an inventory array into "slot name xamount" strings, so item lists
     * can be compared as text; the cast of the event value is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun items(e: ConsoleEvent) =
        (e.value as Array<InventoryItem>).map { "${it.slot} ${it.item.name} x${it.item.amount}" }

    /** A marker the client shows as chat: everything the server sent before it has been handled. */
    private fun Console.marker(server: StandInServer, user: String, text: String) {
        // The mark is taken before sending, so the await cannot be satisfied by an earlier chat
        // line with the same text.
        val from = mark()
        server.systemChat(user, Component.text(text))
        await(EventKind.CHAT, from) { it.line == text }
    }

    /**
     * PLAYERS events follow the server's list. The newest one after joining holds this player and
     * Alex, a second join adds Visitor, and Visitor's quit removes it while the others stay.
     */
    @Test
    fun job9_thePlayerListFollowsJoinsAndLeaves() {
        val c = join("26.3", "Lister")
        fun names(e: ConsoleEvent) = (e.value as Array<*>).map { (it as Player).name }
        assertTrue(names(c.events(EventKind.PLAYERS).last()).containsAll(listOf("Lister", "Alex")))
        val visitor = join("26.3", "Visitor")
        c.await(EventKind.PLAYERS) { "Visitor" in names(it) }
        // Marking before the quit keeps the await from matching an earlier list that lacked
        // Visitor, such as the one from before the second join.
        val from = c.mark()
        visitor.console.quit(WAIT_MS)
        val after = c.await(EventKind.PLAYERS, from) { "Visitor" !in names(it) }
        assertTrue(names(after).containsAll(listOf("Lister", "Alex")))
    }

    /**
     * After joining, a single INVENTORY event carries the items in slots 36 to 38. /open brings a
     * generic window and its contents, while content for any other window id is ignored.
     */
    @Test
    fun job10_inventoryAndContainerContentsArrive() {
        val server = server("26.3")
        val c = join("26.3", "Packer")
        assertEquals(listOf("36 Stone x64", "37 Diamond Sword x1", "38 Bread x5"),
            items(c.events(EventKind.INVENTORY).single()))
        val from = c.mark()
        c.console.handle("/open")
        val window = c.await(EventKind.WINDOW_OPEN, from).value as WrappedServerOpenWindowPacket
        assertEquals(WrappedWindowType.GENERIC_INVENTORY, window.type)
        // A WINDOW_ITEMS event may come with no items, so the await waits for one that has items;
        // sorting makes the check independent of array order.
        val contents = c.await(EventKind.WINDOW_ITEMS, from) { items(it).isNotEmpty() }
        assertEquals(listOf("0 Stone x16", "1 Bread x3", "4 Diamond Sword x1"), items(contents).sorted())

        // Contents of a window that is not open are dropped.
        val before = c.mark()
        // The packet targets the open window's id plus one, so it names a window that is not open.
        val stray = ClientboundContainerSetContentPacket(window.windowId + 1, 9, arrayOf(ItemStack(3, 1, null)))
        server.send("Packer", stray)
        c.marker(server, "Packer", "after the stray window")
        assertTrue(c.events(EventKind.WINDOW_ITEMS, before).isEmpty())
    }

    /**
     * An item action on an inventory slot first selects the hotbar slot, then acts: slot 36
     * becomes held slot 0 and slot 38 held slot 2, the slot minus 36. Each inner expect returns
     * the index of the held-slot line, and the outer expect searches from there, so the action
     * must be logged after the selection.
     */
    @Test
    fun job11_itemActionsReachTheServer() {
        val server = server("26.3")
        val c = join("26.3", "Dropper")
        // Waiting for the join's first teleport confirmation places every item command after it.
        server.expect("\\[Dropper\\] teleport confirm 1")
        c.console.handle(".item 36 drop")
        server.expect("\\[Dropper\\] drop DROP_ITEM", server.expect("\\[Dropper\\] held slot 0"))
        c.console.handle(".item 38 right")
        server.expect("\\[Dropper\\] use item MAIN_HAND", server.expect("\\[Dropper\\] held slot 2"))

        c.console.handle("/open")
        val contents = c.await(EventKind.WINDOW_ITEMS) { items(it).isNotEmpty() }
        val windowId = c.client.openWindow!!.windowId
        // A click on a slot outside the hotbar does nothing; a drop from a window is sent and applied locally.
        val from = server.log().size
        c.client.inventoryItemInteraction(c.client.windowInventoryArray.first { it.slot == 4 }, ItemAction.LEFT_CLICK)
        c.console.handle(".drop $windowId 0")
        val drop = server.expect("\\[Dropper\\] window click window=$windowId slot=0 DROP_ITEM DROP_FROM_SELECTED",
            from)
        val between = server.log().subList(from, drop)
        assertTrue(between.none { it.startsWith("[Dropper] use item") || it.startsWith("[Dropper] held slot") })
        // The identity check skips the contents already seen. The newer array shows the drop
        // applied locally, with the 16 stone in slot 0 becoming 15.
        val after = c.await(EventKind.WINDOW_ITEMS) { it !== contents && items(it).isNotEmpty() }
        assertTrue("0 Stone x15" in items(after))
    }

    /**
     * .repeat keeps sending use-item packets for slot 38 until cancelRecurrentClick(38) has been
     * joined.
     */
    @Test
    fun job12_recurrentClicksRepeatUntilCancelled() {
        val server = server("26.3")
        val c = join("26.3", "Clicker")
        fun uses() = server.log().count { it.startsWith("[Clicker] use item") }
        c.console.handle(".repeat 38 right 100")
        assertTrue(waitFor { uses() >= 3 })
        runBlocking { c.client.cancelRecurrentClick(38).join() }
        val stopped = uses()
        // After cancelling, at most one more use may still arrive. waitFor(500) returning false
        // means no second extra use appeared in that window.
        assertFalse(waitFor(500) { uses() > stopped + 1 })
    }

    /**
     * The held slot starts at 0 after the join and then follows a server packet that sets it to 3.
     */
    @Test
    fun job13_theServerSetsTheHeldSlot() {
        val server = server("26.3")
        val c = join("26.3", "Holder")
        assertEquals(0, (c.events(EventKind.HELD_ITEM).last().value as WrappedServerPlayerChangeHeldItemPacket).slot)
        server.send("Holder", ClientboundSetHeldSlotPacket(3))
        c.await(EventKind.HELD_ITEM) { (it.value as WrappedServerPlayerChangeHeldItemPacket).slot == 3 }
    }

    /**
     * The join reports health 20 once and no decrease. /hurt reports the drop as a
     * HEALTH_DECREASED event carrying the new health, 16, followed by the matching HEALTH update.
     */
    @Test
    fun job14_healthChangesAndDecreasesAreReported() {
        val c = join("26.3", "Hurt")
        assertEquals(20f, (c.events(EventKind.HEALTH).single().value as WrappedServerPlayerHealthPacket).health)
        assertTrue(c.events(EventKind.HEALTH_DECREASED).isEmpty())
        c.console.handle("/hurt")
        assertEquals(16f, c.await(EventKind.HEALTH_DECREASED).value)
        c.await(EventKind.HEALTH) { (it.value as WrappedServerPlayerHealthPacket).health == 16f }
    }

    /**
     * With disconnect-below-hearts at 9, being hurt down to 16 health triggers a safety disconnect
     * even though auto-reconnect is on. The reason names the heart limit, the server logs the
     * leave, the chat log keeps the reason, and no Reconnecting dialog appears.
     */
    @Test
    fun job15_lowHealthDisconnectsForGood() {
        val server = server("26.3")
        val c = join("26.3", "Fragile", "disconnect-below-hearts" to 9, "auto-reconnect" to true,
            "reconnect-delay" to 1)
        c.console.handle("/hurt")
        assertEquals(16f, c.await(EventKind.SAFETY_DISCONNECT).value)
        val reason = "Disconnected: your health dropped below 9 hearts."
        val end = c.await(EventKind.DISCONNECT).value as DisconnectEvent
        assertEquals(reason, c.client.chatColors.colorMessage(end.reason()))
        server.expect("\\[Fragile\\] left")
        assertTrue(c.chatLog().readText().contains(reason))
        assertTrue(c.events(EventKind.DIALOG).none { it.value is ConnectionDialogState.Reconnecting })
    }

    /**
     * With auto-respawn on, a kill shows health 0, the client sends a respawn that the server
     * logs, and health returns to 20; every await starts from the same mark.
     */
    @Test
    fun job16_aDeadPlayerRespawnsAutomatically() {
        val server = server("26.3")
        val c = join("26.3", "Phoenix", "auto-respawn" to true)
        val from = c.mark()
        c.console.handle("/kill")
        c.await(EventKind.HEALTH, from) { (it.value as WrappedServerPlayerHealthPacket).health == 0f }
        server.expect("\\[Phoenix\\] respawn")
        c.await(EventKind.RESPAWN, from)
        c.await(EventKind.HEALTH, from) { (it.value as WrappedServerPlayerHealthPacket).health == 20f }
    }

    /**
     * The join delivers one map, id 0 and 128 by 128, whose colours are stored as ARGB ints; only
     * two sample indices are checked.
     */
    @Test
    fun job17_theMapArrivesInColours() {
        val server = server("26.3")
        val c = join("26.3", "Mapper")
        val map = c.events(EventKind.MAP).single().value as MapItemData
        assertEquals(Triple(0, 128, 128), Triple(map.id, map.width, map.height))
        assertEquals(0xFF7FB238.toInt(), map.colors[0])
        assertEquals(0xFF4040FF.toInt(), map.colors[16])
        // A map packet without data changes nothing.
        server.send("Mapper", ClientboundMapItemDataPacket(1, null))
        c.marker(server, "Mapper", "after the empty map")
        // Once the marker shows there is still exactly one MAP event, so the empty packet produced
        // none.
        assertEquals(1, c.events(EventKind.MAP).size)
    }

    /**
     * .map on gives a MAP_TILES event holding the centre chunk coordinates and one tile array per
     * loaded chunk, keyed like loadedChunks by chunkCoordToLong.
     */
    @Test
    fun job18_mapTilesShowTheLoadedChunks() {
        val c = join("26.3", "Surveyor")
        c.console.handle(".map on")
        val (x, z, tiles) = c.await(EventKind.MAP_TILES).value as Triple<*, *, *>
        tiles as Map<*, *>
        assertEquals(Pair(0, 0), Pair(x, z))
        assertEquals(c.client.loadedChunks.keys, tiles.keys)
        // A tile is indexed x + z * 16, so 10 + 8 * 16 = 138 is the column at x = 10, z = 8, the
        // column where job18and19 finds block 9.
        val water = (tiles[ProtocolUtils.chunkCoordToLong(0, 0)] as IntArray)[10 + 8 * 16]
        assertEquals(0xFF4040FF.toInt(), water)
        // Every other column shows the stone floor.
        assertEquals(9 * 256 - 1, tiles.values.sumOf { (it as IntArray).count { argb -> argb == 0xFF707070.toInt() } })
    }

    /**
     * Nine chunks load after the join. Absolute block queries give the stored ids at loaded
     * positions and null outside them, and a block update changes both the id and the column
     * colour.
     */
    @Test
    fun job18and19_chunksAreStoredQueriedColouredAndChanged() {
        val server = server("26.3")
        val c = join("26.3", "Miner")
        assertEquals(9, (c.events(EventKind.CHUNKS).last().value as Map<*, *>).size)
        val client = c.client
        assertEquals(listOf(1, 9, 0), listOf(client.getAbsoluteBlock(8, 64, 8), client.getAbsoluteBlock(10, 64, 8),
            client.getAbsoluteBlock(8, 65, 8)).map { it?.blockId })
        assertNull(client.getAbsoluteBlock(100, 64, 100))
        val chunk = client.loadedChunks[ProtocolUtils.chunkCoordToLong(0, 0)]!!
        // columnColor differs between the floor column at x = 8 and the block 9 column at x = 10.
        assertEquals(BlockColor(112, 112, 112), ChunkColors.columnColor(chunk, 8, 8))
        assertEquals(BlockColor(64, 64, 255), ChunkColors.columnColor(chunk, 10, 8))

        server.send("Miner", ClientboundBlockUpdatePacket(BlockChangeEntry(Vector3i.from(8, 64, 8), 0)))
        assertEquals(Triple(8, 64, 8), c.await(EventKind.BLOCK).value)
        assertEquals(0, client.getAbsoluteBlock(8, 64, 8)?.blockId)
        // With the block at y 64 set to 0, this column yields no colour at all.
        assertNull(ChunkColors.columnColor(chunk, 8, 8))

        // The old path: column chunks keyed by legacy id and data.
        val old = join("1.12.2", "OldMiner").client
        assertEquals(listOf(1, 9, 0), listOf(old.getAbsoluteBlock(8, 64, 8), old.getAbsoluteBlock(10, 64, 8),
            old.getAbsoluteBlock(8, 65, 8)).map { it?.blockId })
    }

    /**
     * Walking forward is tested only after the join's teleport is confirmed and the player is
     * reported loaded. The server then logs the forward input and moves along z at x 8.50 and y
     * 65.00.
     */
    @Test
    fun job20_thePlayerWalksOnTheFloor() {
        val server = server("26.3")
        val c = join("26.3", "Walker")
        server.expect("\\[Walker\\] teleport confirm 1")
        server.expect("\\[Walker\\] player loaded")
        c.console.handle(".forward on")
        server.expect("\\[Walker\\] player input forward=true")
        // The regex accepts any z from 10 to just under 20 with x and y fixed, so the test does
        // not depend on the exact step size.
        server.expect("\\[Walker\\] move 8\\.50 65\\.00 1[0-9]\\.")
        c.console.handle(".forward off")
        val position = c.await(EventKind.POSITION) { (it.value as Position).z >= 10.0 }.value as Position
        // y staying at 65.0 shows the player stays on top of the floor rather than falling.
        assertEquals(65.0, position.y, 1e-6)
    }

    /**
     * A teleport to x 8.5, z 12.5 is confirmed as the second teleport.
     * startRecurrentDelayedMove(100) then has the client walk out along x and back.
     */
    @Test
    fun job21_theAntiBotMoveWalksOutAndBack() {
        val server = server("26.3")
        val c = join("26.3", "Shaker")
        c.console.handle("/tp 8.5 65 12.5")
        server.expect("\\[Shaker\\] teleport confirm 2")
        c.client.startRecurrentDelayedMove(100)
        // Out beyond x = 11, then back: the first line below 11 after it is on the way back.
        val out = server.expect("\\[Shaker\\] move 1[1-9]\\.\\d\\d 65\\.00 ")
        // Searching from the index of the outward line means the return check only matches later
        // moves.
        server.expect("\\[Shaker\\] move (10|9|8)\\.\\d\\d 65\\.00 ", out)
    }

    /**
     * After /pack the client answers ACCEPTED and then SUCCESSFULLY_LOADED, each with a
     * 36-character id in UUID text form.
     */
    @Test
    fun job22_resourcePacksAreAcceptedAndLoaded() {
        val server = server("26.3")
        val c = join("26.3", "Packy")
        c.console.handle("/pack")
        val accepted = server.expect("\\[Packy\\] resource pack ACCEPTED [0-9a-f-]{36}")
        server.expect("\\[Packy\\] resource pack SUCCESSFULLY_LOADED [0-9a-f-]{36}", accepted)
        // A 1.20.3+ push without an id (a malformed packet): the session goes on.
        server.send("Packy", ClientboundResourcePackPushPacket(null, "http://127.0.0.1/x.zip", "00"))
        c.marker(server, "Packy", "after the bad pack")
        val from = server.log().size
        c.console.handle("/pack")
        // A second /pack still loads after the malformed push, which shows the connection survived
        // it.
        server.expect("\\[Packy\\] resource pack SUCCESSFULLY_LOADED", from)
    }

    /**
     * packetHandler is a private field of MinecraftClient, so reflection reads it in order to call
     * sendPluginMessage directly.
     */
    @Test
    fun job23_pluginMessagesGoOutUnderAValidChannel() {
        val server = server("26.3")
        val c = join("26.3", "Plugger")
        val handler = MinecraftClient::class.java.getDeclaredField("packetHandler").apply { isAccessible = true }
            .get(c.client) as BasePacketHandler
        handler.sendPluginMessage("minecraft:brand", "mc-client".toByteArray())
        // "mc-client" encodes to 9 bytes in UTF-8, which is the size the server log reports.
        server.expect("\\[Plugger\\] plugin message minecraft:brand \\(9 bytes\\)")
        // The server's own plugin messages are received and left alone.
        server.send("Plugger", ClientboundCustomPayloadPacket(Key.key("minecraft:brand"), "standin".toByteArray()))
        c.marker(server, "Plugger", "after the brand")
        // No "[exception]" in the error output means handling the server's brand message reported
        // no exception there.
        assertFalse(c.errText().contains("[exception]"))
    }
}
