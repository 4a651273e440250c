/*
 * Builds a new v1_9 MinecraftProtocol from a profile and a token; both may be null and are passed
 * through unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_9.protocol.MinecraftProtocol

internal object Mc1_9ProfileProtocol : (GameProfile?, String?) -> MinecraftProtocol {
    override operator fun invoke(profile: GameProfile?, token: String?) = MinecraftProtocol(profile, token)
}
