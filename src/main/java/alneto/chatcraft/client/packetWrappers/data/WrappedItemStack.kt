package alneto.chatcraft.client.packetWrappers.data

/**
 * An item stack as the client keeps it: id and data are the legacy (1.12) item id and meta that
 * ItemNames is keyed by, originalId the protocol's own item id that goes back to the server, nbt
 * the library's item data (a CompoundTag, or the data components from 1.20.5).
 */
data class WrappedItemStack(
    val id: Int,
    val data: Int?,
    val amount: Int,
    val nbt: Any? = null,
    val originalId: Int = id,
    val name: String? = null,
    val description: Array<String>? = null
) {
    constructor(id: Int, data: Int?, name: String?, lore: Array<String>?, amount: Int, originalId: Int) :
            this(id, data, amount, null, originalId, name, lore)
}
