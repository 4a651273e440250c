/*
 * Pairs a modifier amount with an integer operation code inside WrappedAttribute lists.
 */
package alneto.chatcraft.client.packetWrappers

data class WrappedAttributeModifier(val amount: Double, val operation: Int) {

}
