/*
 * Pairs a numeric amount with one of three operation kinds.
 */
package alneto.chatcraft.client.data.physics

data class AttributeModifier(
    val amount: Double,
    val operation: Operation
) {
    enum class Operation {
        Add,
        MultiplyBase,
        MultiplyTotal
    }
}
