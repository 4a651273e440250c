/*
 * A public singleton that builds a v1_8 MinecraftProtocol from a profile and a client token; both
 * may be null and are passed on unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_8.protocol.MinecraftProtocol

object Mc1_8ProfileProtocol : (GameProfile?, String?) -> MinecraftProtocol {
    override operator fun invoke( profile:  GameProfile?, clientToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, clientToken)
    }
}
