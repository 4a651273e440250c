package alneto.chatcraft.client.data.physics

/**
 * A block position. BlockPosition and Vec3I in client.data are the same thing under the names
 * their callers use.
 */
data class BlockPos(val x: Int, val y: Int, val z: Int) {
    operator fun plus(other: BlockPos): BlockPos = BlockPos(x + other.x, y + other.y, z + other.z)

    companion object {
        val ZERO = BlockPos(0, 0, 0)
    }
}
