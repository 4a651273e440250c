/*
 * Wraps the v1_17_1 MinecraftProtocol profile constructor as a public two-argument function; the
 * GameProfile must be non-null, and the client token may be null and is passed on unchanged.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_17_1.protocol.MinecraftProtocol

object Mc1_17_1ProfileProtocol : (GameProfile, String?) -> MinecraftProtocol {
    override operator fun invoke(profile:  GameProfile, clientToken: String?): MinecraftProtocol {
        return MinecraftProtocol(profile, clientToken)
    }
}
