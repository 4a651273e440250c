/*
 * Wraps the v1_17_1 MinecraftProtocol name constructor as a public (String) function that builds a
 * new protocol on each call.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_17_1.protocol.MinecraftProtocol

object Mc1_17_1NameProtocol : (String) -> MinecraftProtocol {
    override operator fun invoke(username: String): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
