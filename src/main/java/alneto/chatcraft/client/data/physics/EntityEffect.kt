/*
 * Holds one active effect: its type, an amplifier and the Instant when it ends.
 */
package alneto.chatcraft.client.data.physics

import java.time.Instant

data class EntityEffect(
    val type: EntityEffectType,
    val amplifier: Int,
    val end: Instant
)
