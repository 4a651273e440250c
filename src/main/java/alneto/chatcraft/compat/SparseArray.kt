/*
 * Maps int keys to values with two parallel arrays, where `size` counts the live entries held at
 * their front. Lookups, updates and deletes all go through indexOfKey, whose negative result
 * encodes where a missing key would go. put and append turn that result into a shifted insert, and
 * the arrays double in capacity when full. The index-based accessors walk entries in ascending key
 * order.
 */
package alneto.chatcraft.compat

import java.util.Arrays
import kotlin.math.max

/**
 * Minimal [android.util.SparseArray] replacement. Keys are kept sorted in a
 * contiguous array, `get` is a binary search (O(log n)) and `put` is O(n).
 */
class SparseArray<E>(initialCapacity: Int = 10) {
    /**
     * Capacity is at least 1 because insertAt grows to size * 2, and a zero-length array would
     * never grow.
     */
    private var keys: IntArray = IntArray(max(initialCapacity, 1))
    private var values: Array<Any?> = arrayOfNulls<Any>(max(initialCapacity, 1))
    private var size: Int = 0

    fun size(): Int = size

    operator fun get(key: Int): E? = get(key, null)

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: Int, valueIfKeyNotFound: E?): E? {
        val i = indexOfKey(key)
        // A stored null value cannot be told apart from a missing key here; use containsKey for
        // that.
        return if (i < 0) valueIfKeyNotFound else values[i] as E
    }

    fun put(key: Int, value: E) {
        val i = indexOfKey(key)
        if (i >= 0) {
            values[i] = value
        } else {
            // The complement of a miss is the insertion point that keeps keys sorted.
            insertAt(i.inv(), key, value)
        }
    }

    operator fun set(key: Int, value: E) = put(key, value)

    fun append(key: Int, value: E) {
        // A key larger than the current last key is placed at the end without a search or shift.
        // Any other key falls back to put, which also replaces an existing key.
        if (size == 0 || key > keys[size - 1]) {
            insertAt(size, key, value)
        } else {
            put(key, value)
        }
    }

    fun delete(key: Int) {
        val i = indexOfKey(key)
        if (i >= 0) removeAt(i)
    }

    fun remove(key: Int) = delete(key)

    fun removeAt(index: Int) {
        System.arraycopy(keys, index + 1, keys, index, size - (index + 1))
        System.arraycopy(values, index + 1, values, index, size - (index + 1))
        // The freed tail slot is nulled so the array does not keep the removed value reachable.
        size--
        values[size] = null
    }

    fun clear() {
        values.fill(null, 0, size)
        size = 0
    }

    fun keyAt(index: Int): Int {
        if (index !in 0 until size) throw ArrayIndexOutOfBoundsException(index)
        return keys[index]
    }

    @Suppress("UNCHECKED_CAST")
    fun valueAt(index: Int): E {
        if (index !in 0 until size) throw ArrayIndexOutOfBoundsException(index)
        return values[index] as E
    }

    fun setValueAt(index: Int, value: E) {
        if (index !in 0 until size) throw ArrayIndexOutOfBoundsException(index)
        values[index] = value
    }

    fun indexOfKey(key: Int): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val k = keys[mid]
            when {
                k < key -> lo = mid + 1
                k > key -> hi = mid - 1
                else -> return mid
            }
        }
        // For a miss, lo is the insertion point, and it is returned complemented so the result is
        // negative. With keys [2, 5, 9], searching 7 ends with lo = 2 and returns -3.
        return lo.inv()
    }

    fun indexOfValue(value: E): Int {
        // Values are matched by identity (===), not equals, and the first match in key order wins.
        for (i in 0 until size) if (values[i] === value) return i
        return -1
    }

    fun containsKey(key: Int): Boolean = indexOfKey(key) >= 0

    private fun insertAt(index: Int, key: Int, value: E) {
        // The arrays are full, so both are doubled together to keep them the same length.
        if (size == keys.size) {
            val cap = size * 2
            keys = Arrays.copyOf(keys, cap)
            values = Arrays.copyOf(values, cap)
        }
        System.arraycopy(keys, index, keys, index + 1, size - index)
        System.arraycopy(values, index, values, index + 1, size - index)
        keys[index] = key
        values[index] = value
        size++
    }
}
