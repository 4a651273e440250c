/*
 * Plain class, not a data class, so instances compare by identity.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerPluginMessagePacket(val channel: String, val data: ByteArray): GenericWrappedPacket
