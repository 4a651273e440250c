/*
 * Groups a list of block change records, and nothing here rejects an empty list.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerMultiBlockChangePacket(
        val changes: List<WrappedBlockChangeRecord>
) : GenericWrappedPacket
