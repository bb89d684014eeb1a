/*
 * Step-one progression with inclusive bounds and a membership test; its equality and hash ignore
 * step and only match other IntRange instances.
 */
package app.range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
            (first == other.first && last == other.last))

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    fun contains(value: Int): Boolean = first <= value && value <= last

    val start: Int
        get() = first

    val endInclusive: Int
        get() = last

    companion object {
        /**
         * 1..0 is empty because first exceeds last.
         */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
