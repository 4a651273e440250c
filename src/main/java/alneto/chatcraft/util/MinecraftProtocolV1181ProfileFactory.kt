/*
 * Function object that builds the v1_18_1 MinecraftProtocol from a GameProfile and a nullable
 * string, handing both straight to the constructor.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_18_1.protocol.MinecraftProtocol

internal object MinecraftProtocolV1181ProfileFactory : (GameProfile, String?) -> MinecraftProtocol {
    override fun invoke(p1: GameProfile, p2: String?): MinecraftProtocol {
        return MinecraftProtocol(p1, p2)
    }
}
