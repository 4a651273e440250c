/*
 * Immutable data class holding an entity id and an effect name, compared by content.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedRemoveEntityEffectPacket(
        val entityId: Int,
        val effectName: String
) : GenericWrappedPacket
