/*
 * Builds a new 1.11.2 packet handler from the client, its mods and the raw resources on each call;
 * as an internal function object it serves only within this module.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_11_2

internal object Mc1_11_2Handler : (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_11_2 {
    override fun invoke(client: MinecraftClient, mods: List<Mod>, resources: RawResources): PacketHandler_v1_11_2 {
        return PacketHandler_v1_11_2(client, mods, resources)
    }
}
