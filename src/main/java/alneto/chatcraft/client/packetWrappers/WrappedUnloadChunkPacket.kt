/*
 * Names a chunk to unload by its chunk X and Z coordinates.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedUnloadChunkPacket(
    val chunkX: Int,
    val chunkZ: Int
): GenericWrappedPacket
