/*
 * Exercises the Inventory and PlayerList models on their own. Inventory orders slots with the
 * hotbar first and drops a slot that is updated with null. PlayerList keys each player by UUID
 * string, else by username, and replaces an entry whose key repeats.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack
import alneto.chatcraft.data.ChatCraftItem
import alneto.chatcraft.models.Inventory
import alneto.chatcraft.models.Player
import alneto.chatcraft.models.PlayerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

// Job 42: the inventory and player-list models.
class ModelsTest {
    @Test
    fun inventorySortsTheHotbarFirstAndANullStackEmptiesTheSlot() {
        val inv = Inventory()
        listOf(9, 0, 40, 36, 44).forEach { inv.update(it, ChatCraftItem("x", WrappedItemStack(1, 0, 1))) }
        // Slots 36 to 44 sort ahead of the rest, and each group is in ascending order: 36, 40, 44,
        // then 0 and 9.
        assertEquals(listOf(36, 40, 44, 0, 9), inv.toSortedInventoryArray().map { it.slot })
        inv.update(40, null)
        assertEquals(listOf(36, 44, 0, 9), inv.toSortedInventoryArray().map { it.slot })
    }

    @Test
    fun playersAreKeyedByUuidElseByName() {
        val id = UUID(1, 2)
        val list = PlayerList()
        list.put(Player("Alex", "Alex", id, null, null))
        list.put(Player("Bob", "Bob", null, null, null))
        list.put(Player("nobody", null, null, null, null))
        // A player with neither UUID nor username is not stored. Alex is keyed by the UUID string
        // and Bob by the username.
        assertEquals(setOf(id.toString(), "Bob"), list.toArray().map { it.uuidOrUsername }.toSet())
        assertEquals("Alex", list[id.toString()]?.name)
        // Same username and no UUID: the new player replaces Bob under the key 'Bob', so the size
        // stays 2.
        list.put(Player("Robert", "Bob", null, null, null))
        assertEquals(2, list.size())
        assertEquals("Robert", list["Bob"]?.spannableString)
    }
}
