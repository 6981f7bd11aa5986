/*
 * Small helpers that add to integers, pass one array or string element as an unsigned value to a
 * given function, start a new list under a map key, and append path segments.
 */
package velsaria

import androidx.compose.ui.graphics.vector.PathBuilder
import okio.Path

/**
 * A base of 3 with range 2..5 gives 8.
 */
fun endInclusiveOffset(base: Int, r: IntRange): Int = base + r.endInclusive

// Returns the length; the other arguments are not read.
fun <T> checkedLength(cs: CharSequence, name: String, lookup: (Char?) -> T, n: String): Int = cs.length

/**
 * A negative b wraps when converted, so 5u plus -1 gives 4u.
 */
fun addUInt(a: UInt, b: Int): UInt = a + b.toUInt()

fun applyToChar(cs: CharSequence, idx: Int, f: (Char) -> Any?): Any? = f(cs[idx])

/**
 * The byte is read as unsigned, so a stored -1 reaches the function as 255u.
 */
fun applyToByte(p: ByteArray, idx: Int, f: (UByte) -> Any?): Any? = f(p.asUByteArray()[idx])

fun applyToInt(xs: IntArray, idx: Int, f: (UInt) -> Any?): Any? = f(xs.asUIntArray()[idx])

fun applyToLong(xs: LongArray, idx: Int, f: (ULong) -> Any?): Any? = f(xs.asULongArray()[idx])

fun applyToShort(xs: ShortArray, idx: Int, f: (UShort) -> Any?): Any? = f(xs.asUShortArray()[idx])

fun pathWithPrefix(path: Path, prefix: String): String = prefix + path

/**
 * Any list already stored under the key is replaced by the new empty one.
 */
fun putNewList(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    map[key] = list
    return list
}

// Returns the iterator; the other arguments are not read.
fun <T: Any, R: Any> checkedIterator(xs: Iterable<T?>, name: String, sel: (Int) -> R?, acc: String): Iterator<T?> = xs.iterator()

fun <T: Any, R: Any> checkedSequenceIterator(xs: Sequence<T?>, name: String, sel: (Int) -> R?, acc: String): Iterator<T?> = xs.iterator()

fun buildPathSegments(dest: PathBuilder, dy: Float, x: Float, y: Float, dx: Float) {
    dest.verticalLineToRelative(dy)
    dest.lineTo(x, y)
    dest.horizontalLineTo(dx)
}
