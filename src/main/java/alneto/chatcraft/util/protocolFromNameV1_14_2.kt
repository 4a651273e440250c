/*
 * Wraps the one-String v1_14_2 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_14_2.protocol.MinecraftProtocol

val protocolFromNameV1_14_2: (String) -> MinecraftProtocol = ::MinecraftProtocol
