/*
 * Exposes the 26.3 MinecraftProtocol username constructor as a function that requires a non-null
 * username.
 */
package alneto.chatcraft.util

import org.geysermc.mcprotocollib.v26_3.protocol.MinecraftProtocol

internal object Mc26_3NameProtocol : (String) -> MinecraftProtocol {
    override fun invoke(username: String): MinecraftProtocol {
        return MinecraftProtocol(username)
    }
}
