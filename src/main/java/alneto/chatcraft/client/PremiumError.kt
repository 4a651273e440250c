/*
 * Four premium error constants, including a PREMIUM_ERROR_NONE entry.
 */
package alneto.chatcraft.client

enum class PremiumError {
    PREMIUM_ERROR_NONE,
    PREMIUM_ERROR_MOJANG,
    PREMIUM_ERROR_MICROSOFT,
    PREMIUM_ERROR_REQUIRES_PREMIUM,
}
