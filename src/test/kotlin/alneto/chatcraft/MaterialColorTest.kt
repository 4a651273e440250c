package alneto.chatcraft

import alneto.chatcraft.client.data.MaterialColor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Job 17: map bytes to ARGB colours.
class MaterialColorTest {
    @Test
    fun baseColourShadedByTheLowBits() {
        // 0x1F: base 7 (0x007c00) at shade 3 (135/255).
        assertEquals(0xFF004100.toInt(), MaterialColor.getColor(0x1F))
        assertEquals(0xFF007C00.toInt(), MaterialColor.getColor(0x1E))
        assertEquals(0, MaterialColor.getColor(0x03))
        assertEquals(0, MaterialColor.getColor(0xFF.toByte()))
    }
}
