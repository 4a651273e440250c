/*
 * Yields all size slots starting at tail, nulls included, so a full ring runs oldest to newest;
 * curr never resets, so each instance is single-use.
 */
package alneto.chatcraft.client.data

class LastSeenMessagesListWithInvalidationIterator(
    val array: Array<LastSeenMessageAck?>,
    val tail: Int,
    val size: Int
) : Iterator<LastSeenMessageAck?> {
    var curr: Int = 0

    override fun hasNext(): Boolean = curr < size

    override fun next(): LastSeenMessageAck? {
        val idx = (tail + curr) % size
        curr++

        return array[idx]
    }
}
