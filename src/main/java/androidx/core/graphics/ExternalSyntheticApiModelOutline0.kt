/*
 * Holds stateless static one-line forwarders to Android platform APIs. Each either constructs a
 * platform object (progress style, job work item, shortcut builder, multi-resolution image reader)
 * or makes one call on the object it is given, returning the result unchanged. Most share the name
 * m and differ only by parameter list, and none depends on call order.
 */
package androidx.core.graphics

import android.app.Notification
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.TypedArray
import android.hardware.camera2.MultiResolutionImageReader
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.os.flagging.AconfigStorageReadException
import android.util.AttributeSet
import androidx.coordinatorlayout.widget.CoordinatorLayout

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(e: AconfigStorageReadException): Int {
        return e.errorCode
    }

    @JvmStatic
    fun m(): Notification.ProgressStyle {
        // Returns a fresh, unconfigured style on every call.
        return Notification.ProgressStyle()
    }

    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(context: Context, id: String): ShortcutInfo.Builder {
        // The id is passed through unchecked, so the returned builder carries exactly this id.
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun m(streams: Collection<MultiResolutionStreamInfo>, format: Int, maxImages: Int): MultiResolutionImageReader {
        return MultiResolutionImageReader(streams, format, maxImages)
    }

    @JvmStatic
    fun m(streams: Collection<MultiResolutionStreamInfo>, format: Int, maxImages: Int, usage: Long): MultiResolutionImageReader {
        // Same as the three-argument overload, except that the usage value is also forwarded.
        return MultiResolutionImageReader(streams, format, maxImages, usage)
    }

    @JvmStatic
    fun m_3() {}

    @JvmStatic
    fun m(
        layout: CoordinatorLayout,
        context: Context,
        styleable: IntArray,
        attrs: AttributeSet?,
        typedArray: TypedArray,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // All arguments pass through unchanged, including a null attrs.
        return layout.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes)
    }

    @JvmStatic
    fun `m$1`() {}
}
