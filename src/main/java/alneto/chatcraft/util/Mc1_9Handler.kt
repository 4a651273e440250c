/*
 * A stateless singleton that passes a client, a mod list and raw resources, in that order, to the
 * PacketHandler_v1_9 constructor, so each invocation yields a new handler.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_9

internal object Mc1_9Handler : (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_9 {
    override operator fun invoke(client: MinecraftClient, mods: List<Mod>, resources: RawResources) = PacketHandler_v1_9(client, mods, resources)
}
