package alneto.chatcraft.client

/** Identifiers of the client's texts. */
enum class ClientText {
    /**
     * Ordinals follow declaration order, so reordering these constants changes their ordinals.
     */
    DISCONNECTED, DISCONNECTED_REASON, CREDENTIALS_ERROR, FORGE_SERVER_REQUIRED,
    RECONNECTION_DIALOG, AFK_LOW_HEALTH_DISCONNECT
}
