/*
 * Tests that the fixed-size ring of signatures drops its oldest entry, counts pending messages and
 * blanks a removed signature in place.
 */
package alneto.chatcraft

import alneto.chatcraft.client.data.LastSeenMessagesListWithInvalidation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Job 44: the ring of last-seen signatures that signed chat acknowledges.
class LastSeenMessagesTest {
    private fun names(list: LastSeenMessagesListWithInvalidation) = list.map { it?.signature?.let(::String) }

    @Test
    fun ringOverwritesTheOldestAndRemovesPendingMatches() {
        val list = LastSeenMessagesListWithInvalidation(3)
        listOf("a", "b", "c", "d").forEach { list.add(it.toByteArray()) }
        assertEquals(listOf("b", "c", "d"), names(list))
        assertEquals(4, list.pending)

        // Adding a signature that is already in the ring, with lastMessageCheck set, leaves
        // pending at 4.
        list.add("d".toByteArray(), lastMessageCheck = true)
        assertEquals(4, list.pending)

        list.remove("c".toByteArray())
        assertEquals(listOf("b", null, "d"), names(list))
    }
}
