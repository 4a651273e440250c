/*
 * Immutable record of an attribute name, its base value and its modifier list.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedAttribute(val name: String, val base: Double, val modifiers: List<WrappedAttributeModifier>) {

}
