/*
 * Holds a url, a hash and an optional UUID id, which is null when the caller omits it.
 */
package alneto.chatcraft.client.packetWrappers

import java.util.UUID

data class WrappedResourcePacketSend(
    val url: String,
    val hash: String,
    val id: UUID? = null
) : GenericWrappedPacket
