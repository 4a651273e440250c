/*
 * Gives nullable access to the chest, legs and feet armor slots.
 */
package alneto.chatcraft.client.data.physics

interface InventoryManagerInterface {
    fun getChestArmorSlot(): ItemSlotInterface?
    fun getLegsArmorSlot(): ItemSlotInterface?
    fun getFeetArmorSlot(): ItemSlotInterface?
}
