package alneto.chatcraft.client.packetWrappers

/**
 * One changed block: its position and its id, a block-state id from 1.13, (id shl 4) + meta before.
 */
data class WrappedBlockChangeRecord(val x: Int, val y: Int, val z: Int, val id: Int)
