/*
 * Applies one server slot update to an inventory: it looks up the item's name, writes the result
 * into the slot, then notifies listeners.
 */
package alneto.chatcraft.client

import alneto.chatcraft.client.packetWrappers.WrappedServerSetSlotPacket
import alneto.chatcraft.data.ChatCraftItem
import alneto.chatcraft.models.Inventory

fun setSlotPacketAction(
    packet: WrappedServerSetSlotPacket,
    inventory: Inventory,
    notifyListeners: () -> Unit,
    client: MinecraftClient
) {
    val packetItem = packet.item
    // A null packet item, or an id and data with no name, writes null into the slot; missing data
    // is looked up as 0.
    val item = if (packetItem != null) client.itemName(packetItem.id, packetItem.data ?: 0)?.let {
        ChatCraftItem(packetItem, it)
    } else null

    inventory.update(packet.slot, item)
    notifyListeners()
}
