/*
 * Selects the one-string constructor of the geysermc v1_21 MinecraftProtocol.
 */
package alneto.chatcraft.util

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

internal val Mc1_21NameProtocol: (String) -> MinecraftProtocol = ::MinecraftProtocol
