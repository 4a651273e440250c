package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

/**
 * Binds the same v1_21 profile overload as Mc1_21ProfileProtocol, held as a separate value.
 */
internal val Mc1_21_1ProfileProtocol: (GameProfile, String?) -> MinecraftProtocol = ::MinecraftProtocol
