/*
 * Takes a photo of the meeting page as shown: from the web engine's own frame when the page runs
 * there (GeckoPhoto, reached by name like the engine itself), otherwise by copying the view's
 * pixels from the window. The callback gets null when no frame could be had.
 */
package com.alrerix.android.meeting

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import com.alrerix.android.diagnostics.TechLog
import java.util.function.Consumer

/** A still of the meeting page. */
object MeetingPhoto {

    private const val GECKO_PHOTO = "com.alrerix.android.meeting.GeckoPhoto"

    /** Takes the page's current frame from [view] and hands it to [done], or null. */
    fun take(activity: Activity, view: View, done: (Bitmap?) -> Unit) {
        if (fromEngine(view, done)) return
        val width = view.width
        val height = view.height
        if (width <= 0 || height <= 0) {
            done(null)
            return
        }
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(
                activity.window,
                Rect(at[0], at[1], at[0] + width, at[1] + height),
                shot,
                { result -> done(if (result == PixelCopy.SUCCESS) shot else null) },
                Handler(Looper.getMainLooper()),
            )
        } catch (e: IllegalArgumentException) {
            TechLog.w("meeting", "page photo not copied", e)
            done(null)
        }
    }

    /** True when the web engine's own photo took the request. */
    private fun fromEngine(view: View, done: (Bitmap?) -> Unit): Boolean {
        if (!view.javaClass.name.startsWith("org.mozilla.geckoview.")) return false
        return try {
            Class.forName(GECKO_PHOTO)
                .getMethod("capture", View::class.java, Consumer::class.java)
                .invoke(null, view, Consumer<Bitmap?> { done(it) })
            true
        } catch (e: ReflectiveOperationException) {
            TechLog.w("meeting", "engine photo not taken", e)
            false
        }
    }
}
