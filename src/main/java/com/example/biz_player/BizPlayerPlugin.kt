/*
 * Exposes Android orientation and fullscreen window control to Flutter as a plugin. A method
 * channel named "biz_player" sends calls by name to an orientation handler and a system-bars
 * controller, and an event channel streams updates from that same handler. Engine attach builds
 * the channels and handler, and engine detach tears them down. Activity callbacks separately bind
 * and unbind the controller to the current activity.
 */
package com.example.biz_player

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class BizPlayerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Nullable so they can be dropped on engine detach; a call that arrives while they are null
     * skips the orientation work.
     */
    private var orientationChannel: EventChannel? = null
    private var orientationHandler: OrientationStreamHandler? = null
    /**
     * Created once per plugin instance and kept across engine detach, where it is cleared rather
     * than replaced.
     */
    private val fullscreenSystemBars = FullscreenSystemBarsController()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "biz_player")
        channel.setMethodCallHandler(this)
        // Uses the application context, so the handler does not depend on any activity binding.
        orientationHandler = OrientationStreamHandler(flutterPluginBinding.applicationContext)
        orientationChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "biz_player/orientation",
        )
        orientationChannel?.setStreamHandler(orientationHandler)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "getOrientationSnapshot" -> {
                // Forwards the raw call arguments, and Flutter receives null when no handler
                // exists.
                result.success(orientationHandler?.currentSnapshot(call.arguments))
            }
            "setFullscreenTouching" -> {
                // A missing or null "touching" argument counts as false.
                orientationHandler?.setTouching(call.argument<Boolean>("touching") == true)
                result.success(null)
            }
            "setFullscreenRotation" -> {
                // Either argument may be null here; the handler decides how to treat that.
                orientationHandler?.setCommittedRotation(
                    call.argument<Int>("rotation"),
                    call.argument<List<Any?>>("allowedRotations"),
                )
                result.success(null)
            }
            "initializeFullscreenWindow" -> {
                result.success(fullscreenSystemBars.initializeWindow())
            }
            "resetFullscreenWindow" -> {
                result.success(fullscreenSystemBars.resetWindow())
            }
            "setFullscreenSystemBarsPresentation" -> {
                val presentation = call.argument<String>("presentation")
                if (presentation == null) {
                    result.error(
                        "invalid_arguments",
                        "setFullscreenSystemBarsPresentation requires a presentation string.",
                        null,
                    )
                    // The return keeps the success call below from also running, since a Result
                    // must be answered only once.
                    return
                }
                result.success(fullscreenSystemBars.setPresentation(presentation))
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are unregistered before stop(), so no new calls or stream listeners reach the
        // handler while it shuts down.
        channel.setMethodCallHandler(null)
        orientationChannel?.setStreamHandler(null)
        orientationHandler?.stop()
        orientationHandler = null
        orientationChannel = null
        fullscreenSystemBars.clear()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        fullscreenSystemBars.attach(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Passes false here but true on final detach, so the controller can tell a config-change
        // detach from a permanent one.
        fullscreenSystemBars.detach(false)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A config change gives a new activity instance, which replaces the one detached above.
        fullscreenSystemBars.attach(binding.activity)
    }

    override fun onDetachedFromActivity() {
        fullscreenSystemBars.detach(true)
    }
}
