/*
 * Drives HttpMicrosoftAuth over real HTTP against a SignInService on a loopback port: device-code
 * polling, refresh, Minecraft login and profile certificates. One service and one auth object are
 * shared by the whole class under the per-class lifecycle, and the service is stopped after all
 * tests. The auth's sleep runs the onSleep hook instead of waiting, and its clock always returns
 * the same instant, so expiry times can be compared exactly. signIn sets that hook so the
 * verification page is opened from inside a poll wait.
 */
package alneto.chatcraft.auth

import alneto.chatcraft.util.KeyUtils
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import standin.signin.SignInService
import java.security.Signature
import java.time.Instant

// Jobs 34-37: HttpMicrosoftAuth over HTTP against the local stand-in sign-in service (stubs/src/standin/signin).
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MicrosoftSignInTest {
    /**
     * Port 0 lets the service take any free port; baseUrl then gives the address every endpoint
     * below is built from.
     */
    private val service = SignInService.start(0)
    private val now = Instant.parse("2030-01-01T00:00:00Z")
    private val http = UrlConnectionTransport()
    /**
     * Reassigned by each signIn call; the auth's sleep calls whatever this holds at the time it
     * sleeps.
     */
    private var onSleep: () -> Unit = {}
    private val auth = service.baseUrl().let { b ->
        HttpMicrosoftAuth(
            "test-client", http,
            MicrosoftEndpoints(
                "$b${SignInService.DEVICE_CODE}", "$b${SignInService.TOKEN}", "$b${SignInService.XBOX_USER}",
                "$b${SignInService.XSTS}", "$b${SignInService.MINECRAFT_LOGIN}", "$b${SignInService.MINECRAFT_PROFILE}",
                "$b${SignInService.CERTIFICATES}",
            ),
            sleep = { onSleep() }, clock = { now },
        )
    }

    @AfterAll
    fun stop() = service.stop()

    /**
     * Requires block to throw AuthException and compares its failure field with the expected one.
     */
    private fun fail(failure: AuthFailure, block: () -> Unit) = assertEquals(failure, assertThrows<AuthException>(block).failure)

    /** Device code, then the user "opens the page" on the second wait. */
    private fun signIn(name: String = "Alex"): Pair<DeviceCode, MsTokens> {
        val code = auth.requestDeviceCode()
        var sleeps = 0
        // Counts the auth's waits; on the second it confirms the code as a user would, with a GET
        // to the verification page carrying the code and a name, and asserts a 200 answer.
        onSleep = {
            if (++sleeps == 2) assertEquals(200, http.send("GET", "${code.verificationUri}?code=${code.userCode}&name=$name").status)
        }
        return code to auth.pollForTokens(code).also { assertEquals(2, sleeps) } // one pending answer, then tokens
    }

    @Test
    fun job34DeviceCodePollsUntilTheLinkPageIsOpened() {
        val (code, tokens) = signIn()
        assertEquals("${service.baseUrl()}/link", code.verificationUri)
        assertEquals(900, code.expiresInSec)
        assertNotNull(tokens.refreshToken)
        // Because the clock is fixed, expiresAt must be exactly that instant plus 3600 seconds.
        assertEquals(now.plusSeconds(3600), tokens.expiresAt)
        fail(AuthFailure.DEVICE_CODE_EXPIRED) { auth.pollForTokens(code) } // a used code is unknown to the service
    }

    @Test
    fun job35RefreshGivesNewTokensAndAnOldRefreshTokenMustSignInAgain() {
        val old = signIn().second
        // Refresh is given the refresh token from the first sign-in and must return both a new
        // access token and a new refresh token.
        val new = auth.refresh(old.refreshToken!!)
        assertNotEquals(old.accessToken, new.accessToken)
        assertNotEquals(old.refreshToken, new.refreshToken)
        assertNotNull(auth.minecraftLogin(new.accessToken))
        fail(AuthFailure.REFRESH_EXPIRED) { auth.refresh(old.refreshToken!!) } // rotated out: invalid_grant
    }

    @Test
    fun job36MinecraftLoginGivesTheProfile() {
        val session = auth.minecraftLogin(signIn("Steve").second.accessToken)
        assertEquals("Steve", session.username)
        assertTrue(session.uuid.matches(Regex("[0-9a-f]{32}")), session.uuid)
        // The session lifetime is checked against the fixed clock as well, here 86400 seconds.
        assertEquals(now.plusSeconds(86400), session.expiresAt)
        fail(AuthFailure.HTTP) { auth.minecraftLogin("not-a-token") } // Xbox answers 401 without XErr
    }

    @Test
    fun job37CertificatesGiveAWorkingKeyPair() {
        val session = auth.minecraftLogin(signIn().second.accessToken)
        // The certificates must not be null for a valid session token; their key pair is then
        // checked by signing with the private key and verifying with the public one.
        val certs = auth.certificates(session.accessToken)!!
        val data = "hello".toByteArray()
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(KeyUtils.getPrivateKey(certs.privateKey)); update(data); sign()
        }
        assertTrue(Signature.getInstance("SHA256withRSA").run {
            initVerify(KeyUtils.getPublicKey(certs.publicKey)); update(data); verify(sig)
        })
        assertTrue(certs.refreshedAfter.isBefore(certs.certificatesExpiresAt))
        // An invalid token yields null here rather than an AuthException.
        assertNull(auth.certificates("not-a-token"))
    }
}
