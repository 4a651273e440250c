/*
 * Wraps the one-String v1_13 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.v1_13.protocol.MinecraftProtocol

val protocolFromNameV1_13: (String) -> MinecraftProtocol = ::MinecraftProtocol
