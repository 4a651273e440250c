/*
 * Wrapped packet pairing an integer query id with an optional message component.
 */
package alneto.chatcraft.client.packetWrappers

import net.kyori.adventure.text.Component

data class WrappedClientboundChatPreviewPacket(val queryId: Int, val message: Component?): GenericWrappedPacket {

}
