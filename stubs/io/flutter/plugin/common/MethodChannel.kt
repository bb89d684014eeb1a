// Stand-in for Flutter's method channels (Flutter is the host and is not served by any registry):
// what MainActivity calls, plus BinaryMessenger.send, the Dart side's end of a channel.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Sends [method] with [arguments] on [channel], as the Dart side does; [reply] gets what the
     * handler answers, and nothing when the handler sends no result.
     */
    fun send(channel: String, method: String, arguments: Map<String, Any?>?, reply: MethodChannel.Result) {
        // With no handler, reply is never called; Flutter's Dart side gets MissingPluginException
        // instead.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun interface Result {
        fun success(result: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
