/*
 * Checks KeyUtils.getPublicKey and getPrivateKey against a generated key pair. PEM text and bare
 * Base64 must decode to the same encoded bytes as the original keys. Malformed input must throw
 * the asserted exception types.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.util.KeyUtils
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Base64

// The profile-certificate keys: PEM or bare Base64, and malformed input throws.
class KeyUtilsTest {
    @Test
    fun pemAndBareBase64KeysRoundTrip() {
        val pair = TestKeys.pair
        assertArrayEquals(pair.public.encoded, KeyUtils.getPublicKey(TestKeys.publicPem).encoded)
        assertArrayEquals(pair.private.encoded, KeyUtils.getPrivateKey(TestKeys.privatePem).encoded)
        val bare = Base64.getEncoder().encodeToString(pair.public.encoded)
        // A bare Base64 string of the encoded public key, with no PEM wrapping, decodes to the
        // same key.
        assertArrayEquals(pair.public.encoded, KeyUtils.getPublicKey(bare).encoded)
    }

    @Test
    fun malformedKeysThrow() {
        // '*' is outside the Base64 alphabet, so the decoder rejects the string with
        // IllegalArgumentException before any key parsing.
        assertThrows<IllegalArgumentException> { KeyUtils.getPublicKey("not*base64") }
        // Valid Base64 that is not a key reaches the key factory, which throws
        // InvalidKeySpecException.
        assertThrows<java.security.spec.InvalidKeySpecException> { KeyUtils.getPrivateKey("AAAA") }
        // A public key is no private key.
        assertThrows<java.security.spec.InvalidKeySpecException> { KeyUtils.getPrivateKey(TestKeys.publicPem) }
    }
}
