/*
 * Immutable server record whose data-class equality compares all five fields.
 */
package alneto.chatcraft.client

data class ServerInfo(
    val serverName: String,
    val ip: String, val port: Int,
    val version: Int,
    val forge: Boolean
)
