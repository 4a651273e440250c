/*
 * The declared (String) type picks the one-string v1_19_4 constructor overload.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_19_4.protocol.MinecraftProtocol

internal val Mc1_19_4NameProtocol: (String) -> MinecraftProtocol = ::MinecraftProtocol
