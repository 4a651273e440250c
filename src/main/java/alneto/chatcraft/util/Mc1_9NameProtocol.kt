/*
 * The declared (String?) type selects the one-string v1_9 constructor overload.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_9.protocol.MinecraftProtocol

internal val Mc1_9NameProtocol: (String?) -> MinecraftProtocol = ::MinecraftProtocol
