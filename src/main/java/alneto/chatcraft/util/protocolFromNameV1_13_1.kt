/*
 * Wraps the one-String v1_13_1 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_13_1.protocol.MinecraftProtocol

val protocolFromNameV1_13_1: (String) -> MinecraftProtocol = ::MinecraftProtocol
