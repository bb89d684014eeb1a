/*
 * Pins down how IntProgression and IntRange compute their last element, equality, hash codes, text
 * form and step checks.
 */
package app.range

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IntProgressionTest {

    @Test
    fun lastIsTheLastElementReachedInEitherDirection() {
        // From 1 by 4 the elements are 1, 5, 9; 13 passes 10, so last and toString end at 9.
        val up = IntProgression.fromClosedRange(1, 10, 4)
        assertEquals(listOf(1, 5, 9), up.toList())
        assertEquals("1..9 step 4", up.toString())
        // A negative step counts down: 10, 6, 2, and toString shows the step as positive 4.
        val down = IntProgression(10, 1, -4)
        assertEquals(listOf(10, 6, 2), down.toList())
        assertEquals("10 downTo 2 step 4", down.toString())
    }

    @Test
    fun emptyProgressionsAreAllEqual() {
        val empty = IntProgression(5, 1, 1)
        assertTrue(empty.isEmpty())
        assertTrue(IntProgression(1, 5, -1).isEmpty())
        assertEquals(emptyList<Int>(), empty.toList())
        // Any two empty progressions are equal whatever their bounds, and each hashes to -1.
        assertEquals(IntProgression(9, 0, 3), empty)
        assertEquals(-1, empty.hashCode())
        assertNotEquals(IntProgression(1, 9, 2), IntProgression(1, 9, 4))
        // Equality compares the computed last element, and both of these reach 9.
        assertEquals(IntProgression(1, 10, 4), IntProgression(1, 9, 4))
    }

    @Test
    fun stepMustBeNonZeroAndNegatable() {
        assertThrows(IllegalArgumentException::class.java) { IntProgression(1, 2, 0) }
        // Int.MIN_VALUE is refused because its negation overflows.
        assertThrows(IllegalArgumentException::class.java) { IntProgression(1, 2, Int.MIN_VALUE) }
    }

    @Test
    fun rangeContainsItsBoundsAndEmptyRangesAreEqual() {
        val range = IntRange(1, 5)
        assertEquals("1..5", range.toString())
        assertTrue(range.contains(1) && range.contains(5))
        assertFalse(range.contains(0) || range.contains(6))
        assertEquals(IntRange.EMPTY, IntRange(3, 2))
        assertEquals(-1, IntRange(3, 2).hashCode())
        assertFalse(IntRange.EMPTY.contains(1))
        // A non-empty range hashes as 31 * first + last, here 36.
        assertEquals(31 * 1 + 5, range.hashCode())
    }
}
