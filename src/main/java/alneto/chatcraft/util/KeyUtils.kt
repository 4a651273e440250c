package alneto.chatcraft.util

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Reads the RSA keys of the profile certificates, given in PEM or as bare Base64.
 */
object KeyUtils {
    fun getPublicKey(key: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(key)))

    fun getPrivateKey(key: String): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(decode(key)))

    // Drops the -----BEGIN/END ...----- lines and all whitespace, then decodes the Base64 body.
    private fun decode(key: String): ByteArray =
        Base64.getDecoder().decode(key.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), ""))
}

fun Boolean.getInt(): Int = if (this) 1 else 0
