/*
 * Calling this object with a GameProfile and a nullable string builds a v26_1 MinecraftProtocol.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v26_1.protocol.MinecraftProtocol

object Mc26_1ProfileProtocol : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
