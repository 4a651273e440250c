/*
 * Named body poses an entity can take, from standing, crouching and swimming to several
 * creature-specific actions.
 */
package alneto.chatcraft.client.data.physics

enum class Pose {
    Standing,
    FallFlying,
    Sleeping,
    Swimming,
    SpinAttack,
    Crouching,
    LongJumping,
    Dying,
    Croaking,
    UsingTongue,
    Sitting,
    Roaring,
    Sniffing,
    Emerging,
    Digging
}
