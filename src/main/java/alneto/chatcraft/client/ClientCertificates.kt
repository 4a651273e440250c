/*
 * Mutable key pair with two public-key signatures, plus certificate expiry and refresh times.
 */
package alneto.chatcraft.client

import java.time.Instant

data class ClientCertificates(
	var privateKey: String,
	var publicKey: String,
	var publicKeySignature: String,
	var publicKeySignatureV2: String,
	var certificatesExpiresAt: Instant,
	var refreshedAfter: Instant
)
