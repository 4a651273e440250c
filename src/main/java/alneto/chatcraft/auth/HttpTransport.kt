/*
 * Abstracts a single HTTP exchange, returning status and body as HttpResponse.
 */
package alneto.chatcraft.auth

interface HttpTransport {
    fun send(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): HttpResponse
}
