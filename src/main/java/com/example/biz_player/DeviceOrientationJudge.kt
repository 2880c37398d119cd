/*
 * Turns rotation values reported directly by a sensor into proposed rotations, holding a change
 * back while the screen is touched and for 500 ms afterwards. desiredRotation tracks the latest
 * sensor value and proposedRotation the last accepted one; evaluateRotationChange reconciles them.
 * When a change is blocked, a handler callback retries once the post-touch window ends.
 */
package com.example.biz_player

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Handler
import android.os.SystemClock
import kotlin.math.ceil
import kotlin.math.roundToInt

class DeviceOrientationJudge(
    private val handler: Handler,
    private val onProposedRotation: (Int) -> Unit,
) : OrientationJudge {
    /**
     * Runs on the handler; it reports only a real change, since evaluateRotationChange returns -1
     * otherwise.
     */
    private val rotationEvaluator = Runnable {
        evaluationScheduled = false
        evaluateRotationChange().takeIf { it >= 0 }?.let(onProposedRotation)
    }

    private var evaluationScheduled = false
    private var touching = false
    private var touchEndedTimestampNanos = Long.MIN_VALUE
    private var proposedRotation = -1
    private var desiredRotation = -1

    override fun onSensorChanged(event: SensorEvent) {
        // The first sensor value is rounded to a rotation; values that do not normalize are
        // ignored and leave desiredRotation unchanged.
        proposeRotation(event.values[0].roundToInt())
            .takeIf { it >= 0 }
            ?.let(onProposedRotation)
    }

    private fun proposeRotation(value: Int): Int {
        val newRotation = OrientationMath.normalizeRotation(value)
        if (newRotation != null) {
            desiredRotation = newRotation
            return evaluateRotationChange()
        }
        return -1
    }

    /**
     * With clearCurrentRotation false, both rotations survive, but touch state and any pending
     * retry are dropped.
     */
    override fun reset(clearCurrentRotation: Boolean) {
        if (clearCurrentRotation) {
            proposedRotation = -1
            desiredRotation = -1
        }
        touching = false
        touchEndedTimestampNanos = Long.MIN_VALUE
        unscheduleRotationEvaluation()
    }

    override fun setCurrentRotation(rotation: Int?) {
        rotation?.let(OrientationMath::normalizeRotation)?.let { newRotation ->
            desiredRotation = newRotation
            proposedRotation = newRotation
            unscheduleRotationEvaluation()
        }
    }

    override fun onTouchStart() {
        touching = true
    }

    override fun onTouchEnd(whenElapsedNanos: Long) {
        touching = false
        touchEndedTimestampNanos = whenElapsedNanos
        // No retry is scheduled while touching, so it happens here once the touch ends.
        if (desiredRotation != proposedRotation) {
            scheduleRotationEvaluationIfNecessary(SystemClock.elapsedRealtimeNanos())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Ignored.
    }

    /**
     * Cancels any pending retry first, so each evaluation leaves at most one callback posted.
     */
    private fun evaluateRotationChange(): Int {
        unscheduleRotationEvaluation()
        if (desiredRotation == proposedRotation) {
            return -1
        }
        val now = SystemClock.elapsedRealtimeNanos()
        if (isDesiredRotationAcceptable(now)) {
            proposedRotation = desiredRotation
            return proposedRotation
        }
        scheduleRotationEvaluationIfNecessary(now)
        return -1
    }

    // A rotation change is held back while touched and for 500 ms after the touch ends.
    private fun isDesiredRotationAcceptable(now: Long): Boolean {
        if (touching) return false
        return now >= touchEndedTimestampNanos + 500_000_000L
    }

    private fun scheduleRotationEvaluationIfNecessary(now: Long) {
        if (evaluationScheduled || desiredRotation == proposedRotation || touching) {
            return
        }
        val earliestEvaluationTimeNanos = touchEndedTimestampNanos + 500_000_000L
        if (now >= earliestEvaluationTimeNanos) {
            return
        }
        // Delay is rounded up to whole milliseconds; a touch that ended 120 ms ago gives 380 ms.
        val delayMillis = ceil((earliestEvaluationTimeNanos - now) * 0.000001f).toLong()
        handler.postDelayed(rotationEvaluator, delayMillis)
        evaluationScheduled = true
    }

    private fun unscheduleRotationEvaluation() {
        if (!evaluationScheduled) return
        handler.removeCallbacks(rotationEvaluator)
        evaluationScheduled = false
    }
}
