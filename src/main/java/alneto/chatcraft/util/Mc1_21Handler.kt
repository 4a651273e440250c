/*
 * A constructor reference typed as a three-argument function; each call creates a new
 * PacketHandler_v1_21 from its arguments.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21

internal val Mc1_21Handler: (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_21 = ::PacketHandler_v1_21
