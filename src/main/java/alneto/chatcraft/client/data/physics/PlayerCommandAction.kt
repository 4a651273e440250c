package alneto.chatcraft.client.data.physics

/**
 * Player command actions sent via ServerboundPlayerCommandPacket.
 */
enum class PlayerCommandAction(val id: Int) {
    /** Press the sneak (shift) key. */
    PressShiftKey(0),
    /** Release the sneak (shift) key. */
    ReleaseShiftKey(1),
    /** Leave a bed. */
    StopSleeping(2),
    /** Start sprinting. */
    StartSprinting(3),
    /** Stop sprinting. */
    StopSprinting(4),
    /** Start jumping with a ridden horse. */
    StartRidingJump(5),
    /** Stop jumping with a ridden horse. */
    StopRidingJump(6),
    /** Open the inventory of a ridden horse or vehicle. */
    OpenInventory(7),
    /** Start fall-flying with an attached elytra. */
    StartFallFlying(8),
}
