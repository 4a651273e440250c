/*
 * A singleton function that builds a new geysermc v1_21_2 MinecraftProtocol from one non-null
 * string, naming the class in full instead of importing it.
 */
package alneto.chatcraft.util

internal object Mc1_21_2NameProtocol : ((String) -> org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol) {
    operator override fun invoke(p0: String): org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol =
        org.geysermc.mcprotocollib.v1_21_2.protocol.MinecraftProtocol(p0)
}
