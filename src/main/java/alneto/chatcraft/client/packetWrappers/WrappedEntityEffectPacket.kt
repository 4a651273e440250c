/*
 * Wrapped packet holding an entity id, effect name, amplifier and duration in ticks.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedEntityEffectPacket(val entityId: Int, val effectName: String, val amplifier: Int, val durationTicks: Int): GenericWrappedPacket {

}
