/*
 * Builds a new instance of the imported v1_19_1 MinecraftProtocol from a non-null username.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_19_1.protocol.MinecraftProtocol

internal object Mc1_19_2NameProtocol : (String) -> MinecraftProtocol {
    override operator fun invoke(username: String) = MinecraftProtocol(username)
}
