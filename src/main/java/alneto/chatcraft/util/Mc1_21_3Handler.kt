/*
 * Returns PacketHandler_v1_21_2, the same type Mc1_21_2Handler builds, made from the client, the
 * mod list and the raw resources in that order; each invocation creates a new handler, and all
 * types are fully qualified.
 */
package alneto.chatcraft.util

internal object Mc1_21_3Handler : ((alneto.chatcraft.client.MinecraftClient, List<com.github.steveice10.mc.common.Mod>, alneto.chatcraft.client.RawResources) -> alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_2) {
    operator override fun invoke(p0: alneto.chatcraft.client.MinecraftClient, p1: List<com.github.steveice10.mc.common.Mod>, p2: alneto.chatcraft.client.RawResources): alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_2 =
        alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_2(p0, p1, p2)
}
