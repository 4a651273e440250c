/*
 * The server's transaction confirmation; dispatch answers unaccepted ones with acceptance.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerConfirmTransactionPacket(val windowId: Int, val actionId: Int, val accepted: Boolean) : GenericWrappedPacket
