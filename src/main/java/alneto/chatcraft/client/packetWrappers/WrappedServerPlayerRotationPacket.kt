/*
 * Immutable rotation value; both relative flags are false when omitted.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerPlayerRotationPacket(val yaw: Float, val pitch: Float, val relativeYaw: Boolean = false, val relativePitch: Boolean = false): GenericWrappedPacket
