package alneto.chatcraft.console

import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.auth.AuthFailure
import alneto.chatcraft.auth.HttpMicrosoftAuth
import alneto.chatcraft.auth.MicrosoftAuthApi
import alneto.chatcraft.auth.UrlConnectionTransport
import alneto.chatcraft.client.ClientAccount
import java.io.PrintStream

/**
 * Signs in with Microsoft for [options] (client id and services from its settings): with the
 * refresh token saved in [ConsoleOptions.refreshTokenFile] when there is one, otherwise (or when
 * it has expired) by a device code printed to [out], polled until the user has entered it. Then
 * the Minecraft login and the profile's certificates give the premium account. The new refresh
 * token replaces the saved one.
 * @throws AuthException when the sign-in fails
 */
fun signInMicrosoft(
    options: ConsoleOptions,
    out: PrintStream,
    auth: MicrosoftAuthApi = HttpMicrosoftAuth(requireNotNull(options.clientId), UrlConnectionTransport(), options.endpoints())
): PremiumProtocols {
    val file = options.refreshTokenFile
    val saved = file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
    val tokens = saved?.let {
        try {
            auth.refresh(it).also { out.println("* signed in with the saved Microsoft sign-in") }
        } catch (e: AuthException) {
            if (e.failure != AuthFailure.REFRESH_EXPIRED) throw e
            out.println("* the saved Microsoft sign-in has expired")
            null
        }
    } ?: auth.requestDeviceCode().let { code ->
        out.println("* to sign in, open ${code.verificationUri} and enter the code ${code.userCode}")
        auth.pollForTokens(code)
    }
    tokens.refreshToken?.let { token ->
        file.parentFile?.mkdirs()
        file.createNewFile()
        // Only the owner may read it.
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.writeText(token)
    }
    val session = auth.minecraftLogin(tokens.accessToken)
    val certificates = auth.certificates(session.accessToken)
    if (certificates == null) out.println("* no profile certificates: chat goes out unsigned")
    out.println("* signed in as ${session.username} (${session.uuid})")
    val account = ClientAccount(session.username, session.uuid, isPremium = true, certificates = certificates)
    return PremiumProtocols(account, session.accessToken, session.expiresAt)
}
