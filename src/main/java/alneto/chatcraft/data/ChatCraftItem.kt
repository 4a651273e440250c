/*
 * Pairs a WrappedItemStack with an optional fallback name and reads the stack's fields each time a
 * property is accessed.
 */
package alneto.chatcraft.data

import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack

data class ChatCraftItem(
    val itemName: String?,
    val item: WrappedItemStack
) {
    constructor(item: WrappedItemStack, itemName: String) : this(itemName, item)
    constructor(item: WrappedItemStack) : this(null, item)

    val originalId: Int get() = item.originalId
    val id: Int get() = item.id
    val data: Int get() = item.data?:0
    /**
     * The stack's own name wins, and itemName is used only when that name is null.
     */
    val name: String? get() = item.name ?: itemName
    val description: Array<String>? get() = item.description
    val amount: Int get() = item.amount
}
