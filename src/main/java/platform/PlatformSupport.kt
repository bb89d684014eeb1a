package platform

open class PlatformSupport {

    /**
     * Calls Throwable.addSuppressed where the runtime has it, found reflectively; elsewhere the
     * exception is dropped.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        addSuppressedMethod?.invoke(cause, exception)
    }

    private companion object {
        /**
         * Looked up once; it is null where the method is missing, which makes addSuppressed a
         * no-op.
         */
        val addSuppressedMethod = Throwable::class.java.methods.find { it.name == "addSuppressed" }
    }
}
