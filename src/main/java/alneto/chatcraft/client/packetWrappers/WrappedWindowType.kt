/*
 * Defines three fixed window kinds as enum constants.
 */
package alneto.chatcraft.client.packetWrappers

enum class WrappedWindowType {
    GENERIC_INVENTORY,
    CHEST,
    UNUSED
}
