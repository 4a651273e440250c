/*
 * Wraps the GameProfile-and-String v1_14_1 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_14_1.protocol.MinecraftProtocol

val protocolWithProfileV1_14_1: (GameProfile, String) -> MinecraftProtocol = ::MinecraftProtocol
