/*
 * Builds a new v1_19 MinecraftProtocol from a non-null username on every call.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_19.protocol.MinecraftProtocol

internal object Mc1_19NameProtocol : (String) -> MinecraftProtocol {
    override operator fun invoke(username: String) = MinecraftProtocol(username)
}
