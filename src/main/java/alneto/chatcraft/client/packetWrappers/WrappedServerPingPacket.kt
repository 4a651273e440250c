/*
 * Data class holding a single integer id, compared by value.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerPingPacket(val id: Int) : GenericWrappedPacket
