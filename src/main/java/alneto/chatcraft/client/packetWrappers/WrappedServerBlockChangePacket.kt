/*
 * Data class that wraps a single WrappedBlockChangeRecord as a GenericWrappedPacket.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerBlockChangePacket(
        val record: WrappedBlockChangeRecord
) : GenericWrappedPacket
