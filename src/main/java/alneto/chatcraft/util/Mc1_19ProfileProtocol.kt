/*
 * Builds a new v1_19 MinecraftProtocol from a non-null GameProfile and a nullable token, both
 * passed through unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_19.protocol.MinecraftProtocol

internal object Mc1_19ProfileProtocol : (GameProfile, String?) -> MinecraftProtocol {
    override operator fun invoke(profile: GameProfile, token: String?) = MinecraftProtocol(profile, token)
}
