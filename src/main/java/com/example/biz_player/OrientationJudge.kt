package com.example.biz_player

import android.hardware.SensorEventListener

/**
 * Judges sensor samples into proposed screen rotations (0 to 3).
 */
interface OrientationJudge : SensorEventListener {
    /** Forgets the samples seen so far; with clearCurrentRotation the last proposal too. */
    fun reset(clearCurrentRotation: Boolean)

    /** Anchors the judge at the rotation the screen has; null or an invalid rotation is ignored. */
    fun setCurrentRotation(rotation: Int?)

    fun onTouchStart()

    fun onTouchEnd(whenElapsedNanos: Long)
}
