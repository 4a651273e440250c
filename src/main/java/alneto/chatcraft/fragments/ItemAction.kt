/*
 * Lists four item actions: two kinds of click and two kinds of drop.
 */
package alneto.chatcraft.fragments

enum class ItemAction {
    LEFT_CLICK,
    RIGHT_CLICK,
    DROP,
    DROP_STACK
}
