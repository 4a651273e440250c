package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.data.Vec3D

/**
 * The physics engine's axis-aligned box. translate changes it in place; inflate, plus and copy
 * return a new box.
 */
class AABB(var minX: Double, var minY: Double, var minZ: Double, var maxX: Double, var maxY: Double, var maxZ: Double) {
    constructor(center: Vec3D, halfSize: Vec3D) : this(
        center.x - halfSize.x, center.y - halfSize.y, center.z - halfSize.z,
        center.x + halfSize.x, center.y + halfSize.y, center.z + halfSize.z
    )

    val min: Vec3D get() = Vec3D(minX, minY, minZ)
    val max: Vec3D get() = Vec3D(maxX, maxY, maxZ)
    val halfSize: Vec3D get() = Vec3D((maxX - minX) / 2, (maxY - minY) / 2, (maxZ - minZ) / 2)

    fun getCenter(): Vec3D = Vec3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2)

    @get:JvmName("centerProp")
    val center: Vec3D get() = getCenter()

    fun inflate(d: Double): AABB = inflate(d, d, d)

    fun inflate(dx: Double, dy: Double, dz: Double): AABB =
        AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz)

    operator fun plus(v: Vec3D): AABB = AABB(minX + v.x, minY + v.y, minZ + v.z, maxX + v.x, maxY + v.y, maxZ + v.z)

    fun copy(): AABB = AABB(minX, minY, minZ, maxX, maxY, maxZ)

    fun translate(dx: Double, dy: Double, dz: Double) {
        minX += dx; maxX += dx
        minY += dy; maxY += dy
        minZ += dz; maxZ += dz
    }

    /** True when the two boxes overlap with some volume; touching faces do not count. */
    fun intersects(other: AABB): Boolean =
        minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ
}
