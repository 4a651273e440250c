package alneto.chatcraft.auth

import java.time.Instant

/** The resulting Minecraft session. */
class MinecraftSession(val uuid: String, val username: String, val accessToken: String, val expiresAt: Instant)
