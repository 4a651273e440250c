/*
 * Wraps the GameProfile-and-String v1_7_7 MinecraftProtocol constructor as a function value.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_7_7.protocol.MinecraftProtocol

val protocolWithProfileV1_7_7: (GameProfile, String) -> MinecraftProtocol = ::MinecraftProtocol
