/*
 * A singleton function that builds a new geysermc v1_21_4 MinecraftProtocol from a non-null
 * GameProfile and a nullable string, both passed through in order.
 */
package alneto.chatcraft.util

internal object Mc1_21_4ProfileProtocol : ((com.github.steveice10.mc.auth.data.GameProfile, String?) -> org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: com.github.steveice10.mc.auth.data.GameProfile, p1: String?): org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol(p0, p1)
}
