/*
 * Keeps recent signatures in a fixed-size ring: add writes at tail and wraps, overwriting the
 * oldest entry; remove blanks a slot in place; iteration starts at tail.
 */
package alneto.chatcraft.client.data

class LastSeenMessagesListWithInvalidation(val capacity: Int) : Iterable<LastSeenMessageAck?> {
    private var tail: Int = 0
    private var array: Array<LastSeenMessageAck?> = arrayOfNulls(capacity)
    private var lastPendingMessage: ByteArray? = null

    var pending: Int = 0

    fun add(entry: ByteArray, lastMessageCheck: Boolean = false) {
        // With lastMessageCheck true, a signature equal in content to the last stored one is
        // dropped; pending counts only the adds that are stored.
        if (!entry.contentEquals(lastPendingMessage) || !lastMessageCheck) {
            array[tail] = LastSeenMessageAck(entry, true)
            tail = (tail + 1) % capacity
            pending++
            lastPendingMessage = entry
        }
    }

    fun remove(entry: ByteArray) {
        // Nulls only the first pending match and leaves a hole rather than shifting entries, so
        // tail and order stay the same.
        array.indexOfFirst { it != null && it.signature.contentEquals(entry) && it.pending }
            .takeIf { it != -1 }
           ?.let { array[it] = null }
    }

    override fun iterator(): Iterator<LastSeenMessageAck?> = LastSeenMessagesListWithInvalidationIterator(array, tail, capacity)
}
