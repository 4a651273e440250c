/*
 * Wraps the 1.9.2 MinecraftProtocol constructor that takes a game profile and an access token as a
 * two-argument function object that accepts null for either argument.
 */
package alneto.chatcraft.util

internal object Mc1_9_2ProfileProtocol : ((com.github.steveice10.mc.auth.data.GameProfile?, String?) -> com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: com.github.steveice10.mc.auth.data.GameProfile?, p1: String?): com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol =
        com.github.steveice10.mc.v1_9_2.protocol.MinecraftProtocol(p0, p1)
}
