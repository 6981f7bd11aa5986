/*
 * Pins the results of small helper functions by calling each one directly on tiny inputs and
 * comparing against spelled-out expected values, so any change in a helper's output fails an
 * equality assertion.
 */
package com.example.myvpn

import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import okio.Path.Companion.toPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The helper functions in kotlin/collections and velsaria. */
class HelpersTest {
    @Test
    fun arrayHelpers() {
        val partial = arrayOf<Int?>(3, 1, 2, 0)
        // Only the first three elements are sorted; the trailing 0 stays in place, which shows the
        // prefix bound.
        kotlin.collections.sortPrefixWith(3, compareBy { it }, partial)
        assertArrayEquals(arrayOf<Int?>(1, 2, 3, 0), partial)
        // 3 is absent from [1, 2, 4], and its insertion point is 2. The expected -3 is -(2) - 1,
        // the usual binary-search encoding for a missing key.
        assertEquals(-3, kotlin.collections.binarySearchIn(floatArrayOf(1f, 2f, 4f), 3f))
        assertArrayEquals(intArrayOf(7, 8, 0), kotlin.collections.copyIntoWithDefaults(intArrayOf(7, 8), IntArray(3), 5, 1, 2 or 8))
        assertEquals(listOf(3), kotlin.collections.dropFirstTwo(arrayOf(1, 2, 3)))
        // The two fills differ only in their last argument: 0 yields [9, 0, 0], and 4 fills all
        // three slots.
        val filled = IntArray(3).also { kotlin.collections.fillWithDefaults(it, 9, 1, 0) }
        assertArrayEquals(intArrayOf(9, 0, 0), filled)
        assertArrayEquals(intArrayOf(9, 9, 9), IntArray(3).also { kotlin.collections.fillWithDefaults(it, 9, 1, 4) })
        assertEquals("<a, b>", StringBuilder().also { kotlin.collections.joinInAngleBrackets(arrayOf("a", "b"), it, null) }.toString())
        val set = setOf(1)
        // The set is added as one element, not spread, giving [0, set].
        assertEquals(listOf<Any?>(0, set), kotlin.collections.plusSetAsElement(set, arrayOf<Any?>(0)).toList())
        assertNull(kotlin.collections.firstElementOrNull(IntArray(0)))
        assertArrayEquals(intArrayOf(3, 2, 1, 0), intArrayOf(1, 2, 3, 0).also { kotlin.collections.sortPrefixDescending(it, 3) })
    }

    @Test
    fun collectionHelpers() {
        assertEquals(-2, kotlin.collections.binarySearchPrefix(listOf(1, 3, 5), 3) { it - 2 })
        // An Iterable that is not a Collection has no known size, and the expected result is 10.
        assertEquals(10, kotlin.collections.collectionSizeOrTen(Iterable { listOf(1).iterator() }))
        assertEquals(listOf(1, 2), kotlin.collections.dropLastOne(listOf(1, 2, 3)))
        assertEquals("[1-2]", kotlin.collections.joinToStringWithDefaults(listOf(1, 2), "-", "[", "]", null, 32))
        assertEquals("1, 2", kotlin.collections.joinToWithDefaults(listOf(1, 2), StringBuilder(), null, null, 2 or 64).toString())
        val f: () -> Unit = {}
        val g: () -> Unit = {}
        // Two lambdas with the same body are distinct objects. Only the first f is removed,
        // leaving [g, f].
        assertEquals(listOf(g, f), kotlin.collections.minusFirst(listOf(f, g, f), f))
        assertThrows(IllegalArgumentException::class.java) { kotlin.collections.singleElement(listOf(1, 2)) }
        // The longer list is cut to the shorter one's length, so 2 has no partner and is dropped.
        assertEquals(listOf(1 to "a"), kotlin.collections.zipWithList(listOf(1, 2), arrayListOf("a")))
        assertEquals(listOf(1), arrayListOf<Any?>(1, 2).also { kotlin.collections.removeLastIfAny(it) })
    }

    @Test
    fun velsariaHelpers() {
        assertEquals(15, velsaria.endInclusiveOffset(10, 2..5))
        assertEquals(4u, velsaria.addUInt(5u, -1))
        // For byte -1 the expected result is 255, so the value reaching the block is read
        // unsigned.
        assertEquals(255, velsaria.applyToByte(byteArrayOf(-1), 0) { it.toInt() })
        assertEquals("/tmp/a", velsaria.pathWithPrefix("a".toPath(), "/tmp/"))
        val map = linkedMapOf<Any?, Any?>("k" to arrayListOf(1))
        // For an existing key, the map's list is replaced by a new empty list, and the same list
        // is returned.
        assertEquals(emptyList<Any?>(), velsaria.putNewList(map, "k").also { assertEquals(it, map["k"]) })
        val path = PathBuilder().apply { velsaria.buildPathSegments(this, 1f, 2f, 3f, 4f) }.nodes
        // The four floats become a relative vertical move, an absolute line and an absolute
        // horizontal move, in that order.
        assertEquals(listOf(PathNode.RelativeVerticalTo(1f), PathNode.LineTo(2f, 3f), PathNode.HorizontalTo(4f)), path)
    }
}
