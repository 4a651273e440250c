/*
 * Value pairing a Block with the BlockPosition where it sits.
 */
package alneto.chatcraft.client.data

data class BlockAndPos(val block: Block, val position: BlockPosition)
