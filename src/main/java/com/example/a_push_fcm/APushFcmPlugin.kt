/*
 * Bridges Firebase Cloud Messaging to a Flutter app over one method channel and one event channel.
 * An incoming data message whose "wise" JSON object has a non-empty push_id is recorded as
 * delivered. If the app is in the foreground and Flutter is listening, it is sent to Flutter as a
 * "willPresent" event and held until Flutter answers through "display"; otherwise it is shown as a
 * system notification at once. A tap on a notification reopens the launch activity with the
 * payload in an extra, and it is recorded as a click and sent to Flutter as a "click" event,
 * queued until a listener subscribes. The sink, context, foreground flag and queues live in the
 * companion object, so the static handleRemoteMessage entry point and any plugin instance share
 * them.
 */
package com.example.a_push_fcm

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import org.json.JSONArray
import org.json.JSONObject

class APushFcmPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware,
    PluginRegistry.NewIntentListener {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var activityBinding: ActivityPluginBinding? = null
    private var firebaseApp: FirebaseApp? = null
    /**
     * Counts activities between resume and pause, so isForeground is true while at least one
     * activity of the process is resumed.
     */
    private var resumedActivities = 0

    private val lifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumedActivities += 1
                isForeground = resumedActivities > 0
            }

            override fun onActivityPaused(activity: Activity) {
                // Clamped at zero because a pause can arrive with no matching resume, for example
                // when the callbacks were registered after an activity had already resumed: 0 - 1
                // would give -1, and the next resume would then leave the count at 0 and
                // isForeground false.
                resumedActivities = (resumedActivities - 1).coerceAtLeast(0)
                isForeground = resumedActivities > 0
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?,
            ) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle,
            ) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stored in the companion so the static message and display paths can reach a context; the
        // lifecycle callbacks are only registered when the context really is an Application.
        applicationContext = binding.applicationContext
        (binding.applicationContext as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "getToken" -> getToken(result)
            "syncConf" -> {
                val url = call.argument<String>("url")
                val apikey = call.argument<String>("apikey")
                val deviceId = call.argument<String>("deviceid")
                val context = applicationContext
                // All three string arguments and an attached context are required; if any is
                // missing the call fails with "invalid_arguments" and syncConf is not called.
                if (url == null || apikey == null || deviceId == null || context == null) {
                    result.error("invalid_arguments", "syncConf requires url, apikey and deviceid", null)
                } else {
                    APushFcmCore.syncConf(
                        context,
                        url,
                        apikey,
                        deviceId,
                    )
                    result.success(null)
                }
            }
            "display" -> {
                val pushId = call.argument<String>("push_id")
                val displayArgument = call.argument<Any>("display")
                // Flutter may send a bool or a number; 1 maps to true, any other number such as 0
                // or 2 maps to false, and anything else, including the string "1", gives null and
                // an argument error.
                val shouldDisplay =
                    when (displayArgument) {
                        is Boolean -> displayArgument
                        is Number -> displayArgument.toInt() == 1
                        else -> null
                    }
                if (pushId == null || shouldDisplay == null) {
                    result.error("invalid_arguments", "display requires push_id and display", null)
                } else {
                    display(pushId, shouldDisplay)
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink,
    ) {
        eventSink = events
        // Clicks queued while nobody listened are handed over at once and in arrival order,
        // straight to the new sink instead of through the main handler.
        drainPendingClickEvents().forEach(events::success)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        // Once the listener is gone no "display" answer can arrive, so every payload still waiting
        // on Flutter is shown as a normal notification.
        displayPendingPayloads()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addOnNewIntentListener(this)
        // Covers a cold start from a notification tap, where the payload sits on the intent that
        // launched the activity rather than arriving through onNewIntent.
        handleInitialIntent(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching runs the full attach path again, including handleInitialIntent; this does
        // not repeat the click only because the extra was removed the first time.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detachActivity()
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Returning false for intents without a payload leaves them to other new-intent listeners.
        val payload = payloadFromIntent(intent) ?: return false
        handleClickPayload(payload)
        return true
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        (binding.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        // After detaching, handleRemoteMessage sets the context again from the context it is
        // given.
        applicationContext = null
    }

    private fun handleInitialIntent(activity: Activity) {
        val payload = payloadFromIntent(activity.intent) ?: return
        handleClickPayload(payload)
        // Removing the extra stops the same tap from being reported again when the activity
        // reattaches after a configuration change.
        activity.intent.removeExtra(EXTRA_PAYLOAD)
    }

    private fun detachActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    /**
     * Always answers with success, never with an error: the result is null when there is no
     * context, Play services are unavailable, no Firebase app can be found or the token task
     * fails.
     */
    private fun getToken(result: MethodChannel.Result) {
        val context = applicationContext
        if (context == null) {
            result.success(null)
            return
        }

        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if (availability != ConnectionResult.SUCCESS) {
            result.success(null)
            return
        }

        val app = getOrInitFirebaseApp(context)
        if (app == null) {
            result.success(null)
            return
        }

        // The result is answered later, from the task's completion listener, not before this
        // method returns.
        app
            .get(FirebaseMessaging::class.java)
            .token
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    result.success(task.result)
                } else {
                    result.success(null)
                }
            }
    }

    private fun getOrInitFirebaseApp(context: Context): FirebaseApp? {
        // The cache belongs to this plugin instance, not to the companion, so each instance
        // resolves the app once on its first token request.
        if (firebaseApp != null) return firebaseApp

        // 1. Try default Firebase app (works when application has its own firebase config)
        try {
            firebaseApp = FirebaseApp.getInstance()
            Log.d(TAG, "Using default FirebaseApp")
            return firebaseApp
        } catch (_: IllegalStateException) {
            // Not initialized, continue
        }

        // 2. Try to get existing named app
        try {
            firebaseApp = FirebaseApp.getInstance(FIREBASE_APP_NAME)
            Log.d(TAG, "Using named FirebaseApp: $FIREBASE_APP_NAME")
            return firebaseApp
        } catch (_: IllegalStateException) {
            // Not initialized, continue
        }

        // 3. Initialize from google-services.json in assets
        return initFromGoogleServices(context)
    }

    /**
     * Reads assets/google-services.json and builds options from the first client whose
     * package_name equals this app's package name, taking the first api_key entry's current_key.
     * Any missing field, unreadable asset or bad JSON is logged and gives null.
     */
    private fun initFromGoogleServices(context: Context): FirebaseApp? {
        return try {
            val jsonStr =
                context.assets
                    .open("google-services.json")
                    .bufferedReader()
                    .use { it.readText() }
            val root = JSONObject(jsonStr)
            val projectInfo = root.getJSONObject("project_info")
            val clients = root.getJSONArray("client")

            // Find client matching current package name
            var matchedClient: JSONObject? = null
            // The loop stops at the first match, so a later client with the same package name is
            // never used.
            for (i in 0 until clients.length()) {
                val client = clients.getJSONObject(i)
                val pkgName =
                    client
                        .getJSONObject("client_info")
                        .getJSONObject("android_client_info")
                        .getString("package_name")
                if (pkgName == context.packageName) {
                    matchedClient = client
                    break
                }
            }

            if (matchedClient == null) {
                Log.w(TAG, "No client in google-services.json matching package: ${context.packageName}")
                return null
            }

            // storage_bucket is optional and defaults to an empty string; every other field read
            // here is required and throws when absent.
            val options =
                FirebaseOptions
                    .Builder()
                    .setApiKey(
                        matchedClient
                            .getJSONArray("api_key")
                            .getJSONObject(0)
                            .getString("current_key"),
                    ).setApplicationId(
                        matchedClient
                            .getJSONObject("client_info")
                            .getString("mobilesdk_app_id"),
                    ).setProjectId(projectInfo.getString("project_id"))
                    .setGcmSenderId(projectInfo.getString("project_number"))
                    .setStorageBucket(projectInfo.optString("storage_bucket", ""))
                    .build()

            // Registered under the plugin's own name so it does not take the default app's place,
            // and step 2 of getOrInitFirebaseApp finds it on a later lookup.
            firebaseApp =
                FirebaseApp.initializeApp(context, options, FIREBASE_APP_NAME)
            Log.i(TAG, "Firebase initialized from assets/google-services.json")
            firebaseApp
        } catch (e: Exception) {
            Log.w(TAG, "Failed to init Firebase from google-services.json", e)
            null
        }
    }

    companion object {
        private const val CHANNEL_NAME = "com.wiki.push.fcm"
        private const val EVENT_CHANNEL_NAME = "com.wiki.push.fcm.onEvent"
        private const val FIREBASE_APP_NAME = "a_push_fcm"
        private const val TAG = "APushFcm"
        private const val NOTIFICATION_CHANNEL_ID = "importance_default"
        private const val NOTIFICATION_CHANNEL_NAME = "Push Notifications"
        private const val EXTRA_PAYLOAD = "com.wiki.push.fcm.PAYLOAD"

        /**
         * Volatile because it is written on the platform thread by onListen and onCancel, and read
         * on whatever thread delivers FCM messages.
         */
        @Volatile
        private var eventSink: EventChannel.EventSink? = null

        @Volatile
        private var applicationContext: Context? = null

        @Volatile
        private var isForeground: Boolean = false

        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Click events that arrived with no listener; they are read and written only while holding
         * this list's own monitor.
         */
        private val pendingClickEvents = mutableListOf<Map<String, Any?>>()
        /**
         * Payloads waiting for Flutter's "display" answer, keyed by push id; a second message with
         * the same push id replaces the earlier payload.
         */
        private val pendingDisplayPayloads = mutableMapOf<String, Map<String, Any?>>()

        /**
         * Returns false when the message has no usable wise.push_id, so the caller can handle the
         * message some other way, and true when this plugin took it. DELIVERED is recorded before
         * deciding how to show the message.
         */
        @JvmStatic
        fun handleRemoteMessage(
            context: Context,
            message: RemoteMessage,
        ): Boolean {
            applicationContext = context.applicationContext
            val hasNotification = message.notification != null
            Log.d(TAG, "onMessageReceived dataKeys=${message.data.keys} notification=$hasNotification")
            val payload = payloadFrom(message) ?: run {
                Log.d(TAG, "ignore message: missing wise.push_id")
                return false
            }
            val pushId = pushId(payload) ?: run {
                Log.d(TAG, "ignore message: empty wise.push_id")
                return false
            }
            APushFcmCore.recordEvent(context.applicationContext, pushId, APushFcmCore.EventType.DELIVERED)
            // Both conditions are needed: a foreground app without a listener, or a listener while
            // in the background, takes the direct notification path.
            if (isForeground && eventSink != null) {
                Log.d(TAG, "dispatch willPresent to Flutter: pushId=$pushId")
                synchronized(pendingDisplayPayloads) {
                    // The payload is stored before the event is sent, so a "display" answer from
                    // Flutter always finds it.
                    pendingDisplayPayloads[pushId] = payload
                }
                emitEvent(withPushEvent(payload, "willPresent"))
                // onCancel may have run after the check above and flushed the map before this
                // payload was parked; with no listener left, it is shown as onCancel shows it.
                if (eventSink == null) displayPendingPayloads()
            } else {
                Log.d(TAG, "show notification directly: pushId=$pushId foreground=$isForeground listener=${eventSink != null}")
                showNotification(context.applicationContext, payload)
            }
            return true
        }

        /**
         * data["wise"] must be a JSON object string with a non-empty push_id; data["notification"]
         * is optional and is kept only when it parses. For example, wise {"push_id":"42"} with
         * notification {"title":"Hi"} gives
         * {"wise":{"push_id":"42"},"notification":{"title":"Hi"}}.
         */
        private fun payloadFrom(message: RemoteMessage): Map<String, Any?>? {
            val wise = parseJsonObject(message.data["wise"], "wise") ?: return null
            val pushId = wise["push_id"]?.toString()
            if (pushId.isNullOrEmpty()) {
                return null
            }

            val payload = mutableMapOf<String, Any?>("wise" to wise)
            parseJsonObject(message.data["notification"], "notification")?.let {
                payload["notification"] = it
            }
            Log.d(TAG, "parsed data message: pushId=$pushId")
            return payload
        }

        private fun parseJsonObject(
            value: String?,
            field: String,
        ): Map<String, Any?>? {
            // Null, empty and whitespace-only values are logged and treated as absent; text that
            // is not a JSON object is logged and also gives null.
            if (value.isNullOrBlank()) {
                Log.w(TAG, "missing or empty data.$field")
                return null
            }
            return try {
                jsonObjectToMap(JSONObject(value))
            } catch (error: Exception) {
                Log.w(TAG, "invalid data.$field JSON object", error)
                null
            }
        }

        /**
         * CLICKED is recorded only when both a push id and a context are available, but the click
         * event is sent, or queued, in any case.
         */
        private fun handleClickPayload(payload: Map<String, Any?>) {
            val pushId = pushId(payload)
            val context = applicationContext
            if (pushId != null && context != null) {
                APushFcmCore.recordEvent(context, pushId, APushFcmCore.EventType.CLICKED)
            }
            emitEvent(withPushEvent(payload, "click"), pendingIfNoListener = true)
        }

        /**
         * Removing the payload under the lock means it is shown at most once, even when this races
         * with displayPendingPayloads. An unknown or already handled push id does nothing, and
         * display = false drops the payload without a notification.
         */
        private fun display(
            pushId: String,
            display: Boolean,
        ) {
            val payload =
                synchronized(pendingDisplayPayloads) {
                    pendingDisplayPayloads.remove(pushId)
                }
                    ?: return
            if (display) {
                applicationContext?.let { context ->
                    showNotification(context, payload)
                }
            }
        }

        private fun displayPendingPayloads() {
            val context = applicationContext ?: return
            val payloads =
                synchronized(pendingDisplayPayloads) {
                    // The copy and clear happen as one step under the lock; the notifications are
                    // then shown outside it, so a slow notify does not block message handling.
                    pendingDisplayPayloads.values.toList().also { pendingDisplayPayloads.clear() }
                }
            payloads.forEach { showNotification(context, it) }
        }

        /**
         * The sink is captured before posting, and the call is posted to the main looper because
         * event sinks must be used on the platform thread. Only clicks ask to be queued; a
         * "willPresent" with no sink is dropped, because its payload is already waiting in
         * pendingDisplayPayloads.
         */
        private fun emitEvent(
            event: Map<String, Any?>,
            pendingIfNoListener: Boolean = false,
        ) {
            val sink = eventSink
            if (sink != null) {
                mainHandler.post { sink.success(event) }
            } else if (pendingIfNoListener) {
                synchronized(pendingClickEvents) {
                    pendingClickEvents.add(event)
                }
            }
        }

        /**
         * Taking a copy and clearing the list under one lock means no queued click is sent twice
         * or lost to a concurrent add.
         */
        private fun drainPendingClickEvents(): List<Map<String, Any?>> =
            synchronized(pendingClickEvents) {
                pendingClickEvents.toList().also { pendingClickEvents.clear() }
            }

        @Suppress("UNCHECKED_CAST")
        private fun wisePayload(payload: Map<String, Any?>): Map<String, Any?>? {
            val wise =
                when (val value = payload["wise"]) {
                    is Map<*, *> ->
                        value.entries.associate { (key, entryValue) ->
                            key.toString() to entryValue
                        }
                    is JSONObject -> jsonObjectToMap(value)
                    is String -> parseJsonValue(value) as? Map<String, Any?>
                    else -> null
                } ?: return null
            return wise.takeIf { !it["push_id"]?.toString().isNullOrEmpty() }
        }

        /**
         * The id is returned as a string, so a numeric 42 becomes "42"; an empty id, or no id at
         * all, gives null.
         */
        private fun pushId(payload: Map<String, Any?>): String? = wisePayload(payload)?.get("push_id")?.toString()?.takeIf { it.isNotEmpty() }

        /**
         * Every event sent to Flutter has the shape
         * {"topic":"notification","data":payload,"meta":{"event":name}}.
         */
        private fun withPushEvent(
            payload: Map<String, Any?>,
            event: String,
        ): Map<String, Any?> =
            mapOf(
                "topic" to "notification",
                "data" to payload,
                "meta" to mapOf("event" to event),
            )

        private fun showNotification(
            context: Context,
            payload: Map<String, Any?>,
        ) {
            // Failures are logged and not rethrown, so neither the FCM callback nor a Flutter
            // method call fails because a notification could not be shown.
            try {
                showNotificationInternal(context, payload)
            } catch (error: Exception) {
                Log.e(TAG, "Failed to show notification: pushId=${pushId(payload)}", error)
            }
        }

        private fun showNotificationInternal(
            context: Context,
            payload: Map<String, Any?>,
        ) {
            val pushId = pushId(payload) ?: return
            Log.d(TAG, "showNotification: pushId=$pushId")
            val notificationPayload = payload["notification"] as? Map<*, *>
            // A missing or blank title falls back to the app's label; a missing or blank body
            // becomes an empty string.
            val title = (notificationPayload?.get("title") as? String)?.takeIf { it.isNotBlank() }
                ?: context.applicationInfo.loadLabel(context.packageManager).toString()
            val body = (notificationPayload?.get("body") as? String)?.takeIf { it.isNotBlank() } ?: ""

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val existing = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID)
                // The channel is created only once; an existing channel is left as it is, so the
                // IMPORTANCE_HIGH here does not change a channel the user has already adjusted.
                if (existing == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            NOTIFICATION_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_HIGH,
                        ),
                    )
                }
            }

            // Tapping the notification brings the launch activity forward with the payload attached.
            val contentIntent =
                context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    ?.setAction("com.wiki.push.fcm.CLICK.$pushId")
                    ?.putExtra(EXTRA_PAYLOAD, JSONObject(payload.toJsonMap()).toString())
            // The per-push action and the request code keep different pushes from sharing one
            // PendingIntent, since intent matching ignores extras; FLAG_UPDATE_CURRENT refreshes
            // the extras when the same push id is shown again.
            val contentPendingIntent =
                contentIntent?.let {
                    PendingIntent.getActivity(
                        context,
                        pushId.hashCode(),
                        it,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }

            // 获取 AndroidManifest.xml 中名称为：`com.google.firebase.messaging.default_notification_icon` 的 meta data，拿到的是 icon id， 如果不是 0，则直接使用此 id 表示 icon
            // 获取不到 icon id 再使用 app 主 icon id
            val app = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val iconId = app.metaData?.let { metaData ->
                metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0).takeIf { it != 0 } ?: app.icon
            } ?: app.icon

            val notification =
                NotificationCompat
                    .Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .also { b ->
                        if (contentPendingIntent != null) {
                            b.setContentIntent(contentPendingIntent)
                        }
                    }.build()
            // The notification id comes from the push id, so showing the same push id again
            // replaces its earlier notification instead of adding a second one. DISPLAYED is
            // recorded only after notify returns without throwing.
            manager.notify(pushId.hashCode(), notification)
            APushFcmCore.recordEvent(context, pushId, APushFcmCore.EventType.DISPLAYED)
        }

        /**
         * A null intent or a missing extra gives null with no log; an extra that is not valid JSON
         * is logged and also gives null.
         */
        private fun payloadFromIntent(intent: Intent?): Map<String, Any?>? {
            val raw = intent?.getStringExtra(EXTRA_PAYLOAD) ?: return null
            return try {
                jsonObjectToMap(JSONObject(raw))
            } catch (error: Exception) {
                Log.w(TAG, "Failed to parse notification click payload", error)
                null
            }
        }

        /**
         * Only text that starts with { or [ after trimming is parsed; any other text, or a parse
         * failure, gives null.
         */
        private fun parseJsonValue(value: String): Any? {
            val text = value.trim()
            return try {
                when {
                    text.startsWith("{") -> jsonObjectToMap(JSONObject(text))
                    text.startsWith("[") -> jsonArrayToList(JSONArray(text))
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Nested objects and arrays are converted recursively through jsonValue, so the result
         * holds only Kotlin maps, lists and JSON scalar values.
         */
        private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> =
            buildMap {
                json.keys().forEach { key ->
                    put(key, jsonValue(json.get(key)))
                }
            }

        private fun jsonArrayToList(json: JSONArray): List<Any?> =
            List(json.length()) { index ->
                jsonValue(json.get(index))
            }

        private fun jsonValue(value: Any?): Any? =
            when (value) {
                // JSONObject.NULL becomes a Kotlin null, so callers test for absence with plain
                // null checks.
                JSONObject.NULL -> null
                is JSONObject -> jsonObjectToMap(value)
                is JSONArray -> jsonArrayToList(value)
                else -> value
            }

        /**
         * Only the values are converted; the keys stay as they are, and the nested maps and lists
         * become JSONObject and JSONArray before the whole map is turned into a string.
         */
        private fun Map<String, Any?>.toJsonMap(): Map<String, Any?> = mapValues { (_, value) -> value.toJsonValue() }

        /**
         * This is the reverse conversion, so the payload can be stored as a JSON string extra and
         * read back by payloadFromIntent.
         */
        private fun Any?.toJsonValue(): Any? =
            when (this) {
                is Map<*, *> -> JSONObject(entries.associate { (key, value) -> key.toString() to value.toJsonValue() })
                is List<*> -> JSONArray(map { it.toJsonValue() })
                else -> this
            }
    }
}
