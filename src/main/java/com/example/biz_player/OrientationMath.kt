package com.example.biz_player

/**
 * Rotation rules of Android's window orientation listener. Angles are in degrees, 0 to 359.
 */
object OrientationMath {
    /**
     * Hysteresis between adjacent rotations: a neighbour of the current rotation is accepted only
     * this many degrees less of its range, halved, on the side toward the current one.
     */
    private const val ADJACENT_ORIENTATION_ANGLE_GAP = 45

    /** A rotation 0 to 3, else null. */
    fun normalizeRotation(value: Int): Int? = value.takeIf { it in 0..3 }

    /** 315 to 44 gives 0, 45 to 134 gives 1, and so on. */
    fun nearestRotationForOrientationAngle(orientationAngle: Int): Int = ((orientationAngle + 45) / 90) % 4

    fun isOrientationAngleAcceptable(rotation: Int, orientationAngle: Int, currentRotation: Int): Boolean {
        if (rotation == currentRotation) {
            return true
        }
        // Offset of the angle from the middle of the rotation's range, -180 to 179.
        val offset = ((orientationAngle - rotation * 90) % 360 + 540) % 360 - 180
        val lowerBound = if (rotation == (currentRotation + 1) % 4) -45 + ADJACENT_ORIENTATION_ANGLE_GAP / 2 else -45
        val upperBound = if (rotation == (currentRotation + 3) % 4) 45 - ADJACENT_ORIENTATION_ANGLE_GAP / 2 else 45
        return offset in lowerBound..upperBound
    }
}
