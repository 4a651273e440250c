/*
 * Holds a map's id, width, height and color values as a data class.
 */
package alneto.chatcraft.client.packetWrappers.data

/**
 * The generated equals and hashCode compare colors by array reference, not by content, so two maps
 * with equal colors but separate arrays are not equal.
 */
data class MapItemData(val id: Int, val width: Int, val height: Int, val colors: IntArray)
