package alneto.chatcraft.auth

import alneto.chatcraft.client.ClientCertificates

/** Microsoft / Xbox / Minecraft sign-in operations. */
interface MicrosoftAuthApi {
    /** Step 1 of device-code: returns the user_code/verification_uri to display. */
    fun requestDeviceCode(): DeviceCode

    /** Step 2: waits until the user signs in; returns Microsoft tokens. */
    fun pollForTokens(code: DeviceCode, cancelled: () -> Boolean = { false }): MsTokens

    /** Refresh path: exchange the stored refresh token for new tokens. */
    fun refresh(refreshToken: String): MsTokens

    /** Signs in to Minecraft using the Microsoft access token. */
    fun minecraftLogin(msAccessToken: String): MinecraftSession

    /** Profile certificates, or null if unavailable. */
    fun certificates(mcAccessToken: String): ClientCertificates?
}
