/*
 * Wrapped packet pairing an entity id with its Vec3D velocity.
 */
package alneto.chatcraft.client.packetWrappers

import alneto.chatcraft.client.data.Vec3D

data class WrappedEntityVelocityPacket(val entityId: Int, val velocity: Vec3D) : GenericWrappedPacket {

}
