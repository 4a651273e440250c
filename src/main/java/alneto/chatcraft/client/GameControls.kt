/*
 * Declares the game actions a front end can drive: held movement keys, inventory and window
 * clicks, drops, repeated clicks, tab completion and respawn. It also gives read access to the
 * loaded chunks, keyed by a Long. setMapVisible has an empty default body, so an implementation
 * may leave it out.
 */
package alneto.chatcraft.client

import kotlinx.coroutines.Job
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.data.ChatCraftItem
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.InventoryItem

interface GameControls {
    var back: Boolean
    var forward: Boolean
    var right: Boolean
    var left: Boolean
    var jump: Boolean
    var sneak: Boolean

    val loadedChunks: Map<Long, ChunkWrapper>
    fun inventoryItemInteraction(item: InventoryItem, action: ItemAction)
    fun windowClick(windowId: Int, slot: Int, item: ChatCraftItem, leftClick: Boolean)
    fun windowDropItem(windowId: Int, slot: Int, singleDrop: Boolean)
    fun closeWindow(windowId: Int)
    fun startRecurrentClick(item: InventoryItem, action: ItemAction, delay: Long): Job
    fun cancelRecurrentClick(slot: Int): Job
    fun tabPacket(command: String)
    fun respawn()
    fun setMapVisible(visible: Boolean) {}
}
