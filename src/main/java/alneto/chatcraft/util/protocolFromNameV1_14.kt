/*
 * Wraps the one-String v1_14 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_14.protocol.MinecraftProtocol

val protocolFromNameV1_14: (String) -> MinecraftProtocol = ::MinecraftProtocol
