/*
 * Carries a window id, a WrappedWindowType and a Component name, all compared by value because
 * this is a data class.
 */
package alneto.chatcraft.client.packetWrappers

import net.kyori.adventure.text.Component

data class WrappedServerOpenWindowPacket(
        val windowId: Int,
        val type: WrappedWindowType,
        val name: Component
) : GenericWrappedPacket
