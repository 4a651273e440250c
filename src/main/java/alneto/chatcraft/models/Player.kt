/*
 * Holds one player's display text, name, UUID, skin URL and signing key data.
 */
package alneto.chatcraft.models

import java.security.PublicKey
import java.util.UUID

data class Player(
    var spannableString: CharSequence?,
    val name: String?,
    val uuid: UUID?,
    val skinUrl: String?,
    val signature: PublicKey?,
    var lastSignature: ByteArray? = null
) {

    /**
     * Used as the PlayerList key: the UUID string when present, else the name, and null if both
     * are missing.
     */
    val uuidOrUsername: String?
        get() = uuid?.toString() ?: name


}
