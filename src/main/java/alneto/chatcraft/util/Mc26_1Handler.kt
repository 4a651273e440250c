/*
 * Invoking this object with a client, mod list and raw resources constructs a new
 * PacketHandler_v26_1 each call.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod


import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v26_1

object Mc26_1Handler : Function3<MinecraftClient, List<Mod>, RawResources, PacketHandler_v26_1> by ::PacketHandler_v26_1
