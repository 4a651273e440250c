/*
 * Holds health and footSaturation as floats and food as an integer in a plain class without data
 * class copy or equality.
 */
package alneto.chatcraft.client.packetWrappers

class WrappedServerPlayerHealthPacket(val health: Float, val food: Int, val footSaturation: Float) : GenericWrappedPacket
