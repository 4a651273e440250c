/*
 * Item slot built from fixed values. An item id of 0 means empty, and any enchantment missing from
 * the map reads as level 0.
 */
package alneto.chatcraft.client.data.physics

class MinecraftClientItemSlotAdapter(
    private val itemId: Int,
    private val damage: Int,
    private val enchantments: Map<String, Int> = emptyMap()
) : ItemSlotInterface {
    override fun isEmpty(): Boolean = itemId == 0

    override fun getItemId(): Int = itemId

    override fun getDamage(): Int = damage

    override fun getEnchantmentLevel(enchantment: String): Int = enchantments[enchantment] ?: 0
}
