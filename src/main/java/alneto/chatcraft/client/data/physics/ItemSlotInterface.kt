/*
 * Exposes an item slot's emptiness, id, damage and per-name enchantment level.
 */
package alneto.chatcraft.client.data.physics

interface ItemSlotInterface {
    fun isEmpty(): Boolean
    fun getItemId(): Int
    fun getDamage(): Int
    fun getEnchantmentLevel(enchantment: String): Int
}
