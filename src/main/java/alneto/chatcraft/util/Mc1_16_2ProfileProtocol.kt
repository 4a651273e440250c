/*
 * Creates the 1.16.2 library protocol from a game profile and the token named clientToken, both
 * nullable and passed on unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_16_2.protocol.MinecraftProtocol

object Mc1_16_2ProfileProtocol : (GameProfile?, String?) -> MinecraftProtocol {
    override operator fun invoke( profile:  GameProfile?, clientToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, clientToken)
    }
}
