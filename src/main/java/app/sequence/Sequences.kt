/*
 * Turns an iterator into a sequence that throws on a second pass instead of yielding nothing.
 */
package app.sequence

fun <T> Iterator<T>.asSequence(): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
}.constrainOnce()

fun <T> Sequence<T>.constrainOnce(): Sequence<T> = if (this is OnceSequence) this else OnceSequence(this)
