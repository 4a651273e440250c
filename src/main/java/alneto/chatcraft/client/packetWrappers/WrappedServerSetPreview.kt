/*
 * Single-flag immutable value with data-class equality, hashing and copy.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerSetPreview(val enabled: Boolean): GenericWrappedPacket
