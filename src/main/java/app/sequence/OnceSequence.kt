/*
 * Guards a sequence so that it can be iterated only once.
 */
package app.sequence

import java.util.concurrent.atomic.AtomicReference

class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference<Sequence<T>?>(sequence)

    override fun iterator(): Iterator<T> {
        // The atomic swap hands the iterator to exactly one caller across threads; every later
        // call throws.
        val sequence = sequenceRef.getAndSet(null)
        return sequence?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
