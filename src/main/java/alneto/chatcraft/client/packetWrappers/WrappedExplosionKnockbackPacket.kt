package alneto.chatcraft.client.packetWrappers

/**
 * The push an explosion gives the player.
 */
class WrappedExplosionKnockbackPacket(val x: Double, val y: Double, val z: Double) : GenericWrappedPacket {
    constructor(x: Float, y: Float, z: Float) : this(x.toDouble(), y.toDouble(), z.toDouble())
}
