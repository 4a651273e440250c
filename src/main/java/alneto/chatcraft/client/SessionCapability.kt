/*
 * Eight capability constants, each a plain value with no attached data.
 */
package alneto.chatcraft.client

enum class SessionCapability {
    CHAT,
    SEND,
    PLAYERS,
    INVENTORY,
    MAP,
    MOVEMENT,
    TAB_COMPLETE,
    UTILITIES,
}
