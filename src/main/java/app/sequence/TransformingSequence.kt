/*
 * Lazily maps a source sequence; each iterator opens a fresh source iterator and transforms one
 * element per next call.
 */
package app.sequence

class TransformingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()

        override fun hasNext() = iterator.hasNext()

        override fun next() = transformer(iterator.next())
    }
}
