/*
 * A singleton function that builds a new geysermc v1_21_4 MinecraftProtocol from one non-null
 * string.
 */
package alneto.chatcraft.util

internal object Mc1_21_4NameProtocol : ((String) -> org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: String): org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_4.protocol.MinecraftProtocol(p0)
}
