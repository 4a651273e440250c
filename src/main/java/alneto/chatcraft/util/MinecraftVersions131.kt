package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

/**
 * Binds the same v1_21 profile overload as MinecraftVersions128, held as a separate value.
 */
internal val MinecraftVersions131: (GameProfile, String?) -> MinecraftProtocol = ::MinecraftProtocol
