/*
 * Builds a new v1_18_2 MinecraftProtocol from a non-null username on every call.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_18_2.protocol.MinecraftProtocol

internal object Mc1_18_2NameProtocol : (String) -> MinecraftProtocol {
    override operator fun invoke(username: String) = MinecraftProtocol(username)
}
