package com.example.biz_player

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The fullscreen player's window on the attached activity: initializeWindow lays it out into the
 * display cutout with system bars that come back by a swipe, setPresentation hides ("hidden") or
 * shows ("visible") the system bars, and resetWindow restores the window as it was. Each call
 * answers whether it was applied.
 */
class FullscreenSystemBarsController {
    private var activity: Activity? = null
    // What initializeWindow changed, as it was before: cutout mode and system bars behavior.
    private var savedWindow: Pair<Int, Int>? = null

    fun attach(activity: Activity) {
        this.activity = activity
    }

    /** A destroyed activity is not reattached, so what was saved of its window is dropped. */
    fun detach(destroyed: Boolean) {
        activity = null
        if (destroyed) {
            savedWindow = null
        }
    }

    fun clear() {
        detach(true)
    }

    fun initializeWindow(): Boolean {
        val window = activity?.window ?: return false
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (savedWindow == null) {
            savedWindow = cutoutMode(window.attributes) to controller.systemBarsBehavior
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        return true
    }

    fun resetWindow(): Boolean {
        val window = activity?.window ?: return false
        val (cutoutMode, behavior) = savedWindow ?: return false
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = behavior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = cutoutMode }
        }
        savedWindow = null
        return true
    }

    fun setPresentation(presentation: String): Boolean {
        val window = activity?.window ?: return false
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        when (presentation) {
            "hidden" -> controller.hide(WindowInsetsCompat.Type.systemBars())
            "visible" -> controller.show(WindowInsetsCompat.Type.systemBars())
            else -> return false
        }
        return true
    }

    private fun cutoutMode(attributes: WindowManager.LayoutParams): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) attributes.layoutInDisplayCutoutMode else 0
}
