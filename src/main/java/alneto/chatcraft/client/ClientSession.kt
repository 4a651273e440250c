package alneto.chatcraft.client

import alneto.chatcraft.util.MinecraftVersions

/**
 * Read/control surface of a live Minecraft session, with a [GameControls] bridge for movement.
 */
interface ClientSession {
    fun isConnected(): Boolean
    val version: MinecraftVersions
    val chatColors: MessageFormatter
    val capabilities: Set<SessionCapability>

    /**
     * Nullable, so a session may have no movement bridge. Callers must check before use.
     */
    val controls: GameControls?
    val manualDisconnect: Boolean
    var foreground: Boolean
    val activeKeyWordsNotifications: List<Int>

    fun sendMessage(message: String)
    /**
     * The reason defaults to null, so callers may disconnect without giving one.
     */
    fun disconnect(reason: String? = null)

    fun addListener(listener: MinecraftClientListener)
    fun removeListener(listener: MinecraftClientListener)
}
