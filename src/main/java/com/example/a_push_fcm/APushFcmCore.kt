/*
 * Keeps a queue of push notification events (delivered, displayed, clicked) in SharedPreferences
 * and uploads it in batches to a configured server. syncConf stores the server settings, and
 * recordEvent stores one event per push id and type. Both then call flushEvents, which runs
 * uploadBatch again and again on one background thread until it returns false. An event is deleted
 * only after the server answers with a 2xx status and a JSON code of 0, so events from failed
 * uploads stay queued for the next flush.
 */
package com.example.a_push_fcm

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal object APushFcmCore {
  private const val TAG = "APushFcm"

  private const val PREFERENCES_NAME = "a_push"
  private const val CONF_URL = "a_push_conf_url"
  private const val CONF_API_KEY = "a_push_conf_api_key"
  private const val CONF_DEVICE_ID = "a_push_conf_device_id"
  private const val EVENT_KEY_PREFIX = "a_push_event."

  private const val MAX_STORED_EVENTS = 200
  private const val MAX_BATCH_SIZE = 50
  /**
   * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
   */
  private const val MAX_EVENT_AGE_MS = 30L * 24L * 60L * 60L * 1000L

  /**
   * Uploads run one at a time on this thread. isUploading stops a second loop from being queued
   * while one is running.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val isUploading = AtomicBoolean(false)

  enum class EventType(val value: String) {
    DELIVERED("delivered"),
    DISPLAYED("displayed"),
    CLICKED("clicked"),
  }

  fun syncConf(
    context: Context,
    url: String,
    apiKey: String,
    deviceId: String,
  ) {
    // commit writes synchronously, so the executor thread sees the new settings when flushEvents
    // reads them.
    preferences(context).edit()
      .putString(CONF_URL, url)
      .putString(CONF_API_KEY, apiKey)
      .putString(CONF_DEVICE_ID, deviceId)
      .commit()
    flushEvents(context.applicationContext)
  }

  fun recordEvent(
    context: Context,
    pushId: String,
    type: EventType,
  ) {
    // An empty push id records nothing and does not trigger a flush.
    if (pushId.isEmpty()) {
      return
    }

    val preferences = preferences(context)
    val occurredAtMs = System.currentTimeMillis()
    // The key depends only on type and push id, so a repeated event keeps its first timestamp and
    // is not stored twice.
    val storageKey = eventStorageKey(pushId, type)

    // The lock makes the contains-then-put check and the pruning one step against other
    // recordEvent calls.
    synchronized(this) {
      if (!preferences.contains(storageKey)) {
        val event = JSONObject()
          .put("push_id", pushId)
          .put("occurred_at_ms", occurredAtMs)
          .put("event_type", type.value)
        preferences.edit().putString(storageKey, event.toString()).commit()
      }
      cleanupEvents(preferences, occurredAtMs)
    }

    flushEvents(context.applicationContext)
  }

  private fun flushEvents(context: Context) {
    // When a loop is already running, this call returns at once. That loop reloads the queue for
    // each batch.
    if (!isUploading.compareAndSet(false, true)) {
      return
    }

    executor.execute {
      try {
        // The loop stops on a missing setting, an empty queue or a failed upload.
        while (uploadBatch(context)) {
          // Keep uploading while the persisted queue still has events.
        }
      } catch (error: Exception) {
        Log.e(TAG, "Unexpected event upload failure", error)
      } finally {
        isUploading.set(false)
      }
    }
  }

  private fun uploadBatch(context: Context): Boolean {
    val preferences = preferences(context)
    cleanupEvents(preferences, System.currentTimeMillis())

    // A missing or empty setting ends the loop and leaves every event queued.
    val url = preferences.getString(CONF_URL, null)
      ?.takeIf { it.isNotEmpty() }
      ?: return false
    val apiKey = preferences.getString(CONF_API_KEY, null)
      ?.takeIf { it.isNotEmpty() }
      ?: return false
    val deviceId = preferences.getString(CONF_DEVICE_ID, null)
      ?.takeIf { it.isNotEmpty() }
      ?: return false

    // The oldest events go first, at most 50 per request.
    val storedEvents = storedEvents(preferences)
      .sortedBy { it.occurredAtMs }
      .take(MAX_BATCH_SIZE)
    if (storedEvents.isEmpty()) {
      return false
    }

    val requestBody = JSONObject()
      .put(
        "events",
        JSONArray().apply {
          storedEvents.forEach { event ->
            put(
              JSONObject()
                .put("push_id", event.pushId)
                .put("device_id", deviceId)
                .put("occurred_at_ms", event.occurredAtMs)
                .put("event_type", event.eventType),
            )
          }
        },
      )
      .toString()
    val endpoint = "${url.trimEnd('/')}/api/v1/push/events"
    // The proxy list is used only in the log line below.
    val proxies = try {
      ProxySelector.getDefault()?.select(URI(endpoint))
    } catch (error: Exception) {
      Log.w(TAG, "Unable to resolve proxies for $endpoint", error)
      null
    }
    Log.d(TAG, "upload events: url=$endpoint count=${storedEvents.size} proxies=$proxies")

    var connection: HttpURLConnection? = null
    return try {
      connection = URL(endpoint).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 10000
      connection.readTimeout = 10000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("x-push-api-key", apiKey)

      connection.outputStream.use { stream ->
        stream.write(requestBody.toByteArray(Charsets.UTF_8))
      }

      val statusCode = connection.responseCode
      val responseBody = (if (statusCode in 200..299) {
        connection.inputStream
      } else {
        connection.errorStream
      })?.bufferedReader()?.use { it.readText() }.orEmpty()

      Log.d(TAG, "upload events response: status=$statusCode body=$responseBody")

      if (statusCode !in 200..299) {
        return false
      }

      // A body that is not JSON throws here. The catch below turns that into false, so the events
      // stay queued.
      val responseJson = JSONObject(responseBody)
      if (responseJson.optInt("code", -1) != 0) {
        return false
      }

      // Only the keys that were sent are removed, so events recorded during the request survive.
      preferences.edit().apply {
        storedEvents.forEach { event -> remove(event.storageKey) }
      }.commit()

      true
    } catch (error: Exception) {
      Log.e(TAG, "upload events failed: url=$endpoint", error)
      false
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Deletes events older than 30 days. If more than 200 remain, it deletes the oldest extras; for
   * example, 205 valid events lose their 5 oldest. It commits only when something changed.
   */
  private fun cleanupEvents(preferences: SharedPreferences, nowMs: Long) {
    val events = storedEvents(preferences)
    val editor = preferences.edit()
    var hasChanges = false

    events.filter { nowMs - it.occurredAtMs > MAX_EVENT_AGE_MS }.forEach { event ->
      editor.remove(event.storageKey)
      hasChanges = true
    }

    val validEvents = events
      .filter { nowMs - it.occurredAtMs <= MAX_EVENT_AGE_MS }
      .sortedBy { it.occurredAtMs }

    if (validEvents.size > MAX_STORED_EVENTS) {
      validEvents
        .take(validEvents.size - MAX_STORED_EVENTS)
        .forEach { event ->
          editor.remove(event.storageKey)
          hasChanges = true
        }
    }

    if (hasChanges) {
      editor.commit()
    }
  }

  /**
   * Reads every entry with the event prefix. Entries that are not strings or whose JSON lacks a
   * field are skipped.
   */
  private fun storedEvents(preferences: SharedPreferences): List<StoredEvent> {
    return preferences.all.mapNotNull { (key, value) ->
      if (!key.startsWith(EVENT_KEY_PREFIX) || value !is String) {
        return@mapNotNull null
      }

      return@mapNotNull try {
        val json = JSONObject(value)
        StoredEvent(
          storageKey = key,
          pushId = json.getString("push_id"),
          occurredAtMs = json.getLong("occurred_at_ms"),
          eventType = json.getString("event_type"),
        )
      } catch (_: Exception) {
        null
      }
    }
  }

  /**
   * The key is the prefix followed by 64 lowercase hex characters of the SHA-256 of "type:pushId".
   */
  private fun eventStorageKey(pushId: String, type: EventType): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("${type.value}:$pushId".toByteArray(Charsets.UTF_8))
    val hex = digest.joinToString(separator = "") { byte ->
      "%02x".format(byte.toInt() and 0xff)
    }
    return EVENT_KEY_PREFIX + hex
  }

  private fun preferences(context: Context): SharedPreferences {
    return context.applicationContext.getSharedPreferences(
      PREFERENCES_NAME,
      Context.MODE_PRIVATE,
    )
  }

  /**
   * Holds one parsed queue entry together with the key it is stored under, so it can be removed
   * later.
   */
  private data class StoredEvent(
    val storageKey: String,
    val pushId: String,
    val occurredAtMs: Long,
    val eventType: String,
  )
}
