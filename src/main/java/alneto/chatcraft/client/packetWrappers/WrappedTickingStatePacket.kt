/*
 * Carries a frozen flag and a float tick rate as a GenericWrappedPacket.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedTickingStatePacket(
    val isFrozen: Boolean,
    val tickRate: Float
) : GenericWrappedPacket
