/*
 * Wraps the GameProfile-and-String v1_14 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_14.protocol.MinecraftProtocol

val protocolWithProfileV1_14: (GameProfile, String) -> MinecraftProtocol = ::MinecraftProtocol
