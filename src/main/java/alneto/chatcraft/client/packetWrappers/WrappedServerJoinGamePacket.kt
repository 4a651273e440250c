/*
 * Carries an entity id, a dimension and an optional ultraWarm flag that is null when omitted, with
 * identity equality.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerJoinGamePacket(
        val entityId: Int,
        val dimension: Int,
        val ultraWarm: Boolean? = null
) : GenericWrappedPacket
