/*
 * Three-component double vector. add, translate, normalize and set change this instance and return
 * it so calls can chain. added, scaled, offset, normalized, abs, times and the operators build a
 * new Vec3D and leave the receiver unchanged. Being a data class with var fields, its equality and
 * hashCode follow the current coordinates.
 */
package alneto.chatcraft.client.data

import kotlin.math.sqrt

data class Vec3D(var x: Double, var y: Double, var z: Double) {
    constructor(x: Int, y: Int, z: Int) : this(x.toDouble(), y.toDouble(), z.toDouble())

    fun add(other: Vec3D): Vec3D {
        x += other.x
        y += other.y
        z += other.z
        return this
    }

    fun added(other: Vec3D): Vec3D {
        return Vec3D(this.x + other.x, this.y + other.y, this.z + other.z)
    }

    fun scaled(factor: Double): Vec3D {
        return Vec3D(this.x * factor, this.y * factor, this.z * factor)
    }

    /**
     * Multiplies component by component, unlike operator times(Double), which scales every axis:
     * (1,2,3) times (2,0,-1) gives (2,0,-3).
     */
    fun times(other: Vec3D): Vec3D {
        return Vec3D(this.x * other.x, this.y * other.y, this.z * other.z)
    }

    /**
     * Length without the square root: (3,0,4) gives 25 where norm gives 5.
     */
    fun sqrNorm(): Double {
        return this.x * this.x + this.y * this.y + this.z * this.z
    }

    fun norm(): Double {
        return sqrt(this.x * this.x + this.y * this.y + this.z * this.z)
    }

    /**
     * Works in place, so (3,0,4) becomes (0.6,0,0.8); a zero vector is left as it is instead of
     * turning into NaN.
     */
    fun normalize(): Vec3D {
        val abs = this.norm()
        if (abs != 0.0) {
            this.x /= abs
            this.y /= abs
            this.z /= abs
        }
        return this
    }

    fun normalized(): Vec3D {
        val abs = this.norm()
        return if (abs != 0.0) {
            Vec3D(this.x / abs, this.y / abs, this.z / abs)
        } else {
            Vec3D(0.0, 0.0, 0.0)
        }
    }

    fun abs(): Vec3D {
        return Vec3D(
            kotlin.math.abs(this.x),
            kotlin.math.abs(this.y),
            kotlin.math.abs(this.z)
        )
    }

    fun translate(dx: Double, dy: Double, dz: Double): Vec3D {
        this.x += dx
        this.y += dy
        this.z += dz
        return this
    }

    fun offset(dx: Double, dy: Double, dz: Double): Vec3D {
        return this.copy().translate(dx, dy, dz)
    }

    /**
     * toInt truncates toward zero, so -1.7 becomes -1, not -2.
     */
    fun toVec3I(): Vec3I {
        return Vec3I(this.x.toInt(), this.y.toInt(), this.z.toInt())
    }

    operator fun plus(other: Vec3D): Vec3D = added(other)

    operator fun minus(other: Vec3D): Vec3D {
        return Vec3D(this.x - other.x, this.y - other.y, this.z - other.z)
    }

    operator fun times(scalar: Double): Vec3D = scaled(scalar)

    /**
     * A scalar of 0.0 gives Infinity or NaN components by Double rules; it does not throw.
     */
    operator fun div(scalar: Double): Vec3D {
        return Vec3D(this.x / scalar, this.y / scalar, this.z / scalar)
    }

    operator fun unaryMinus(): Vec3D = Vec3D(-this.x, -this.y, -this.z)

    operator fun get(index: Int): Double {
        return when (index) {
            0 -> this.x
            1 -> this.y
            2 -> this.z
            else -> throw IndexOutOfBoundsException("Vec3D index must be 0, 1, or 2")
        }
    }

    operator fun set(index: Int, value: Double) {
        when (index) {
            0 -> this.x = value
            1 -> this.y = value
            2 -> this.z = value
            else -> throw IndexOutOfBoundsException("Vec3D index must be 0, 1, or 2")
        }
    }

    companion object {
        /**
         * One shared instance with var fields, so calling add, translate, normalize or set on it
         * changes what every reader of ZERO sees.
         */
        val ZERO = Vec3D(0.0, 0.0, 0.0)
    }
}
