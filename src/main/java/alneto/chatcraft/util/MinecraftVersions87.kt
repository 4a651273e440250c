package alneto.chatcraft.util

import com.github.steveice10.mc.v1_16_5.protocol.MinecraftProtocol

/**
 * Builds a v1_16_5 protocol from a username alone, and a null name is forwarded as is.
 */
object MinecraftVersions87 : (String?) -> MinecraftProtocol {
    override operator fun invoke(username: String?): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
