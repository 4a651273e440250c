/*
 * Immutable on/off key flags, all false by default, for direction, jump, shift and sprint, unlike
 * the float axes in PlayerInputs.
 */
package alneto.chatcraft.client.data.physics

data class SentPlayerInput(
    val forward: Boolean = false,
    val backward: Boolean = false,
    val left: Boolean = false,
    val right: Boolean = false,
    val jump: Boolean = false,
    val shift: Boolean = false,
    val sprint: Boolean = false
)
