/*
 * Checks that a mapped sequence runs its lambda only when a terminal operation pulls elements, and
 * that a sequence built on an iterator can be walked only once.
 */
package app.sequence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SequenceOpsTest {

    @Test
    fun mapIsLazyAndCollectsInOrder() {
        var calls = 0
        val mapped = sequenceOf(1, 2, 3).map { calls++; it * 10 }
        assertEquals(0, calls)
        assertEquals(listOf(10, 20, 30), mapped.toList())
        assertEquals(3, calls)
        // Each terminal operation walks the sequence again and collects into a new collection.
        assertEquals(sortedSetOf(10, 20, 30), mapped.toCollection(sortedSetOf()))
        val mutable = mapped.toMutableList()
        mutable.add(40)
        assertEquals(listOf(10, 20, 30, 40), mutable)
    }

    @Test
    fun anIteratorsSequenceCanBeWalkedOnlyOnce() {
        val once = listOf(1, 2).iterator().asSequence()
        assertEquals(listOf(1, 2), once.toList())
        assertThrows(IllegalStateException::class.java) { once.toList() }
        // An iterator-backed sequence is already constrained once, so constrainOnce returns the
        // same object.
        assertSame(once, once.constrainOnce())
    }
}
