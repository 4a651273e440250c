/*
 * Carries one entity's synced position, optional velocity, yaw, pitch and on-ground flag as a
 * GenericWrappedPacket.
 */
package alneto.chatcraft.client.packetWrappers

import org.cloudburstmc.math.vector.Vector3d

data class WrappedSyncEntityPosition(
    val entityId: Int,
    val position: Vector3d,
    val velocity: Vector3d?,
    val yaw: Float,
    val pitch: Float,
    val isOnGround: Boolean
): GenericWrappedPacket
