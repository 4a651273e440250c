package alneto.chatcraft.util

/**
 * Same signature and result type as Mc1_21_2ProfileProtocol. Both build a v1_21_2 protocol from a
 * profile and an optional string.
 */
internal object Mc1_21_3ProfileProtocol : ((com.github.steveice10.mc.auth.data.GameProfile, String?) -> org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol) {
    override operator fun invoke(p0: com.github.steveice10.mc.auth.data.GameProfile, p1: String?): org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol(p0, p1)
}
