package alneto.chatcraft.client.packetWrappers.data

import alneto.chatcraft.client.data.Block

abstract class ChunkWrapper {
    abstract val x: Int
    abstract val z: Int

    /**
     * The default range is 0..255 inclusive, 256 rows; subclasses may override it.
     */
    open val chunkMinY: Int
        get() = 0
    open val chunkMaxY: Int
        get() = 255

    var hash: Byte = 0

    /**
     * Returns the block at the given coordinates, or null.
     */
    abstract fun getBlock(x: Int, y: Int, z: Int): Block?

    /**
     * Sets a block in the chunk.
     *
     * The base implementation only bumps the hash.
     */
    open fun setBlock(x: Int, y: Int, z: Int, id: Int) {
        // The Byte counter wraps: 127 + 1 becomes -128.
        hash++
    }
}
