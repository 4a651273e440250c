/*
 * Immutable respawn value; ultraWarm stays null unless a caller supplies it.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerRespawnPacket(
    val dimension: Int,

    val ultraWarm: Boolean? = null
) : GenericWrappedPacket
