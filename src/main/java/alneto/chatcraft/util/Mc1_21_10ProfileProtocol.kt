package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v1_21_9.protocol.MinecraftProtocol

/**
 * Behaves like Mc1_21_9ProfileProtocol, since both delegate to the same v1_21_9 constructor.
 */
object Mc1_21_10ProfileProtocol : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
