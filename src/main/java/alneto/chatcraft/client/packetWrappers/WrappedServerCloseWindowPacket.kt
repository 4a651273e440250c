/*
 * Plain class carrying a window id, so two instances are equal only if they are the same object.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerCloseWindowPacket(val windowId: Int) : GenericWrappedPacket
