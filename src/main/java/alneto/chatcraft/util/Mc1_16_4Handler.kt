/*
 * Builds a new 1.16.4 packet handler from the client, its mods and the raw resources on each call;
 * being a public function object, it can be passed anywhere that function type is expected.
 */
package alneto.chatcraft.util

import com.github.steveice10.mc.common.Mod
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_16_4

object Mc1_16_4Handler : (MinecraftClient, List<Mod>, RawResources) -> PacketHandler_v1_16_4 {
    override operator fun invoke(client: MinecraftClient,
                        mods: List<Mod>,
                        rawResources: RawResources): PacketHandler_v1_16_4 {
        return PacketHandler_v1_16_4(client, mods, rawResources)
    }
}
