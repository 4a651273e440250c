package alneto.chatcraft.client.data

/**
 * An axis-aligned box in block units: the collision tables hold block-local boxes (0..1), which
 * offset moves to a block position.
 */
data class BoundingBox(var minX: Double, var minY: Double, var minZ: Double, var maxX: Double, var maxY: Double, var maxZ: Double) {
    constructor(minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float) :
            this(minX.toDouble(), minY.toDouble(), minZ.toDouble(), maxX.toDouble(), maxY.toDouble(), maxZ.toDouble())

    /** Moves this box by whole blocks and returns it. */
    fun offset(x: Int, y: Int, z: Int): BoundingBox {
        minX += x; maxX += x
        minY += y; maxY += y
        minZ += z; maxZ += z
        return this
    }

    /** Grows this box along a movement: a negative component lowers the minimum, a positive one raises the maximum. */
    fun extend(dx: Double, dy: Double, dz: Double): BoundingBox {
        if (dx < 0) minX += dx else maxX += dx
        if (dy < 0) minY += dy else maxY += dy
        if (dz < 0) minZ += dz else maxZ += dz
        return this
    }

    /** True when the two boxes overlap with some volume; touching faces do not count. */
    fun intersects(other: BoundingBox): Boolean =
        minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ
}
