/*
 * Lists four game modes: Survival, Creative, Adventure and Spectator.
 */
package alneto.chatcraft.client.data.physics

enum class GameType {
    Survival,
    Creative,
    Adventure,
    Spectator
}
