/*
 * Creates the 1.10 library protocol from a game profile and an access token, both nullable and
 * passed on unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_10.protocol.MinecraftProtocol

internal object Mc1_10ProfileProtocol : (GameProfile?, String?) -> MinecraftProtocol {
    override fun invoke(profile: GameProfile?, accessToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, accessToken)
    }
}
