/*
 * Creates the 1.17 library protocol from a game profile, which here must not be null, and a
 * nullable token passed on unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_17.protocol.MinecraftProtocol

object Mc1_17ProfileProtocol : (GameProfile, String?) -> MinecraftProtocol {
    override operator fun invoke(profile:  GameProfile, clientToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, clientToken)
    }
}
