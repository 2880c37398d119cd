package com.example.biz_player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import io.flutter.plugin.common.EventChannel

/**
 * The "biz_player/orientation" stream: while Dart listens, the device-orientation sensor (or the
 * accelerometer where there is none) is judged into events of the motion angle
 * ({"type": "motion", "degrees": 0..359}) and of each proposed rotation that the allowed rotations
 * permit ({"type": "rotation", "rotation": 0..3}).
 */
class OrientationStreamHandler(context: Context) : EventChannel.StreamHandler {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val handler = Handler(Looper.getMainLooper())
    private var eventSink: EventChannel.EventSink? = null
    private var judge: OrientationJudge? = null
    private var sensorName: String? = null
    private var touching = false
    private var committedRotation: Int? = null
    // Null allows every rotation.
    private var allowedRotations: Set<Int>? = null
    private var motionDegrees: Int? = null
    private var proposedRotation: Int? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        stop()
        eventSink = events
        val deviceOrientation = sensorManager.getDefaultSensor(TYPE_DEVICE_ORIENTATION)
        val sensor = deviceOrientation ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val newJudge = if (deviceOrientation != null) {
            DeviceOrientationJudge(handler, ::onProposedRotation)
        } else {
            AccelOrientationJudge(appContext, ::currentRotation, ::onMotionDegrees, ::onProposedRotation)
        }
        newJudge.setCurrentRotation(committedRotation)
        if (touching) {
            newJudge.onTouchStart()
        }
        judge = newJudge
        sensorName = if (deviceOrientation != null) "deviceOrientation" else "accelerometer"
        sensorManager.registerListener(newJudge, sensor, SensorManager.SENSOR_DELAY_UI, handler)
    }

    override fun onCancel(arguments: Any?) {
        stop()
    }

    /** Unregisters the sensor and drops the listener. */
    fun stop() {
        judge?.let {
            sensorManager.unregisterListener(it)
            it.reset(true)
        }
        judge = null
        sensorName = null
        eventSink = null
    }

    /** The current state; an "allowedRotations" argument filters the proposed rotation. */
    fun currentSnapshot(arguments: Any?): Map<String, Any?> {
        val allowed = allowedRotationsOf((arguments as? Map<*, *>)?.get("allowedRotations") as? List<*>) ?: allowedRotations
        return mapOf(
            "sensor" to sensorName,
            "touching" to touching,
            "motionDegrees" to motionDegrees,
            "proposedRotation" to proposedRotation?.takeIf { allowed == null || it in allowed },
            "committedRotation" to committedRotation,
        )
    }

    /** A proposed rotation is held back while touching and for a while after. */
    fun setTouching(touching: Boolean) {
        if (this.touching == touching) return
        this.touching = touching
        if (touching) {
            judge?.onTouchStart()
        } else {
            judge?.onTouchEnd(SystemClock.elapsedRealtimeNanos())
        }
    }

    /** Anchors the judge at the rotation that the player committed to. */
    fun setCommittedRotation(rotation: Int?, allowedRotations: List<Any?>?) {
        committedRotation = rotation?.let(OrientationMath::normalizeRotation)
        this.allowedRotations = allowedRotationsOf(allowedRotations)
        judge?.setCurrentRotation(committedRotation)
    }

    private fun onMotionDegrees(degrees: Int) {
        motionDegrees = degrees
        eventSink?.success(mapOf("type" to "motion", "degrees" to degrees))
    }

    private fun onProposedRotation(rotation: Int) {
        proposedRotation = rotation
        if (allowedRotations?.contains(rotation) != false) {
            eventSink?.success(mapOf("type" to "rotation", "rotation" to rotation))
        }
    }

    @Suppress("DEPRECATION")
    private fun currentRotation(): Int =
        committedRotation ?: (appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

    private fun allowedRotationsOf(values: List<*>?): Set<Int>? =
        values?.mapNotNull { (it as? Number)?.toInt()?.let(OrientationMath::normalizeRotation) }?.toSet()

    private companion object {
        // Sensor.TYPE_DEVICE_ORIENTATION, which the SDK hides.
        private const val TYPE_DEVICE_ORIENTATION = 27
    }
}
