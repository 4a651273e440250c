package alneto.chatcraft.client.packetWrappers

/**
 * The world spawn point. Two handlers pass it as Doubles; it is a block position.
 */
class WrappedServerSpawnPositionPacket(val x: Int, val y: Int, val z: Int) : GenericWrappedPacket {
    constructor(x: Double, y: Double, z: Double) : this(x.toInt(), y.toInt(), z.toInt())
}
