/*
 * Invoking this object with a client, mod list and raw resources builds a new
 * PacketHandler_v1_21_11 through its constructor.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod


import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_11

object Mc12111Handler : Function3<MinecraftClient, List<Mod>, RawResources, PacketHandler_v1_21_11> by ::PacketHandler_v1_21_11
