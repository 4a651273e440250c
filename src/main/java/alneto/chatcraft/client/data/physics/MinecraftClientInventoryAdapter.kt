/*
 * Every armor getter returns null whatever the client holds, so callers see the chest, legs and
 * feet slots as absent.
 */
package alneto.chatcraft.client.data.physics

import alneto.chatcraft.client.MinecraftClient

class MinecraftClientInventoryAdapter(private val client: MinecraftClient) : InventoryManagerInterface {
    override fun getChestArmorSlot(): ItemSlotInterface? = null

    override fun getLegsArmorSlot(): ItemSlotInterface? = null

    override fun getFeetArmorSlot(): ItemSlotInterface? = null
}
