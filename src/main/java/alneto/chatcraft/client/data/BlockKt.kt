/*
 * Sets the Java class name BlockKt for the file's constant; an empty collision box has id 0.
 */
@file:JvmName("BlockKt")

package alneto.chatcraft.client.data

const val COLLISION_BOX_EMPTY = 0
