/*
 * Tests lookups in the ItemNames database, indexed first by legacy id and then by meta, including
 * a modern item under 65535 and a meta that has no name.
 */
package alneto.chatcraft

import alneto.chatcraft.client.ItemNames
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

// Job 40: legacy id -> meta -> name, modern items under 65535.
class ItemNamesTest {
    @Test
    fun namesByLegacyIdAndMeta() {
        val db = ItemNames.database
        assertEquals("Stone", db[1]!![0])
        assertEquals("Granite", db[1]!![1])
        assertEquals("Warm Ocean Ruins Map", db[65535]!![1322])
        assertNull(db[1]!![99])
    }
}
