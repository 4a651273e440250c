/*
 * Pairs an item with the slot that holds it; the slot is fixed, but the item can be replaced.
 */
package alneto.chatcraft.models

import alneto.chatcraft.data.ChatCraftItem

data class InventoryItem(
    val slot: Int,
    var item: ChatCraftItem
)
