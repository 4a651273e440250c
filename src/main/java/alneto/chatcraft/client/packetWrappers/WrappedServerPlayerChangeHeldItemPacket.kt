/*
 * Holds one integer slot in a plain class, so equality is by identity.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerPlayerChangeHeldItemPacket(val slot: Int) : GenericWrappedPacket
