/*
 * Plain class compared by identity; entries of items may be null.
 */
package alneto.chatcraft.client.packetWrappers

import alneto.chatcraft.client.packetWrappers.data.WrappedItemStack

class WrappedServerWindowItemsPacket(val windowId: Int, val items: List<WrappedItemStack?>): GenericWrappedPacket
