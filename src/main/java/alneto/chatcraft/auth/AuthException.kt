package alneto.chatcraft.auth

/** Auth-flow failure carrying a typed [AuthFailure]. */
class AuthException(val failure: AuthFailure, message: String, cause: Throwable? = null) : Exception(message, cause)
