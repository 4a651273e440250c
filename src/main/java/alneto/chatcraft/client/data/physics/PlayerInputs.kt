/*
 * Mutable per-tick movement inputs with two axis values and three action flags. copy() takes a
 * separate snapshot, and reset() clears them to neutral.
 */
package alneto.chatcraft.client.data.physics

data class PlayerInputs(
    var forwardAxis: Float = 0f,
    var leftAxis: Float = 0f,
    var jump: Boolean = false,
    var sneak: Boolean = false,
    var sprint: Boolean = false
) {
    fun copy(): PlayerInputs = PlayerInputs(forwardAxis, leftAxis, jump, sneak, sprint)

    fun reset() {
        forwardAxis = 0f
        leftAxis = 0f
        jump = false
        sneak = false
        sprint = false
    }
}
