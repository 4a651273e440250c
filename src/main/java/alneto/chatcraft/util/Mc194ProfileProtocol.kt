/*
 * Builds a v1_9_4 MinecraftProtocol from a profile and string, and both arguments may be null.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile
import com.github.steveice10.mc.v1_9_4.protocol.MinecraftProtocol


object Mc194ProfileProtocol : Function2<GameProfile?, String?, MinecraftProtocol> by ::MinecraftProtocol
