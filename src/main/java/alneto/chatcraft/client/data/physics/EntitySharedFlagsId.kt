/*
 * Gives each shared entity flag its bit position. No entry uses bit 2, so fromBit(2), and any bit
 * above 7, returns null.
 */
package alneto.chatcraft.client.data.physics

enum class EntitySharedFlagsId(val bit: Int) {
    OnFire(0),
    Crouching(1),
    Sprinting(3),
    Swimming(4),
    Invisible(5),
    Glowing(6),
    FallFlying(7);

    companion object {
        fun fromBit(bit: Int): EntitySharedFlagsId? = entries.firstOrNull { it.bit == bit }
    }
}
