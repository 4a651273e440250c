/*
 * Value type pairing a block id with its metadata and a collision-box id.
 */
package alneto.chatcraft.client.data

data class Block(val blockId: Int, val metadata: Int, val collisionBoxId: Int)
