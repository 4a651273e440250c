package alneto.chatcraft.client.packetWrappers

import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack

/**
 * Used to inform clients when a slot inside the inventory changed.
 */
data class WrappedServerSetSlotPacket(
    val windowId: Int,
    val slot: Int,
    val item: WrappedItemStack?
) : GenericWrappedPacket
