// optimizeReadOnlyList is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sequence

/**
 * Lazy: nothing runs until the result is iterated, and transform is applied per element on each
 * pass.
 */
fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return TransformingSequence(this, transform)
}

fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    val iterator = iterator()
    while (iterator.hasNext()) {
        destination.add(iterator.next())
    }
    return destination
}

fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return toCollection(ArrayList<T>())
}

/**
 * Drains into a fresh ArrayList, then hands it to the standard library's read-only list
 * optimization.
 */
fun <T> Sequence<T>.toList(): List<T> = this.toMutableList().optimizeReadOnlyList()
