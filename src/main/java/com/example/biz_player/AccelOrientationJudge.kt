/*
 * Turns raw accelerometer samples into proposed screen rotations. Each sample is low-pass
 * filtered. updatePrediction then derives a pitch angle and an in-plane orientation angle, logs
 * pitch in a ring buffer used to detect lying flat and swinging, and picks a candidate rotation.
 * The candidate becomes proposedRotation only after it settles and every hold-off has passed, and
 * onProposedRotation fires only when the proposal changes to a non-negative value.
 */
package com.example.biz_player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * currentRotation feeds the orientation-angle check; onMotionDegrees gets every computed angle
 * (0..359), even when no rotation is predicted.
 */
class AccelOrientationJudge(
    appContext: Context,
    private val currentRotation: () -> Int,
    private val onMotionDegrees: (Int) -> Unit,
    private val onProposedRotation: (Int) -> Unit,
) : OrientationJudge {
    /**
     * Inclusive [min, max] pitch ranges in degrees, indexed by rotation, read once at
     * construction.
     */
    private val tiltToleranceConfig = defaultTiltToleranceConfig(appContext)
    /**
     * Ring buffer of rounded pitch angles; the timestamp slot at tiltHistoryIndex always holds
     * Long.MIN_VALUE as a terminator, so at most 199 real entries exist.
     */
    private val tiltHistory = FloatArray(tiltHistorySize)
    private val tiltHistoryTimestamps = LongArray(tiltHistorySize)

    private var lastFilteredX = 0f
    private var lastFilteredY = 0f
    private var lastFilteredZ = 0f
    /**
     * Long.MIN_VALUE forces the restart branch on the next event, since any timestamp exceeds
     * MIN_VALUE plus one second.
     */
    private var lastFilteredTimestampNanos = Long.MIN_VALUE
    private var proposedRotation = -1
    private var predictedRotation = -1
    private var predictedRotationTimestampNanos = Long.MIN_VALUE
    /**
     * At Long.MIN_VALUE these hold-offs never block, because MIN_VALUE plus a window stays far
     * below any real timestamp.
     */
    private var flatTimestampNanos = Long.MIN_VALUE
    private var swingTimestampNanos = Long.MIN_VALUE
    private var accelerationTimestampNanos = Long.MIN_VALUE
    private var overhead = false
    private var tiltHistoryIndex = 0
    private var touching = false
    private var touchEndedTimestampNanos = Long.MIN_VALUE

    init {
        clearTiltHistory()
    }

    override fun onSensorChanged(event: SensorEvent) {
        var x = event.values[0]
        var y = event.values[1]
        var z = event.values[2]
        val now = event.timestamp
        var skipSample = false

        // Low-pass filter the samples; a time reversal, a gap of more than a second
        // or an all-zero sample restarts the filter.
        val deltaNanos = now - lastFilteredTimestampNanos
        if (
            now < lastFilteredTimestampNanos ||
            now > lastFilteredTimestampNanos + 1_000_000_000L ||
            (x == 0f && y == 0f && z == 0f)
        ) {
            reset(clearCurrentRotation = true)
            skipSample = true
        } else {
            // alpha is dt/(200 + dt) with dt in milliseconds; a 20 ms gap gives 20/220 ≈ 0.09,
            // moving the output about 9% toward the new sample.
            val alpha = deltaNanos * 0.000001f / (200f + deltaNanos * 0.000001f)
            x = lastFilteredX + alpha * (x - lastFilteredX)
            y = lastFilteredY + alpha * (y - lastFilteredY)
            z = lastFilteredZ + alpha * (z - lastFilteredZ)
        }

        // Stored even on a restart, so the raw sample seeds the filter for the next event.
        lastFilteredTimestampNanos = now
        lastFilteredX = x
        lastFilteredY = y
        lastFilteredZ = z

        if (!skipSample) {
            updatePrediction(now, x, y, z)
        }

        val oldProposedRotation = proposedRotation
        // With no prediction the proposal drops to -1 at once, but that drop is never reported; a
        // new prediction replaces it only after the hold-offs.
        if (predictedRotation < 0 || isPredictedRotationAcceptable(now)) {
            proposedRotation = predictedRotation
        }
        if (proposedRotation != oldProposedRotation && proposedRotation >= 0) {
            onProposedRotation(proposedRotation)
        }
    }

    /**
     * With clearCurrentRotation false, proposedRotation survives, so an unchanged later proposal
     * is not reported again; touch state is kept either way.
     */
    override fun reset(clearCurrentRotation: Boolean) {
        lastFilteredTimestampNanos = Long.MIN_VALUE
        if (clearCurrentRotation) {
            proposedRotation = -1
        }
        flatTimestampNanos = Long.MIN_VALUE
        swingTimestampNanos = Long.MIN_VALUE
        accelerationTimestampNanos = Long.MIN_VALUE
        overhead = false
        clearPredictedRotation()
        clearTiltHistory()
    }

    /**
     * Adopts the rotation as the current proposal and drops the prediction, so a new candidate
     * must settle for 40 ms before replacing it.
     */
    override fun setCurrentRotation(rotation: Int?) {
        rotation?.let(OrientationMath::normalizeRotation)?.let { newRotation ->
            proposedRotation = newRotation
            clearPredictedRotation()
        }
    }

    override fun onTouchStart() {
        touching = true
    }

    override fun onTouchEnd(whenElapsedNanos: Long) {
        touching = false
        touchEndedTimestampNanos = whenElapsedNanos
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Ignored.
    }

    private fun updatePrediction(now: Long, x: Float, y: Float, z: Float) {
        val magnitude = sqrt(x * x + y * y + z * z)
        // Samples under magnitude 1 drop the prediction without updating hold-offs or tilt
        // history.
        if (magnitude < 1f) {
            clearPredictedRotation()
            return
        }

        if (isAccelerating(magnitude)) {
            accelerationTimestampNanos = now
        }

        // Pitch is +90 when z carries all of gravity, 0 when gravity lies in the screen plane, -90
        // when z is fully negative.
        val pitchAngle = asin(z / magnitude) * radiansToDegrees
        val roundedPitchAngle = pitchAngle.roundToInt()
        addTiltHistoryEntry(now, roundedPitchAngle.toFloat())

        if (isFlat(now)) {
            flatTimestampNanos = now
        }
        if (isSwinging(now, roundedPitchAngle.toFloat())) {
            swingTimestampNanos = now
        }
        // Enter the overhead state at -40 degrees and leave it again at -15 degrees.
        if (roundedPitchAngle <= -40) {
            overhead = true
        } else if (roundedPitchAngle >= -15) {
            overhead = false
        }
        if (overhead || abs(roundedPitchAngle) > 80) {
            clearPredictedRotation()
            return
        }

        // x=0, y=9.8 gives 0; x=9.8, y=0 gives 90; x=-9.8, y=0 gives -90, wrapped to 270.
        var orientationAngle = (-atan2(-x.toDouble(), y.toDouble()) * radiansToDegrees).roundToInt()
        if (orientationAngle < 0) {
            orientationAngle += 360
        }
        onMotionDegrees(orientationAngle)

        val candidateRotation = OrientationMath.nearestRotationForOrientationAngle(orientationAngle)
        if (
            isTiltAngleAcceptable(candidateRotation, roundedPitchAngle) &&
            OrientationMath.isOrientationAngleAcceptable(
                candidateRotation,
                orientationAngle,
                currentRotation(),
            )
        ) {
            updatePredictedRotation(now, candidateRotation)
        } else {
            clearPredictedRotation()
        }
    }

    private fun isTiltAngleAcceptable(rotation: Int, tiltAngle: Int): Boolean {
        val range = tiltToleranceConfig[rotation]
        return tiltAngle >= range[0] && tiltAngle <= range[1]
    }

    private fun isPredictedRotationAcceptable(now: Long): Boolean {
        // The prediction must have settled, and the device must not have recently been
        // flat, swinging, accelerating or touched.
        if (now < predictedRotationTimestampNanos + 40_000_000L) return false
        if (now < flatTimestampNanos + 500_000_000L) return false
        if (now < swingTimestampNanos + 300_000_000L) return false
        if (now < accelerationTimestampNanos + 500_000_000L) return false
        if (touching) return false
        return now >= touchEndedTimestampNanos + 500_000_000L
    }

    private fun clearPredictedRotation() {
        predictedRotation = -1
        predictedRotationTimestampNanos = Long.MIN_VALUE
    }

    private fun updatePredictedRotation(now: Long, rotation: Int) {
        // A repeated candidate keeps its first timestamp, so only a change restarts the 40 ms
        // settle time.
        if (predictedRotation != rotation) {
            predictedRotation = rotation
            predictedRotationTimestampNanos = now
        }
    }

    /**
     * A backward walk from write index 1 hits slot 0 at once, so stale values in other slots are
     * never read.
     */
    private fun clearTiltHistory() {
        tiltHistoryTimestamps[0] = Long.MIN_VALUE
        tiltHistoryIndex = 1
    }

    private fun addTiltHistoryEntry(now: Long, tilt: Float) {
        tiltHistory[tiltHistoryIndex] = tilt
        tiltHistoryTimestamps[tiltHistoryIndex] = now
        tiltHistoryIndex = (tiltHistoryIndex + 1) % tiltHistorySize
        tiltHistoryTimestamps[tiltHistoryIndex] = Long.MIN_VALUE
    }

    /**
     * True only if every entry from newest back to the first one at least a second old has pitch
     * of at least 80; reaching the terminator first gives false.
     */
    private fun isFlat(now: Long): Boolean {
        var i = tiltHistoryIndex
        while (true) {
            i = nextTiltHistoryIndex(i)
            if (i < 0) {
                return false
            }
            if (tiltHistory[i] < 80f) {
                return false
            }
            if (tiltHistoryTimestamps[i] + 1_000_000_000L <= now) {
                return true
            }
        }
    }

    /**
     * True if an entry from the last 300 ms is at least 20 degrees below tilt; e.g. tilt 50 with
     * an entry of 30 from 100 ms ago.
     */
    private fun isSwinging(now: Long, tilt: Float): Boolean {
        var i = tiltHistoryIndex
        while (true) {
            i = nextTiltHistoryIndex(i)
            if (i < 0) {
                return false
            }
            if (tiltHistoryTimestamps[i] + 300_000_000L < now) {
                return false
            }
            if (tiltHistory[i] + 20f <= tilt) {
                return true
            }
        }
    }

    /**
     * Returns the slot one older, wrapping 0 to 199, or -1 at the terminator.
     */
    private fun nextTiltHistoryIndex(index: Int): Int {
        var i = index
        if (i == 0) {
            i = tiltHistorySize
        }
        i -= 1
        if (tiltHistoryTimestamps[i] != Long.MIN_VALUE) {
            return i
        }
        return -1
    }

    // Accelerating when the magnitude is more than 4 m/s^2 away from standard gravity.
    private fun isAccelerating(magnitude: Float): Boolean {
        return magnitude < 5.80665f ||
            magnitude > 13.80665f
    }

    private companion object {
        private const val radiansToDegrees = 180.0 / PI
        private const val tiltHistorySize = 200

        /**
         * Reads the platform array as four min/max pairs, one per rotation; a missing resource,
         * failed read or length other than 8 yields the defaults, and any pair breaking -90 <= min
         * <= max <= 90 falls back to its own default.
         */
        private fun defaultTiltToleranceConfig(context: Context): Array<IntArray> {
            val defaults = arrayOf(
                intArrayOf(-25, 70),
                intArrayOf(-25, 65),
                intArrayOf(-25, 60),
                intArrayOf(-25, 65),
            )
            val identifier = context.resources.getIdentifier(
                "config_autoRotationTiltTolerance",
                "array",
                "android",
            )
            if (identifier == 0) {
                return defaults
            }
            val values = runCatching {
                context.resources.getIntArray(identifier)
            }.getOrNull() ?: return defaults
            if (values.size != 8) {
                return defaults
            }
            return Array(4) { index ->
                val min = values[index * 2]
                val max = values[index * 2 + 1]
                if (min in -90..max && max <= 90) intArrayOf(min, max) else defaults[index]
            }
        }
    }
}
