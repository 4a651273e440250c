/*
 * Applies a server's full window contents to an inventory. Each item with a known name is written
 * into the slot matching its index, and listeners are notified once at the end.
 */
package alneto.chatcraft.client

import alneto.chatcraft.client.packetWrappers.WrappedServerWindowItemsPacket
import alneto.chatcraft.data.ChatCraftItem
import alneto.chatcraft.models.Inventory

fun windowItemsPacketAction(
    packet: WrappedServerWindowItemsPacket,
    notifyListeners: () -> Unit,
    client: MinecraftClient,
    inventory: Inventory
) {
    // Packet index i is used directly as the inventory slot.
    for (i in packet.items.indices) {
        val packetItem = packet.items[i]
        if (packetItem != null) {
            // Slots whose item is unknown are left untouched
            client.itemName(packetItem.id, packetItem.data ?: 0)?.let {
                inventory.update(i, ChatCraftItem(packetItem, it))
            }
        }
    }

    notifyListeners()
}
