/*
 * Pairs an entity id with a list of WrappedAttribute values to update.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedUpdateAttributesPacket(
    val entityId: Int,
    val attributes: List<WrappedAttribute>
): GenericWrappedPacket
