/*
 * Checks that SuppressCompat and PlatformSupport each attach the given exception as the only
 * suppressed entry of a cause, running under Robolectric.
 */
package compat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner

import platform.PlatformSupport

@RunWith(RobolectricTestRunner::class)
class SuppressCompatTest {

    @Test
    fun addSuppressedUsesThePlatformOrThePlatformSupportFallback() {
        val cause = RuntimeException("cause")
        val exception = IllegalStateException("closing")
        SuppressCompat().addSuppressed(cause, exception)
        assertEquals(listOf(exception), cause.suppressed.toList())

        // A fresh cause keeps the first call's suppressed entry out of this check, so the same
        // exception object can be reused.
        val fallbackCause = RuntimeException("cause")
        PlatformSupport().addSuppressed(fallbackCause, exception)
        assertEquals(listOf(exception), fallbackCause.suppressed.toList())
    }
}
