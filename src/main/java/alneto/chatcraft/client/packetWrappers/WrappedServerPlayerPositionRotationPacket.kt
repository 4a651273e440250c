/*
 * Immutable position and rotation value implementing GenericWrappedPacket; teleportId and
 * deltaMovement are null when omitted, and equality compares every field.
 */
package alneto.chatcraft.client.packetWrappers

import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.packetWrappers.data.WrappedPositionElement

data class WrappedServerPlayerPositionRotationPacket(
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val pitch: Float,
    val relatives: List<WrappedPositionElement>,

    val teleportId: Int? = null,

    val deltaMovement: Vec3D? = null
): GenericWrappedPacket
