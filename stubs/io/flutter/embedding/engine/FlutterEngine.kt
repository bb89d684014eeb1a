// Stand-in for Flutter's engine (Flutter is the host and is not served by any registry): only the
// messenger that MainActivity's channel is opened on.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger

/**
 * The context is ignored here, unlike Flutter's engine.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
