/*
 * Dimension id with its height, lowest y, and an ultraWarm flag that defaults to false.
 */
package alneto.chatcraft.client.data

data class MinecraftDimension(
    val id: Int,
    val height: Int,
    val min_y: Int,
    val ultraWarm: Boolean = false
)
