package alneto.chatcraft.util

/**
 * Same as Mc1_21_2NameProtocol: builds a v1_21_2 protocol from one non-null string.
 */
internal object Mc1_21_3NameProtocol : ((String) -> org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: String): org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol(p0)
}
