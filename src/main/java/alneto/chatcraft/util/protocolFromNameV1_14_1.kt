/*
 * Wraps the one-String v1_14_1 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_14_1.protocol.MinecraftProtocol

val protocolFromNameV1_14_1: (String) -> MinecraftProtocol = ::MinecraftProtocol
