/*
 * Binds the PacketHandler_v1_13_2 constructor to a function value that takes a client, a mod list
 * and raw resources.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_13_2

val packetHandlerV1_13_2: (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_13_2 = ::PacketHandler_v1_13_2
