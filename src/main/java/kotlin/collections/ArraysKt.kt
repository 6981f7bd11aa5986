/*
 * Thin named wrappers over Kotlin standard-library array operations for sorting, searching,
 * copying, filling, joining and appending. Each function passes its arguments to one library call,
 * so bounds, exceptions and results are those of the library. The copy and fill variants that take
 * a defaultMask check each bit to choose between the passed argument and the library's default
 * value. The copy variants always start reading the source at index 0. No function keeps state, so
 * they can be called in any order.
 */
package kotlin.collections

import kotlinx.coroutines.internal.Symbol

/**
 * Only the range from 0 until toIndex is reordered, and elements from toIndex on stay where they
 * are; a toIndex above the array size throws.
 */
public fun <T> sortPrefixWith(toIndex: Int, cmp: Comparator<T?>, arr: Array<T?>): Unit {
    arr.sortWith(cmp, 0, toIndex)
}

fun <T> sortedListWith(arr: Array<T?>, cmp: Comparator<T?>): List<T?> = arr.sortedWith(cmp)

/**
 * The array must be sorted ascending. A hit returns its index, and a miss returns minus the
 * insertion point minus one, so searching 2.5 in [1.0, 2.0, 3.0] gives -3.
 */
fun binarySearchIn(sortedArray: FloatArray, element: Float): Int = sortedArray.binarySearch(element)

public fun copyRangeInto(source: CharArray, destination: CharArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun copyRangeInto(source: FloatArray, destination: FloatArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun copyRangeInto(source: IntArray, destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun copyRangeInto(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun copyRangeInto(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Writing starts at index 0 of dest, which needs room for endIndex minus startIndex elements.
 */
fun copyRangeToStart(src: ByteArray, dest: ByteArray, startIndex: Int, endIndex: Int) {
    src.copyInto(dest, 0, startIndex, endIndex)
}

public fun copyAllInto(src: LongArray, dest: LongArray, destinationOffset: Int) {
    src.copyInto(dest, destinationOffset, 0)
}

// Bits of defaultMask select the default value: 2 the destination offset, 8 the end index.
public fun copyIntoWithDefaults(source: FloatArray, destination: FloatArray, destinationOffset: Int, endIndex: Int, defaultMask: Int): FloatArray =
    source.copyInto(
        destination,
        if ((defaultMask and 2) != 0) 0 else destinationOffset,
        0,
        if ((defaultMask and 8) != 0) source.size else endIndex
    )

/**
 * With defaultMask 10 (bits 2 and 8), the whole source is copied to the start of destination; with
 * 0, the source range 0 until endIndex is copied to destinationOffset.
 */
fun copyIntoWithDefaults(source: IntArray, destination: IntArray, destinationOffset: Int, endIndex: Int, defaultMask: Int): IntArray =
    source.copyInto(
        destination,
        if ((defaultMask and 2) != 0) 0 else destinationOffset,
        0,
        if ((defaultMask and 8) != 0) source.size else endIndex
    )

fun <T> copyIntoWithDefaults(source: Array<T>, destination: Array<T>, destinationOffset: Int, endIndex: Int, defaultMask: Int): Array<T> =
    source.copyInto(
        destination,
        if ((defaultMask and 2) != 0) 0 else destinationOffset,
        0,
        if ((defaultMask and 8) != 0) source.size else endIndex
    )

/**
 * An array of two or fewer elements gives an empty list.
 */
fun <T> dropFirstTwo(arr: Array<T>): List<T> = arr.drop(2)

public fun fillWithZero(array: FloatArray): Unit = array.fill(0.0f)

// Bit 4 of defaultMask fills up to the end of the array.
fun fillWithDefaults(array: IntArray, element: Int, toIndex: Int, defaultMask: Int): Unit =
    array.fill(element, 0, if ((defaultMask and 4) != 0) array.size else toIndex)

fun fillWithPattern(array: LongArray): Unit = array.fill(-9187201950435737472L)

internal fun fillWithSymbol(destination: Array<Any?>, element: Symbol): Unit = destination.fill(element)

/**
 * Returns null for an empty array instead of throwing.
 */
fun firstElementOrNull(arr: IntArray): Int? = arr.getOrNull(0)

/**
 * The default separator is used, so [1, 2] appends "<1, 2>" to buffer; a null transform writes
 * each element as text.
 */
fun <T> joinInAngleBrackets(arr: Array<T>, buffer: StringBuilder, transform: ((T) -> CharSequence)?) {
    arr.joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}

fun <T> joinWithCommas(receiver: Array<T>): String = receiver.joinToString()

// Appends the set itself as a single element.
public fun plusSetAsElement(elements: Set<*>, arr: Array<Any?>): Array<Any?> = arr.plus(elements as Any?)

fun sortPrefix(array: FloatArray, toIndex: Int): Unit = array.sort(0, toIndex)

fun sortPrefix(array: IntArray, toIndex: Int): Unit = array.sort(0, toIndex)

fun sortPrefix(array: LongArray, toIndex: Int): Unit = array.sort(0, toIndex)

fun sortPrefixDescending(array: FloatArray, toIndex: Int): Unit = array.sortDescending(0, toIndex)

fun sortPrefixDescending(array: IntArray, toIndex: Int): Unit = array.sortDescending(0, toIndex)

fun sortPrefixDescending(array: LongArray, toIndex: Int): Unit = array.sortDescending(0, toIndex)
