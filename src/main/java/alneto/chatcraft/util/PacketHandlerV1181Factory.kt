/*
 * Function object that builds a PacketHandler_v1_18_1 from a MinecraftClient, a list of Mod
 * entries and RawResources, passing all three unchanged, so that constructor can be supplied
 * wherever a three-argument function value is expected.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_18_1

internal object PacketHandlerV1181Factory : (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_18_1 {
    override fun invoke(p1: MinecraftClient, p2: List<Mod>, p3: RawResources): PacketHandler_v1_18_1 {
        return PacketHandler_v1_18_1(p1, p2, p3)
    }
}
