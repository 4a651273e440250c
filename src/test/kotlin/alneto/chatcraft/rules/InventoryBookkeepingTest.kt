/*
 * Drives MinecraftClient's window handlers for items, set slot, open and close with wrapped
 * packets. It then reads back playerInventoryArray, windowInventoryArray, openWindow and the
 * listener calls. Window 0 addresses the player inventory and any other id the open window. Item
 * names come from the legacy table, so an id missing from it is handled apart from a null slot.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerSetSlotPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.client.packetWrappers.WrappedWindowType
import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_12_2
import alneto.chatcraft.models.InventoryItem
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Inventory and window bookkeeping in MinecraftClient (legacy ids: 1 stone, 276 diamond sword, 297 bread).
class InventoryBookkeepingTest {
    /**
     * Builds a one-item stack. data defaults to 0, and passing null leaves the data unset.
     */
    private fun stack(id: Int, data: Int? = 0) = WrappedItemStack(id, data, 1)
    /**
     * A 45-slot window list that is null everywhere except the given slot/item pairs.
     */
    private fun items(vararg slots: Pair<Int, WrappedItemStack>) =
        MutableList<WrappedItemStack?>(45) { null }.apply { slots.forEach { (slot, item) -> this[slot] = item } }
    /**
     * Reduces inventory entries to (slot, item name) pairs in the order the array returns them.
     */
    private fun names(items: Array<InventoryItem>) = items.map { it.slot to it.item.name }

    @Test
    fun windowItemsKeepTheOldItemForNullAndUnknownEntries() {
        val t = TestClient(340)
        t.client.onWindowItemsPacket(WrappedServerWindowItemsPacket(0, items(36 to stack(1), 37 to stack(297, null))))
        // In this second packet slot 37 is null and slot 36 holds the unknown id 9999. Both slots
        // keep the stone and bread from the first packet, while slot 0 gains the sword.
        t.client.onWindowItemsPacket(WrappedServerWindowItemsPacket(0, items(36 to stack(9999), 0 to stack(276))))
        // Hotbar slots from 36 up come first, then the rest, which is why slot 0 is listed last.
        // Bread with null data still finds its name.
        assertEquals(listOf(36 to "Stone", 37 to "Bread", 0 to "Diamond Sword"), names(t.client.playerInventoryArray))
        // Each window-items packet for window 0 reports the player inventory once, so two packets
        // give two calls.
        assertEquals(2, t.listener.of("playerInventory").size)
    }

    @Test
    fun setSlotClearsTheSlotForNullAndUnknownItems() {
        val t = TestClient(340)
        t.client.onWindowItemsPacket(WrappedServerWindowItemsPacket(0, items(36 to stack(1), 37 to stack(1), 38 to stack(1))))
        // Unlike window items, set slot empties the slot both for null here and for an unknown id
        // next. Slot 38 becomes stone with data 1, which the table names Granite.
        t.client.onSetSlotPacket(WrappedServerSetSlotPacket(0, 36, null))
        t.client.onSetSlotPacket(WrappedServerSetSlotPacket(0, 37, stack(9999)))
        t.client.onSetSlotPacket(WrappedServerSetSlotPacket(0, 38, stack(1, 1)))
        assertEquals(listOf(38 to "Granite"), names(t.client.playerInventoryArray))
    }

    @Test
    fun closingTheOpenWindowClearsIt() {
        val t = TestClient(340)
        t.client.onOpenWindowPacket(WrappedServerOpenWindowPacket(3, WrappedWindowType.CHEST, Component.text("Chest")))
        // Items for window 3 go to the open window's inventory, not the player's.
        t.client.onWindowItemsPacket(WrappedServerWindowItemsPacket(3, items(0 to stack(297))))
        assertEquals(listOf(0 to "Bread"), names(t.client.windowInventoryArray))

        val close = WrappedServerCloseWindowPacket(3)
        // Closing window 3, the open one, sets openWindow to null, empties its items and forwards
        // the packet to the listener.
        t.client.onCloseWindowPacket(close)
        assertNull(t.client.openWindow)
        assertTrue(t.client.windowInventoryArray.isEmpty())
        assertEquals(listOf<Any?>(close), t.listener.of("closeWindow"))
    }

    @Test
    fun anUnusedWindowTypeIsClosedAtOnce() {
        // This client is built with a real 1.12.2 handler, and the close reply it sends shows up
        // in the session's sent packets.
        val t = TestClient(340) { PacketHandler_v1_12_2(it, emptyList(), ClasspathResources) }
        t.client.onOpenWindowPacket(WrappedServerOpenWindowPacket(4, WrappedWindowType.UNUSED, Component.text("Anvil")))
        // An UNUSED window type gets an immediate close packet for the same id, 4, and is never
        // kept as the open window.
        assertEquals(listOf(4), t.session.sentOf<ClientCloseWindowPacket>().map { it.windowId })
        assertNull(t.client.openWindow)
    }
}
