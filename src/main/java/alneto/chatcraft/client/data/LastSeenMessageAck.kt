/*
 * Holds one message signature and a mutable flag that marks it pending.
 */
package alneto.chatcraft.client.data

data class LastSeenMessageAck(
    val signature: ByteArray,
    var pending: Boolean,
)
