/*
 * Creates the 1.16.1 library protocol from a username alone, as a public function object.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_16_1.protocol.MinecraftProtocol

object Mc1_16_1NameProtocol : (String?) -> MinecraftProtocol {
    override operator fun invoke(username: String?): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
