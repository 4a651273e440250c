/*
 * Wraps the 1.9.2 MinecraftProtocol username constructor as a function object, so it can be passed
 * as a factory value.
 */
package alneto.chatcraft.util

internal object Mc1_9_2NameProtocol : ((String?) -> com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: String?): com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol =
        com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol(p0)
}
