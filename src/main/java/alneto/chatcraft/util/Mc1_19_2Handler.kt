package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_19_1

/**
 * Builds the same PacketHandler_v1_19_1 type as Mc1_19_1Handler, a new one per call.
 */
internal object Mc1_19_2Handler : (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_19_1 {
    override operator fun invoke(client: MinecraftClient, mods: List<Mod>, resources: RawResources) = PacketHandler_v1_19_1(client, mods, resources)
}
