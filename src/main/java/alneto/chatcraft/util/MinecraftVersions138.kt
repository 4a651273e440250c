package alneto.chatcraft.util

/**
 * Same as MinecraftVersions135: builds a v1_21_2 protocol from one non-null string.
 */
internal object MinecraftVersions138 : ((String) -> org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: String): org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol(p0)
}
