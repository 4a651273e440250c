package alneto.chatcraft.auth

/** Status code and body text of an HTTP response. */
class HttpResponse(val status: Int, val body: String)
