/*
 * Holds a block's red, green and blue parts as Shorts, plus a transparency flag that is false
 * unless given.
 */
package alneto.chatcraft.client.packetWrappers.data

data class BlockColor(val r: Short, val g: Short, val b: Short, val transparent: Boolean = false)
