/*
 * A singleton function that builds a new geysermc v1_21_2 MinecraftProtocol from a non-null
 * GameProfile and a nullable string, both passed on in order, with every type named in full.
 */
package alneto.chatcraft.util

internal object Mc1_21_2ProfileProtocol : ((com.github.steveice10.mc.auth.data.GameProfile, String?) -> org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol) {
    override operator fun invoke(p0: com.github.steveice10.mc.auth.data.GameProfile, p1: String?): org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol(p0, p1)
}
