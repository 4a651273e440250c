/*
 * Sends one HTTP request through HttpURLConnection with the configured timeouts and headers. It
 * returns the status plus the UTF-8 body text, and always disconnects afterwards, even when the
 * request throws.
 */
package alneto.chatcraft.auth

import java.net.HttpURLConnection
import java.net.URL

/**
 * Default transport over `java.net.HttpURLConnection`. Non-2xx responses are read from the error stream.
 */
class UrlConnectionTransport(private val connectTimeoutMs: Int = 10_000, private val readTimeoutMs: Int = 20_000) : HttpTransport {
    override fun send(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            for ((k, v) in headers) c.setRequestProperty(k, v)
            // Output is enabled only when a body is supplied, so requests without a body send no
            // payload.
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = c.responseCode
            // A 2xx status reads the normal stream, while any other status, such as 400, reads the
            // error stream.
            val stream = if (status in 200..299) c.inputStream else c.errorStream
            // The chosen stream can be null, which gives an empty body rather than a failure.
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            return HttpResponse(status, text)
        } finally {
            c.disconnect()
        }
    }
}
