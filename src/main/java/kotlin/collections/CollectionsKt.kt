/*
 * Named wrappers over standard-library collection operations for adding, removing, searching,
 * joining and converting. Each function hands its arguments to one library call and returns that
 * call's result, or drops it where the wrapper returns Unit. The join variants decode a
 * defaultMask: a set bit takes the library default for that argument, and a clear bit uses the
 * passed value, which then must not be null or the non-null assertion throws.
 */
package kotlin.collections

import androidx.compose.runtime.external.kotlinx.collections.immutable.PersistentSet
import androidx.navigation.NavBackStackEntry
import java.util.TreeSet

fun addAllTo(collection: MutableCollection<Any?>, elements: Iterable<Any?>) {
    collection.addAll(elements)
}

fun <T> addAllTo(collection: MutableCollection<T>, elements: Sequence<T>) {
    collection.addAll(elements)
}

fun <T> addAllTo(collection: MutableCollection<T>, elements: Array<out T>) {
    collection.addAll(elements)
}

/**
 * Only indices 0 until toIndex are searched. The comparison must return zero at the target, a
 * negative value for elements before it and a positive value after it, and a miss returns minus
 * the insertion point minus one.
 */
public fun <T> binarySearchPrefix(list: List<T>, toIndex: Int, comparison: (T) -> Int): Int =
    list.binarySearch(0, toIndex, comparison)

/**
 * The list must be sorted ascending with nulls first, because null compares lower than any value.
 */
fun <T : Comparable<T>> binarySearchFor(list: List<T?>, element: T?): Int =
    list.binarySearch(element)

fun <T> binarySearchWith(list: List<T>, comparison: (T) -> Int): Int =
    list.binarySearch(comparison = comparison)

/**
 * Returns the size when receiver is a Collection, and otherwise 10 without iterating.
 */
fun collectionSizeOrTen(receiver: Iterable<Any?>): Int =
    receiver.collectionSizeOrDefault(10)

fun <T> dropLastOne(receiver: List<T>): List<T> =
    receiver.dropLast(1)

/**
 * Index 0 is the whole match, so a pattern with two groups gives 0..2.
 */
fun groupIndices(groups: MatchGroupCollection): IntRange =
    groups.indices

/**
 * The entry is matched by equals, and the result is -1 when it is absent.
 */
fun indexOfEntry(receiver: Iterable<Any?>, element: NavBackStackEntry): Int = receiver.indexOf(element)

// Bits of defaultMask select the default value: 2 the separator, 64 the transform; the limit is always none, as no limit is passed in.
fun <T> joinToWithDefaults(receiver: Iterable<T>, buffer: StringBuilder, separator: String?, transform: ((T) -> CharSequence)?, defaultMask: Int): Appendable =
    receiver.joinTo(
        buffer,
        separator = if ((defaultMask and 2) != 0) ", " else separator!!,
        limit = -1,
        transform = if ((defaultMask and 64) != 0) null else transform
    )

// Bits of defaultMask select the default value: 1 the separator, 2 the prefix, 4 the postfix, 32 the transform; the limit is always none, as no limit is passed in.
fun <T> joinToStringWithDefaults(receiver: Iterable<T>, separator: String?, prefix: String?, postfix: String?, transform: ((T) -> CharSequence)?, defaultMask: Int): String =
    receiver.joinToString(
        separator = if ((defaultMask and 1) != 0) ", " else separator!!,
        prefix = if ((defaultMask and 2) != 0) "" else prefix!!,
        postfix = if ((defaultMask and 4) != 0) "" else postfix!!,
        limit = -1,
        transform = if ((defaultMask and 32) != 0) null else transform
    )

/**
 * Returns null for an empty list.
 */
fun <T : Comparable<T>> minimumOrNull(receiver: ArrayList<T>): T? =
    receiver.minOrNull()

public fun <T : Function<*>> minusFirst(receiver: Iterable<T>, element: T): List<T> = receiver.minus(element)

public fun <T: Any?> removeAllFrom(receiver: MutableCollection<T?>, elements: Iterable<T?>) {
    receiver.removeAll(elements)
}

public fun <T: Any?> removeAllFrom(receiver: MutableCollection<T?>, elements: Sequence<T?>) {
    receiver.removeAll(elements)
}

public fun <T> removeAllFrom(receiver: MutableCollection<T>, elements: Array<out T>) {
    receiver.removeAll(elements)
}

fun <T> removeAllMatching(receiver: MutableList<T>, predicate: (T) -> Boolean) {
    receiver.removeAll(predicate)
}

/**
 * Does nothing on an empty list.
 */
fun removeLastIfAny(receiver: ArrayList<Any?>) {
    receiver.removeLastOrNull()
}

internal fun <T> retainAllOf(receiver: PersistentSet.Builder<T>, elements: Iterable<T>) {
    receiver.retainAll(elements)
}

/**
 * Throws NoSuchElementException when the collection is empty and IllegalArgumentException when it
 * has more than one element.
 */
fun <T> singleElement(receiver: Collection<T>): T {
    return receiver.single()
}

fun floatListToArray(receiver: List<Float>): FloatArray =
    receiver.toFloatArray()

public fun longListToArray(receiver: ArrayList<Long>): LongArray =
    receiver.toLongArray()

fun <T, R> windowInPairs(receiver: TreeSet<T>, transform: (List<T>) -> R) {
    receiver.windowed(2, transform = transform)
}

/**
 * Pairing stops at the shorter input, so three elements zipped with two give two pairs.
 */
public fun <T, R> zipWithList(receiver: Iterable<T>, other: ArrayList<R>): List<Pair<T, R>> = receiver.zip(other)
