/*
 * Wraps the GameProfile-and-String v1_13 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_13.protocol.MinecraftProtocol

val protocolWithProfileV1_13: (GameProfile, String) -> MinecraftProtocol = ::MinecraftProtocol
