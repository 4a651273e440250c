/*
 * Calling this object with a GameProfile and a nullable string builds a v1_21_7 MinecraftProtocol.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v1_21_7.protocol.MinecraftProtocol

object Mc1217ProfileProtocol : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
