/*
 * Enumerates the typed reasons a sign-in flow can fail, carried by AuthException's failure field.
 */
package alneto.chatcraft.auth

/** Typed auth failures. */
enum class AuthFailure {
    DEVICE_CODE_EXPIRED,
    DEVICE_CODE_DECLINED,
    REFRESH_EXPIRED,
    NO_XBOX_ACCOUNT,
    XBOX_BANNED_COUNTRY,
    ADULT_VERIFICATION,
    UNDER_AGE,
    NO_MINECRAFT_PROFILE,
    APP_REGISTRATION,
    HTTP,
    CANCELLED,
}
