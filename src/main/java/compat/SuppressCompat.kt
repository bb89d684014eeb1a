/*
 * Attaches a suppressed exception to its cause, calling Throwable.addSuppressed from KitKat on and
 * passing to PlatformSupport otherwise.
 */
package compat

import android.os.Build

import platform.PlatformSupport

open class SuppressCompat: PlatformSupport() {

    private object SdkIntHolder {
        /**
         * SDK_INT is read by reflection once, when the holder is first used, and any failure or a
         * value of zero or less gives null.
         */
        val sdkInt: Int? = try {
            val buildVersionClass = Class.forName("android.os.Build\$VERSION")
            val sdkIntField = buildVersionClass.getField("SDK_INT")
            sdkIntField.get(null) as? Int
        } catch (ignore: Throwable) {
            null
        }?.takeIf { it > 0 }
    }

    // If SDK_INT is not supported by the current SDK we'll assume sdkInt -> infinity.
    private fun isApiLevelAtLeast(apiLevel: Int) = (SdkIntHolder.sdkInt ?: Int.MAX_VALUE) >= apiLevel

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        when {
            isApiLevelAtLeast(Build.VERSION_CODES.KITKAT) -> cause.addSuppressed(exception)
            else -> super.addSuppressed(cause, exception)
        }
    }

}
