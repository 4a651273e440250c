/*
 * Selects the one-string constructor of the geysermc v1_20_6 MinecraftProtocol.
 */
package alneto.chatcraft.util

import org.geysermc.mcprotocollib.v1_20_6.protocol.MinecraftProtocol

internal val Mc1_20_6NameProtocol: (String) -> MinecraftProtocol = ::MinecraftProtocol
