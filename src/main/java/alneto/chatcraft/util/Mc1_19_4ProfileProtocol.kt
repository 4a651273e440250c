/*
 * The declared function type selects the v1_19_4 constructor that takes a GameProfile and a
 * nullable string.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_19_4.protocol.MinecraftProtocol

internal val Mc1_19_4ProfileProtocol: (GameProfile, String?) -> MinecraftProtocol = ::MinecraftProtocol
