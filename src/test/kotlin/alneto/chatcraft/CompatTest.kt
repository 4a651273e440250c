/*
 * Tests the compat Base64 and SparseArray classes through their public calls. For Base64 it covers
 * line wrapping, padding flags, URL-safe decoding and the rejection of a character outside the
 * alphabet. For SparseArray it covers key order, overwrites, deletion and default lookups.
 */
package alneto.chatcraft

import alneto.chatcraft.compat.Base64
import alneto.chatcraft.compat.SparseArray
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// Job 43: the Android replacements in compat/.
class CompatTest {
    @Test
    fun base64EncodesWithLineEndsAndDecodesBack() {
        assertEquals("aGk=\n", Base64.encodeToString("hi".toByteArray(), Base64.DEFAULT))
        assertEquals("aGk", Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP or Base64.NO_PADDING))
        // 57 bytes fill exactly one 76-character line; one more byte starts a second line.
        val lines = Base64.encodeToString(ByteArray(58), Base64.CRLF).split("\r\n")
        // 58 bytes encode to 80 characters. The first line holds 76 of them, and the last byte,
        // padded, takes 4 on the second line. The final CRLF leaves an empty last piece after
        // split.
        assertEquals(listOf(76, 4, 0), lines.map { it.length })
        assertArrayEquals("hi".toByteArray(), Base64.decode("aGk=", Base64.DEFAULT))
        assertArrayEquals(byteArrayOf(-5, -1), Base64.decode("-_8=\n", Base64.URL_SAFE))
        assertThrows<IllegalArgumentException> { Base64.decode("a*b=", Base64.URL_SAFE) }
    }

    @Test
    fun sparseArrayKeepsKeysSorted() {
        val a = SparseArray<String>()
        a.put(30, "c"); a.put(10, "a"); a.append(20, "b"); a.put(10, "A")
        // Putting key 10 again replaces its value rather than adding a key, so keyAt walks exactly
        // three keys, ascending, even though 20 was appended after 30.
        assertEquals(listOf(10, 20, 30), (0 until a.size()).map { a.keyAt(it) })
        assertEquals("A", a[10])
        a.delete(20)
        assertNull(a[20])
        assertEquals("z", a.get(20, "z"))
        assertThrows<IndexOutOfBoundsException> { a.valueAt(2) }
    }
}
