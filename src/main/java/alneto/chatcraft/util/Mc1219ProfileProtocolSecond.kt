package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile


import org.geysermc.mcprotocollib.v1_21_9.protocol.MinecraftProtocol

/**
 * Behaves like Mc1219ProfileProtocolFirst, since both delegate to the same v1_21_9 constructor.
 */
object Mc1219ProfileProtocolSecond : Function2<GameProfile, String?, MinecraftProtocol> by ::MinecraftProtocol
