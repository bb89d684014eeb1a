// Stand-in for Google Play services' tasks (a device service that is not here): a task that is
// done when it is handed out, as far as LocationService calls it.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Called at once here; Play services calls it later, on the main thread.
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    companion object {
        /** A task holding what [work] returns, or the exception it throws. */
        internal fun <T> of(work: () -> T): Task<T> =
            try { Task(work(), null) } catch (e: Exception) { Task(null, e) }
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

interface CancellationToken
