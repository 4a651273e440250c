/*
 * Maps slot numbers to items, and every access locks on the instance. toArray copies the items out
 * under that lock, and toSortedInventoryArray reorders that copy so slots 36 to 44 come first.
 */
package alneto.chatcraft.models

import alneto.chatcraft.compat.SparseArray
import alneto.chatcraft.data.ChatCraftItem

class Inventory {
    private val itemsMap = SparseArray<InventoryItem>()

    fun getSlot(slot: Int): InventoryItem? = synchronized(this) {
        itemsMap.get(slot)
    }

    fun size(): Int = synchronized(this) {
        itemsMap.size()
    }

    /**
     * A null stack removes the slot, so this one call both sets and clears a slot.
     */
    fun update(slot: Int, itemStack: ChatCraftItem?) = synchronized(this) {
        if(itemStack != null)
            itemsMap.put(slot, InventoryItem(slot, itemStack))
        else
            itemsMap.remove(slot)
    }

    fun removeSlot(slot: Int) = synchronized(this) {
        itemsMap.remove(slot)
    }

    fun clear() = synchronized(this) {
        itemsMap.clear()
    }

    /**
     * The array is new, so later changes to the map leave it unchanged, but its InventoryItem
     * objects are shared with the map.
     */
    fun toArray(): Array<InventoryItem> = synchronized(this) {
        Array(itemsMap.size()) { itemsMap.valueAt(it) }
    }

    /**
     * Sorting runs on the copy, outside the lock. For example, slot 36 gets key 0, slot 44 key 8
     * and slot 0 key 9, so slot 0 comes right after slot 44.
     */
    fun toSortedInventoryArray(): Array<InventoryItem> {
        val array = toArray()

        // slots 36..44 come first, all other slots follow in order
        array.sortBy {
            if(it.slot in 36..44)
                it.slot - 36
            else
                it.slot + 9
        }

        return array
    }

}
