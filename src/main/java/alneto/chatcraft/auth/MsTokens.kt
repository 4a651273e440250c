package alneto.chatcraft.auth

import java.time.Instant

/** Microsoft access + refresh tokens. */
class MsTokens(val accessToken: String, val refreshToken: String?, val expiresAt: Instant)
