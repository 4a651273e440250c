/*
 * Mutable account record; uuid and certificates default to null, premium to false, id to zero.
 */
package alneto.chatcraft.client

data class ClientAccount(
	var username: String,
	var uuid: String? = null,
	var isPremium: Boolean = false,
	var certificates: ClientCertificates? = null,
	val id: Long = 0
)
