/*
 * Wrapped packet whose only payload is a non-null UUID.
 */
package alneto.chatcraft.client.packetWrappers

import java.util.UUID

data class WrappedClientboundGameProfilePacket(val uuid: UUID) : GenericWrappedPacket {

}
