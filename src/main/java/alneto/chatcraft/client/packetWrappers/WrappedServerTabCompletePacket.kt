/*
 * Immutable completion-result value; start and length are null when not supplied.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedServerTabCompletePacket(
    val matches: Array<String>,

    val start: Int? = null,

    val length: Int? = null
) : GenericWrappedPacket
