/*
 * A stateless singleton that passes the client, the mod list and the raw resources, in that order,
 * to the PacketHandler_v1_21_7 constructor, so every call yields a new handler; all types are
 * fully qualified.
 */
package alneto.chatcraft.util

internal object Mc1_21_7Handler : ((alneto.chatcraft.client.MinecraftClient, List<com.github.steveice10.mc.common.Mod>, alneto.chatcraft.client.RawResources) -> alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_7) {
    operator override fun invoke(p0: alneto.chatcraft.client.MinecraftClient, p1: List<com.github.steveice10.mc.common.Mod>, p2: alneto.chatcraft.client.RawResources): alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_7 =
        alneto.chatcraft.client.protocolHandlers.PacketHandler_v1_21_7(p0, p1, p2)
}
