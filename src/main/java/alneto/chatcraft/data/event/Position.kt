package alneto.chatcraft.data.event

/**
 * The player's position and rotation as listeners receive it.
 */
data class Position(val x: Double, val y: Double, val z: Double, val yaw: Float, val pitch: Float)
