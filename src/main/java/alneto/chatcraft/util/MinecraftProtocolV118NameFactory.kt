/*
 * Function object that builds the v1_18 MinecraftProtocol from one string, so the constructor can
 * be passed as a value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_18.protocol.MinecraftProtocol

internal object MinecraftProtocolV118NameFactory : (String) -> MinecraftProtocol {
    override fun invoke(p1: String): MinecraftProtocol {
        return MinecraftProtocol(p1)
    }
}
