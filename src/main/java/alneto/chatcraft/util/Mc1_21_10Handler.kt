package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod


import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_9

/**
 * Same constructor as Mc1_21_9Handler, so both objects build PacketHandler_v1_21_9 identically.
 */
object Mc1_21_10Handler : Function3<MinecraftClient, List<Mod>, RawResources, PacketHandler_v1_21_9> by ::PacketHandler_v1_21_9
