// getProgressionLastElement is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.range

import kotlin.internal.getProgressionLastElement

open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    /**
     * A zero step would never advance, and Int.MIN_VALUE is rejected because toString negates a
     * negative step and -Int.MIN_VALUE overflows.
     */
    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
    }

    val first: Int = start

    /**
     * Snapped to the last value actually reached: start 1, end 10, step 4 gives 1, 5, 9, so last
     * is 9.
     */
    val last: Int = getProgressionLastElement(start, endInclusive, step)

    /**
     * All empty progressions are equal whatever their bounds, and hashCode returns -1 for every
     * empty one to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return other is IntProgression &&
            (isEmpty() && other.isEmpty() ||
                (first == other.first && last == other.last && step == other.step))
    }

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    override fun iterator(): IntIterator {
        return IntProgressionIterator(first, last, step)
    }

    /**
     * Empty when the end lies behind the start for the step's direction, for example 5 to 1 with
     * step 1.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    override fun toString(): String =
        if (step > 0) "${first}..${last} step ${step}" else "${first} downTo ${last} step ${-step}"

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
