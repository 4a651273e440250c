/*
 * Keeps loaded chunks in a ConcurrentHashMap from a Long key to a ChunkWrapper.
 */
package alneto.chatcraft.client.data

import java.util.concurrent.ConcurrentHashMap

import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper

class WorldStorage {
    private val loadedChunks = ConcurrentHashMap<Long, ChunkWrapper>()

    fun getBlock(x: Int, y: Int, z: Int) {
    }
}
