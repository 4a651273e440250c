package alneto.chatcraft.data.event

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent

enum class DisconnectCause {
    AUTHENTICATION,
    FORGE_REQUIRED,
    OUT_OF_MEMORY,
    DUPLICATE_LOGIN,
    /**
     * Fallback for any reason that matches none of the other causes.
     */
    OTHER;

    companion object {
        /**
         * Lower-case substrings that mark a disconnect reason as a duplicate login.
         */
        private val DUPLICATE_MARKERS = listOf(
            // Translation key
            "multiplayer.disconnect.duplicate_login",
            // Explicit markers
            "duplicate_login",
            "logged in from another location",
            "already-connected-proxy",
            "already_connected_proxy",
            "already connected to this proxy",
            "already logged in",
        )

        /**
         * Markers are stored in lower case, so lowercasing the input makes the substring match
         * case-insensitive.
         */
        fun isDuplicateLogin(text: String): Boolean {
            val lower = text.lowercase()
            return DUPLICATE_MARKERS.any { lower.contains(it) }
        }

        /**
         * Translation keys are checked node by node first, then the flattened text of the whole
         * tree.
         */
        fun isDuplicateLogin(reason: Component): Boolean =
            hasDuplicateKey(reason) || isDuplicateLogin(flatten(reason))

        // Concatenates the text content and translation keys of the whole component tree.
        private fun flatten(c: Component): String = buildString {
            // Pieces are joined with no separator, so a marker can match across two neighbouring
            // pieces.
            if (c is TextComponent) append(c.content())
            if (c is TranslatableComponent) append(c.key())
            c.children().forEach { append(flatten(it)) }
        }

        // Checks whether any translatable component in the tree carries a duplicate-login key.
        private fun hasDuplicateKey(c: Component): Boolean =
            (c is TranslatableComponent && isDuplicateLogin(c.key())) ||
                c.children().any { hasDuplicateKey(it) }
    }
}
