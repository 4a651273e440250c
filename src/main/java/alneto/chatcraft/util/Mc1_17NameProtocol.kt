/*
 * Creates the 1.17 library protocol from a username; this function type takes a non-null String.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_17.protocol.MinecraftProtocol

object Mc1_17NameProtocol : (String) -> MinecraftProtocol {
    override operator fun invoke(username: String): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
