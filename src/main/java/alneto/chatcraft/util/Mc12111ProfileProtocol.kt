/*
 * Calling this object with a GameProfile and a nullable string builds a v1_21_11
 * MinecraftProtocol.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v1_21_11.protocol.MinecraftProtocol

object Mc12111ProfileProtocol : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
