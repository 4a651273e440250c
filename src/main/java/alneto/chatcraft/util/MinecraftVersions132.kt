package alneto.chatcraft.util

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

/**
 * Binds the same v1_21 one-string overload as MinecraftVersions129, held as a separate value.
 */
internal val MinecraftVersions132: (String) -> MinecraftProtocol = ::MinecraftProtocol
