/*
 * Holds an optional UUID, name, display component, skin URL and public key; publicKey alone is
 * mutable, and setting it changes equals and hashCode.
 */
package alneto.chatcraft.client.packetWrappers

import java.security.PublicKey
import java.util.UUID

import net.kyori.adventure.text.Component

data class Entry(val id: UUID?, val name: String?, val displayName: Component?, val skinUrl: String? = null, var publicKey: PublicKey? = null) {

}
