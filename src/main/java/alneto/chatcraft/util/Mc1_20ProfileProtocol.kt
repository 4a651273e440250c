/*
 * The declared type selects the v1_20 constructor that takes a GameProfile and a nullable string.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_20.protocol.MinecraftProtocol

internal val Mc1_20ProfileProtocol: (GameProfile, String?) -> MinecraftProtocol = ::MinecraftProtocol
