/*
 * Wraps java.util.Base64 behind bit flags that are OR-ed together. URL_SAFE picks the alphabet in
 * both directions, while NO_PADDING, NO_WRAP and CRLF only change encoding. DEFAULT (0) therefore
 * means the standard alphabet, padded, wrapped with LF.
 */
package alneto.chatcraft.compat

import kotlin.jvm.JvmStatic

object Base64 {
    const val DEFAULT = 0
    const val NO_PADDING = 1
    const val NO_WRAP = 2
    const val CRLF = 4
    const val URL_SAFE = 8

    @JvmStatic
    fun decode(str: String, flags: Int): ByteArray = decode(str.toByteArray(Charsets.ISO_8859_1), flags)

    @JvmStatic
    fun decode(input: ByteArray, flags: Int): ByteArray {
        // Without URL_SAFE the MIME decoder is used, which skips line breaks and other
        // non-alphabet characters, so wrapped output from encodeToString decodes back.
        val decoder = if (flags and URL_SAFE != 0) java.util.Base64.getUrlDecoder() else java.util.Base64.getMimeDecoder()
        return if (flags and URL_SAFE != 0) {
            // URL decoder rejects whitespace; drop \r\n and spaces manually.
            decoder.decode(input.filter { it != '\n'.code.toByte() && it != '\r'.code.toByte() && it != ' '.code.toByte() }.toByteArray())
        } else {
            decoder.decode(input)
        }
    }

    @JvmStatic
    fun encodeToString(input: ByteArray, flags: Int): String {
        var encoder = if (flags and URL_SAFE != 0) java.util.Base64.getUrlEncoder() else java.util.Base64.getEncoder()
        if (flags and NO_PADDING != 0) encoder = encoder.withoutPadding()
        val plain = encoder.encodeToString(input)
        if (flags and NO_WRAP != 0) return plain

        val eol = if (flags and CRLF != 0) "\r\n" else "\n"
        // Every line, including the last, ends with eol. For example, 100 encoded chars with LF
        // reserve 100 + 1 + 1 = 102, exactly 76 chars plus LF and 24 chars plus LF.
        val out = StringBuilder(plain.length + plain.length / 76 * eol.length + eol.length)
        var i = 0
        while (i < plain.length) {
            val end = minOf(i + 76, plain.length)
            out.append(plain, i, end).append(eol)
            i = end
        }
        return out.toString()
    }
}
