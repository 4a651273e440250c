/*
 * Creates the 1.10 library protocol from a username alone, as a function object.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_10.protocol.MinecraftProtocol

internal object Mc1_10NameProtocol : (String?) -> MinecraftProtocol {
    override fun invoke(username: String?): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
