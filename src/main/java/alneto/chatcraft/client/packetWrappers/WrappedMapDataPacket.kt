/*
 * Wrapped packet carrying a map id, column and row counts, x/z offsets and raw bytes; the
 * generated equals compares data by reference.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedMapDataPacket(val id: Int, val columns: Int, val rows: Int, val x: Int, val z: Int, val data: ByteArray): GenericWrappedPacket {
}
