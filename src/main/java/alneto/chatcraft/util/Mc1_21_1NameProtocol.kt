package alneto.chatcraft.util

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

/**
 * Binds the same v1_21 one-string overload as Mc1_21NameProtocol, held as a separate value.
 */
internal val Mc1_21_1NameProtocol: (String) -> MinecraftProtocol = ::MinecraftProtocol
