/*
 * Turns a packed color byte into an opaque ARGB int: the upper six bits select a base RGB from the
 * table, and the lower two bits select a brightness factor applied to each channel.
 */
package alneto.chatcraft.client.data

object MaterialColor {
    private val MATERIAL_COLORS = arrayOf(
        0, 0x7fb238, 0xf7e9a3, 0xc7c7c7, 0xff0000,
        0xa0a0ff, 0xa7a7a7, 0x007c00, 0xffffff, 0xa4a8b8,
        0x976d4d, 0x707070, 0x4040ff, 0x8f7748, 0xfffcf5,
        0xd87f33, 0xb24cd8, 0x6699d8, 0xe5e533, 0x7fcc19,
        0xf27fa5, 0x4c4c4c, 0x999999, 0x4c7f99, 0x7f3fb2,
        0x334cb2, 0x664c33, 0x667f33, 0x993333, 0x191919,
        0xfaee4d, 0x5cdbd5, 0x4a80ff, 0x00d93a, 0x815631,
        0x700200, 0xd1b1a1, 0x9f5224, 0x95576c, 0x706c8a,
        0xba8524, 0x677535, 0xa04d4e, 0x392923, 0x876b62,
        0x575c5c, 0x7a4958, 0x4c3e5c, 0x4c3223, 0x4c522a,
        0x8e3c2e, 0x251610, 0xbd3031, 0x943f61, 0x5c191d,
        0x167e86, 0x3a8e8c, 0x562c3e, 0x14b485, 0x646464,
        0xd8af93, 0x7fa796
    )

    fun getColor(b: Byte): Int {
        val colorIndex = b.toInt() and 0xFF
        // Masking makes the byte unsigned, so -4 becomes 252; indexes 0 to 3 and any index past
        // the table return 0.
        if (colorIndex / 4 == 0 || colorIndex / 4 >= MATERIAL_COLORS.size)
            return 0

        val col = MATERIAL_COLORS[colorIndex / 4]
        // Example: 19 selects entry 4 (0xff0000) with shade 3, giving norm 135.
        val norm = when (colorIndex and 3) {
            3 -> 135
            2 -> 255
            1 -> 220
            0 -> 180
            else -> 0
        }
        // Integer division rounds each channel down; in the example red becomes 255 * 135 / 255 =
        // 135, so the result is 0xFF870000.
        val red = (col shr 16 and 0xFF) * norm / 255
        val green = (col shr 8 and 0xFF) * norm / 255
        val blue = (col and 0xFF) * norm / 255
        return -0x1000000 or (red shl 16) or (green shl 8) or blue
    }
}
