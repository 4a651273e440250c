/*
 * Two aliases giving BlockPos the names its callers use.
 */
package alneto.chatcraft.client.data

typealias BlockPosition = alneto.chatcraft.client.data.physics.BlockPos

typealias Vec3I = alneto.chatcraft.client.data.physics.BlockPos
