/*
 * Callbacks that receive the affected MinecraftClient, along with a health value or the matched
 * keyword and message.
 */
package alneto.chatcraft.client

interface MinecraftDisconnectionListener {
    fun onDisconnection(client: MinecraftClient)
    fun onHealthDecreased(client: MinecraftClient, health: Float)
    /**
     * This has an empty default body, so implementers do not have to override it.
     */
    fun onSafetyDisconnect(client: MinecraftClient, health: Float) = Unit
    fun onKeywordMatch(client: MinecraftClient, keywordMatched: String, message: String)
}
