/*
 * A public singleton that delegates Function2 to the v1_21_9 constructor taking a profile and a
 * nullable string.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v1_21_9.protocol.MinecraftProtocol

object Mc1_21_9ProfileProtocol : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
