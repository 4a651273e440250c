package alneto.chatcraft.exception

/**
 * Exception thrown when the Microsoft token has expired.
 */
class MicrosoftTokenExpired(cause: Exception?) : Exception("Microsoft token expired", cause)
