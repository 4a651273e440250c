/*
 * Player session record: optional public key, session id, and a mutable index, integrity flag and
 * last signature.
 */
package alneto.chatcraft.client.data

import java.security.PublicKey
import java.util.UUID

data class PlayerInfo(
    val publicKey: PublicKey?,
    val sessionId: UUID,
    var sessionIndex: Int,
    var hasChainIntegrity: Boolean,
    var lastSignature: ByteArray? = null,
)
