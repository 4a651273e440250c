/*
 * Holds a chat Component and a nullable type name, and data class equality compares both.
 */
package alneto.chatcraft.client.packetWrappers

import net.kyori.adventure.text.Component

data class WrappedServerChatPacket(
        val typeName: String?,
        val message: Component
) : GenericWrappedPacket
