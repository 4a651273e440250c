/*
 * A public singleton that builds a v1_8 MinecraftProtocol from a username that may be null.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_8.protocol.MinecraftProtocol

object Mc1_8NameProtocol : (String?) -> MinecraftProtocol {
    override operator fun invoke(username: String?): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
