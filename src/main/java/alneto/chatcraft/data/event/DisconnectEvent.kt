package alneto.chatcraft.data.event

import alneto.chatcraft.client.PremiumError
import net.kyori.adventure.text.Component

class DisconnectEvent(
    val isPremiumError: PremiumError,
    val isForgeError: Boolean,
    val isOutOfMemoryError: Boolean,
    val reason: () -> Component
) {
    /**
     * The classification of this disconnect, computed lazily on first access.
     * The reason is only evaluated when none of the error flags is set.
     */
    val cause: DisconnectCause by lazy {
        when {
            // The branch order sets precedence when several flags are set: authentication beats
            // Forge, and Forge beats out of memory.
            this.isPremiumError != PremiumError.PREMIUM_ERROR_NONE -> DisconnectCause.AUTHENTICATION
            this.isForgeError -> DisconnectCause.FORGE_REQUIRED
            this.isOutOfMemoryError -> DisconnectCause.OUT_OF_MEMORY
            DisconnectCause.isDuplicateLogin(reason()) -> DisconnectCause.DUPLICATE_LOGIN
            else -> DisconnectCause.OTHER
        }
    }
}
