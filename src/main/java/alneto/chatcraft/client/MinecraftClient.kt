package alneto.chatcraft.client

/**
 * Half width, so the player's box is 0.6 wide and 1.8 tall.
 */
const val PLAYER_HALF_WIDTH: Double = 0.3
const val PLAYER_HEIGHT: Double = 1.8
