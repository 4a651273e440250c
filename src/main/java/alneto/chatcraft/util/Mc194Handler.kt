/*
 * Invoking this object with a client, mod list and raw resources constructs a new
 * PacketHandler_v1_9_4 each call.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod


import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_9_4

object Mc194Handler : Function3<MinecraftClient, List<Mod>, RawResources, PacketHandler_v1_9_4> by ::PacketHandler_v1_9_4
