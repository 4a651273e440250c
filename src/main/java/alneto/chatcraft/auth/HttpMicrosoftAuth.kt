/*
 * Signs a Microsoft account in with the device-code flow and turns the result into a Minecraft
 * session. A caller first calls requestDeviceCode, shows the user code, then passes it to
 * pollForTokens. The Microsoft access token then goes to minecraftLogin, which chains Xbox user,
 * XSTS, Minecraft login and profile calls. refresh renews Microsoft tokens, and certificates
 * fetches the chat key pair. Every request goes through http.send and every wait and timestamp
 * through sleep and clock, and failures surface as AuthException tagged with an AuthFailure.
 */
package alneto.chatcraft.auth

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import alneto.chatcraft.client.ClientCertificates
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The Microsoft sign-in flow, written against [HttpTransport] so the HTTP and
 * the clock can be swapped out.
 */
class HttpMicrosoftAuth(
    private val clientId: String,
    private val http: HttpTransport = UrlConnectionTransport(),
    private val endpoints: MicrosoftEndpoints = MicrosoftEndpoints(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Instant = { Instant.now() },
) : MicrosoftAuthApi {

    // Sent with the device-code and token requests, whose bodies come from form; the Xbox and
    // Minecraft calls use jsonHeaders instead.
    private val formHeaders = mapOf(
        "Content-Type" to "application/x-www-form-urlencoded",
        "Accept" to "application/json",
    )
    private val jsonHeaders = mapOf(
        "Content-Type" to "application/json",
        "Accept" to "application/json",
    )

    // Encodes each key and value with URLEncoder in UTF-8 and joins the pairs with "&", so SCOPE
    // is sent as "XboxLive.signin+offline_access".
    private fun form(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }

    // Any body that does not parse to a JSON object, such as an HTML error page or a JSON array,
    // becomes an empty object. Callers then read null from every field and fall back to the status
    // code and the raw body.
    private fun json(text: String): JsonObject =
        try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            JsonObject()
        }

    // Gives null when the field is absent, JSON null, an object or an array; numbers and booleans
    // come back in string form.
    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    // ---- device code ----

    override fun requestDeviceCode(): DeviceCode {
        val r = http.send(
            "POST", endpoints.deviceCode, formHeaders,
            form("client_id" to clientId, "scope" to SCOPE),
        )
        val o = json(r.body)
        // Errors are classified from the parsed body before any field of a successful answer is
        // read.
        if (r.status != 200) {
            val err = o.str("error")
            // these mean the app registration was rejected, say so instead of a raw message
            val failure = when {
                err == "unauthorized_client" || err == "invalid_client" -> AuthFailure.APP_REGISTRATION
                o.str("error_description")?.contains("AADSTS7000218") == true -> AuthFailure.APP_REGISTRATION
                else -> AuthFailure.HTTP
            }
            // The message prefers error_description, then the error code, then the first 200
            // characters of the raw body.
            throw AuthException(failure, "device code request failed (${r.status}): ${o.str("error_description") ?: err ?: r.body.take(200)}")
        }
        // user_code and device_code are required; the link, lifetime and interval fall back to 900
        // seconds and 5 seconds when the answer lacks them.
        return DeviceCode(
            userCode = o.str("user_code") ?: throw AuthException(AuthFailure.HTTP, "no user_code in the answer"),
            verificationUri = o.str("verification_uri") ?: "https://www.microsoft.com/link",
            deviceCode = o.str("device_code") ?: throw AuthException(AuthFailure.HTTP, "no device_code in the answer"),
            expiresInSec = o.get("expires_in")?.asLong ?: 900L,
            intervalSec = o.get("interval")?.asLong ?: 5L,
        )
    }

    // ---- microsoft token poll ----

    override fun pollForTokens(code: DeviceCode, cancelled: () -> Boolean): MsTokens {
        // Clamped to at least one second, so an interval of zero cannot make the loop send
        // requests without pausing.
        var interval = maxOf(code.intervalSec, 1L)
        // The deadline is fixed once at entry: with expiresInSec 900 the loop gives up 15 minutes
        // after it was first called.
        val deadline = clock().plusSeconds(code.expiresInSec)
        while (true) {
            if (cancelled()) throw AuthException(AuthFailure.CANCELLED, "cancelled")
            if (clock().isAfter(deadline)) throw AuthException(AuthFailure.DEVICE_CODE_EXPIRED, "the code expired")
            // The sleep comes before each request, so even the first poll waits one full interval.
            sleep(interval * 1000)
            // Checked again after sleeping so a cancel that arrives during the wait stops the loop
            // before another request goes out.
            if (cancelled()) throw AuthException(AuthFailure.CANCELLED, "cancelled")

            val r = http.send(
                "POST", endpoints.token, formHeaders,
                form(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id" to clientId,
                    "device_code" to code.deviceCode,
                ),
            )
            val o = json(r.body)
            if (r.status == 200) return tokens(o)

            // authorization_pending keeps the current interval, while slow_down raises it for all
            // later polls: 5 becomes 10, then 15. Any other error code, or none at all, ends the
            // loop with an exception.
            when (o.str("error")) {
                "authorization_pending" -> continue
                "authorization_declined", "access_denied" -> throw AuthException(AuthFailure.DEVICE_CODE_DECLINED, "declined")
                "code_expired", "expired_token" -> throw AuthException(AuthFailure.DEVICE_CODE_EXPIRED, "the code expired")
                "invalid_client", "unauthorized_client" -> throw AuthException(AuthFailure.APP_REGISTRATION, o.str("error_description") ?: "app registration rejected")
                "slow_down" -> interval += 5
                else -> throw AuthException(AuthFailure.HTTP, "token request failed (${r.status}): ${o.str("error_description") ?: o.str("error") ?: r.body.take(200)}")
            }
        }
    }

    override fun refresh(refreshToken: String): MsTokens {
        val r = http.send(
            "POST", endpoints.token, formHeaders,
            form(
                "grant_type" to "refresh_token",
                "client_id" to clientId,
                "refresh_token" to refreshToken,
                "scope" to SCOPE,
            ),
        )
        val o = json(r.body)
        // The old refresh token is passed as the fallback, so it is kept when the answer carries
        // no new one.
        if (r.status == 200) return tokens(o, refreshToken)

        // only these two mean "sign in again", everything else is a real error
        if (o.str("error") == "invalid_grant" || o.str("error") == "interaction_required") {
            throw AuthException(AuthFailure.REFRESH_EXPIRED, "sign in again")
        }
        // Every other failure, including invalid_client, is reported as a plain HTTP error.
        throw AuthException(AuthFailure.HTTP, "refresh failed (${r.status}): ${o.str("error_description") ?: r.body.take(200)}")
    }

    // Expiry is the clock plus expires_in, defaulting to 3600 seconds: a clock at 12:00:00 and
    // expires_in 3599 gives 12:59:59.
    private fun tokens(o: JsonObject, fallbackRefresh: String? = null): MsTokens {
        val access = o.str("access_token") ?: throw AuthException(AuthFailure.HTTP, "no access_token in the answer")
        val refresh = o.str("refresh_token") ?: fallbackRefresh
        val expiresIn = o.get("expires_in")?.asLong ?: 3600L
        return MsTokens(access, refresh, clock().plusSeconds(expiresIn))
    }

    // ---- the rest of the chain ----

    override fun minecraftLogin(msAccessToken: String): MinecraftSession {
        // 1. the microsoft token to a xbox token
        val xblBody = JsonObject().apply {
            add("Properties", JsonObject().apply {
                addProperty("AuthMethod", "RPS")
                addProperty("SiteName", "user.auth.xboxlive.com")
                // The Microsoft access token goes in with a "d=" prefix.
                addProperty("RpsTicket", "d=$msAccessToken")
            })
            addProperty("RelyingParty", "http://auth.xboxlive.com")
            addProperty("TokenType", "JWT")
        }.toString()
        // checkXbox throws on any non-2xx status, so only a successful answer is read for the
        // token and user hash.
        val xbl = checkXbox(http.send("POST", endpoints.xboxUser, jsonHeaders, xblBody))
        val xblToken = xbl.str("Token") ?: throw AuthException(AuthFailure.HTTP, "no Xbox token")
        val xblUserHash = userHash(xbl)

        // 2. a xsts token
        val xstsBody = JsonObject().apply {
            add("Properties", JsonObject().apply {
                addProperty("SandboxId", "RETAIL")
                // The XSTS request wraps the user token from step 1 in a one-element array.
                add("UserTokens", JsonArray().apply { add(xblToken) })
            })
            addProperty("RelyingParty", "rp://api.minecraftservices.com/")
            addProperty("TokenType", "JWT")
        }.toString()
        val xsts = checkXbox(http.send("POST", endpoints.xsts, jsonHeaders, xstsBody))
        val xstsToken = xsts.str("Token") ?: throw AuthException(AuthFailure.HTTP, "no XSTS token")
        // the user hash from the xsts answer, the xbox one when it has none
        val xstsUserHash = userHash(xsts)
        // userHash returns an empty string when no hash is found, which is what ifEmpty tests for.
        val userHash = xstsUserHash.ifEmpty { xblUserHash }

        // 3. the minecraft launcher token
        val mcBody = JsonObject().apply {
            // The identity token has the form "XBL3.0 x=<user hash>;<XSTS token>".
            addProperty("identityToken", "XBL3.0 x=$userHash;$xstsToken")
        }.toString()
        val mc = http.send("POST", endpoints.minecraftLogin, jsonHeaders, mcBody)
        val mcJson = json(mc.body)
        if (mc.status != 200) {
            // 403 and 401 are reported as the app registration not being allowed to call this endpoint
            val failure = if (mc.status == 403 || mc.status == 401) AuthFailure.APP_REGISTRATION else AuthFailure.HTTP
            throw AuthException(failure, "Minecraft login failed (${mc.status}): ${mcJson.str("errorMessage") ?: mcJson.str("error") ?: mc.body.take(200)}")
        }
        val accessToken = mcJson.str("access_token") ?: throw AuthException(AuthFailure.HTTP, "no Minecraft access token")
        // Defaults to 86400 seconds, one day, when the answer has no expires_in.
        val expires = mcJson.get("expires_in")?.asLong ?: 86400L
        val expiresAt = clock().plusSeconds(expires)

        // 4. the profile, a 404 here means no Java license on the account
        val profile = http.send(
            "GET", endpoints.minecraftProfile,
            mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"),
        )
        val p = json(profile.body)
        // Tested before the generic status check, so a 404 is reported as a missing profile rather
        // than an HTTP error.
        if (profile.status == 404 || p.str("error") == "NOT_FOUND") {
            throw AuthException(AuthFailure.NO_MINECRAFT_PROFILE, "this account does not own Minecraft: Java Edition")
        }
        if (profile.status != 200) {
            throw AuthException(AuthFailure.HTTP, "profile request failed (${profile.status})")
        }
        val id = p.str("id") ?: throw AuthException(AuthFailure.HTTP, "no profile id")
        // The id is required, but a missing name becomes an empty string.
        val name = p.str("name").orEmpty()
        return MinecraftSession(id, name, accessToken, expiresAt)
    }

    // Returns the uhs of the first xui entry that has one, or an empty string when DisplayClaims,
    // xui or every uhs is missing.
    private fun userHash(o: JsonObject): String {
        val xui = o.getAsJsonObject("DisplayClaims")?.getAsJsonArray("xui") ?: return ""
        for (e in xui) {
            val uhs = e.asJsonObject.str("uhs")
            if (uhs != null) return uhs
        }
        return ""
    }

    private fun checkXbox(r: HttpResponse): JsonObject {
        val o = json(r.body)
        // Any 2xx status counts as success here, while the Microsoft and Minecraft calls accept
        // only 200.
        if (r.status in 200..299) return o
        val xerr = o.get("XErr")?.asLong
        // Only the listed XErr values get a specific failure; any other value, or none, falls back
        // to HTTP.
        val failure = when (xerr) {
            2148916233L -> AuthFailure.NO_XBOX_ACCOUNT
            2148916235L -> AuthFailure.XBOX_BANNED_COUNTRY
            2148916238L -> AuthFailure.UNDER_AGE
            2148916236L, 2148916237L -> AuthFailure.ADULT_VERIFICATION
            else -> AuthFailure.HTTP
        }
        // The XErr is appended only when present, giving for example "Xbox services answered 401
        // (XErr 2148916233)".
        throw AuthException(failure, "Xbox services answered ${r.status}${o.get("XErr")?.let { " (XErr $it)" } ?: ""}")
    }

    // Never throws for a bad answer: a non-200 status, a missing keyPair or any missing or
    // unparsable field yields null, so callers must handle running without certificates.
    override fun certificates(mcAccessToken: String): ClientCertificates? {
        val r = http.send(
            "POST", endpoints.certificates,
            mapOf(
                "Authorization" to "Bearer $mcAccessToken",
                "Accept" to "application/json",
                "Content-Type" to "application/json",
            ),
            "{}",
        )
        if (r.status != 200) return null
        val o = json(r.body)
        val kp = o.getAsJsonObject("keyPair") ?: return null
        return try {
            // Each !! throws on a missing field and instant may throw on a bad timestamp; both are
            // caught below and turned into null.
            ClientCertificates(
                privateKey = kp.str("privateKey")!!,
                publicKey = kp.str("publicKey")!!,
                publicKeySignature = o.str("publicKeySignature")!!,
                publicKeySignatureV2 = o.str("publicKeySignatureV2")!!,
                certificatesExpiresAt = instant(o.str("expiresAt")!!),
                refreshedAfter = instant(o.str("refreshedAfter")!!),
            )
        } catch (_: Exception) {
            // a missing or malformed field, go without certificates
            null
        }
    }

    companion object {
        /**
         * Sent with both the device-code request and every refresh.
         */
        const val SCOPE = "XboxLive.signin offline_access"

        // Fallback for timestamps Instant.parse rejects: pad the fraction, keep
        // the first nine digits.
        private val FRACTIONAL = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2}).(\d*)Z$""")

        /**
         * Instant.parse is tried first; only when it throws is the text matched against FRACTIONAL
         * and rebuilt by hand.
         */
        fun instant(text: String): Instant {
            return try {
                Instant.parse(text)
            } catch (_: Exception) {
                val m = FRACTIONAL.find(text)!!
                val (y, mo, d, h, mi, s, frac) = m.destructured
                // The fraction is right-padded with zeros and cut to nine digits: "5" becomes
                // 500000000 nanoseconds and "1234567891234" becomes 123456789.
                val nano = (frac + "0".repeat(9)).take(9).toInt()
                // The captured fields are read as a UTC date-time, matching the trailing Z the
                // pattern requires.
                LocalDateTime.of(
                    y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt(), nano,
                ).toInstant(ZoneOffset.UTC)
            }
        }
    }
}
