/*
 * Pairs the steveice10 GameProfile type with the profile constructor of the geysermc v1_21
 * MinecraftProtocol.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.auth.data.GameProfile

import org.geysermc.mcprotocollib.v1_21.protocol.MinecraftProtocol

internal val Mc1_21ProfileProtocol: (GameProfile, String?) -> MinecraftProtocol = ::MinecraftProtocol
