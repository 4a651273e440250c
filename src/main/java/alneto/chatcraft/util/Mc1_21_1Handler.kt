package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21

/**
 * Binds the same PacketHandler_v1_21 constructor as Mc1_21Handler, held as a separate
 * value.
 */
internal val Mc1_21_1Handler: (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_21 = ::PacketHandler_v1_21
