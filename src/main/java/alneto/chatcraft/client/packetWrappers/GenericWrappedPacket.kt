package alneto.chatcraft.client.packetWrappers

/**
 * A supertype for every wrapped packet.
 */
interface GenericWrappedPacket {
}
