package alneto.chatcraft.auth

/** A Microsoft device-code challenge to show the user. */
class DeviceCode(
    val userCode: String,
    val verificationUri: String,
    internal val deviceCode: String,
    val expiresInSec: Long,
    val intervalSec: Long,
)
