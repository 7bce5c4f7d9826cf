/*
 * Hosts one Compose view in an overlay window added through WindowManager, keeping the layout
 * params that the constructor builds and that show, hide and the fast setter then change in place.
 * The constructor sets window flags from touchable and wires the lifecycle owners before the
 * content is set. show applies the caller's placement and focus, then either adds the view or
 * updates the layout only when its geometry or flags changed. A slot shared by all instances
 * tracks the one attached figure window, so attaching a second figure hides the first.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.FrameRateCategory
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.preferredFrameRate
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.ui.AlrerixTheme

/**
 * One Compose overlay attached through `WindowManager`.
 *
 * Not focusable by default; [show] can ask for focus.
 *
 * Failures of the window manager calls go to [onError], and [onReplaced]
 * is called when a second figure window took this window's place.
 */
class OverlayWindow(
    private val context: Context,
    private val manager: WindowManager,
    owner: OverlayOwner,
    width: Int = WindowManager.LayoutParams.WRAP_CONTENT,
    height: Int = WindowManager.LayoutParams.WRAP_CONTENT,
    touchable: Boolean = true,
    private val figure: Boolean = false,
    private val onReplaced: () -> Unit = {},
    private val onError: (Exception) -> Unit,
    content: @Composable () -> Unit
) {
    // Shared by every OverlayWindow, so the one-figure rule holds across instances; show fills the
    // slot and hide empties it.
    companion object {
        /** The attached figure window, if any. */
        private var shownFigure: OverlayWindow? = null
    }

    // True only between an addView that returned and the next hide; the private setter leaves show
    // and hide as the only writers.
    var attached: Boolean = false
        private set

    /**
     * While true the window votes for the display's top refresh rate.
     * Applied at once when attached, otherwise on the next attach.
     */
    var fast: Boolean = false
        set(value) {
            // The guard skips a redundant layout update when the value does not change.
            if (field == value) return
            field = value
            // The first change reads topRate lazily; on a display offering 60 and 120 Hz at its
            // current size, true votes 120f and false votes 0f, meaning no preference.
            params.preferredRefreshRate = refreshVote(value, topRate)
            // When not attached only params change, and the next addView in show carries the vote.
            if (attached) {
                try {
                    manager.updateViewLayout(view, params)
                } catch (e: Exception) {
                    onError(e)
                }
            }
        }

    /** Layout of the overlay window; [show] adjusts it in place. */
    val params: WindowManager.LayoutParams = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        // notTouchModal keeps outside taps with the app behind.
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or (
                if (touchable) {
                    0
                } else {
                    // Without touch, input passes through to whatever lies below the overlay.
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                }
                ),
        PixelFormat.TRANSLUCENT
    ).also {
        // With TOP or START gravity, params.x and params.y are offsets from the top-left corner;
        // place may change this.
        it.gravity = Gravity.TOP or Gravity.START
        // The keyboard neither resizes nor pans the overlay.
        it.softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Let the window extend into a cutout on the short edges.
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    // Computed once, on the first change of [fast].
    private val topRate: Float by lazy { topRefreshRate(manager) }
    // The same view instance is added, updated and removed for the whole life of this object.
    val view: ComposeView = ComposeView(context)

    init {
        // Views added through WindowManager have no lifecycle owners;
        // Compose needs them wired explicitly.
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        // propagateMinConstraints passes the window's minimum size to the content, so with a fixed
        // width and height the content fills the window; with WRAP_CONTENT the minimum is 0.
        view.setContent {
            AlrerixTheme {
                // Request a high frame rate for the whole overlay content.
                Box(
                    Modifier.preferredFrameRate(FrameRateCategory.High),
                    propagateMinConstraints = true
                ) {
                    content()
                }
            }
        }
    }

    /**
     * Attach or update. [place] and the focus flag are applied before
     * the view is added or updated, so the first frame is already right.
     * Every failure goes to [onError].
     */
    fun show(focusable: Boolean = false,
             place: WindowManager.LayoutParams.() -> Unit = {}) {
        // Geometry snapshot taken before place runs, so the attached branch can tell whether an
        // update is needed; the lists compare element by element.
        val was = listOf(
            params.x,
            params.y,
            params.gravity,
            params.width,
            params.height
        )
        val wasFlags = params.flags
        place(params)
        // Every call restates focus: a later call without focusable=true sets FLAG_NOT_FOCUSABLE
        // again and takes focus away.
        params.flags = if (focusable) {
            params.flags and
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        } else {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        try {
            if (!attached) {
                // Only one figure window is attached at a time: a figure
                // being attached replaces another attached one.
                val rival = if (figure) {
                    // takeIf leaves out this window itself and a slot entry that is no longer
                    // attached.
                    shownFigure?.takeIf { it !== this && it.attached }
                } else {
                    null
                }
                if (rival != null) {
                    TechLog.w(
                        "companion",
                        "A second bubble figure replaced the first"
                    )
                    // The rival is removed before addView, and its hide also empties the slot;
                    // onReplaced then lets its owner react.
                    rival.hide()
                    rival.onReplaced()
                }
                manager.addView(view, params)
                // Set only after addView returns, so a throwing addView leaves the window detached
                // and the slot unchanged.
                attached = true
                if (figure) shownFigure = this
            } else {
                val geometryChanged = was != listOf(
                    params.x,
                    params.y,
                    params.gravity,
                    params.width,
                    params.height
                )
                val flagsChanged = wasFlags != params.flags

                // Only x, y, gravity, width, height and flags are compared, so showing again with
                // the same placement makes no window manager call.
                if (geometryChanged || flagsChanged) {
                    manager.updateViewLayout(view, params)
                }
            }
        } catch (e: Exception) {
            onError(e)
        }
    }

    /** No-op when not attached; a failed remove goes to [onError]. Also
     *  clears the figure slot when this window holds it. */
    fun hide() {
        if (!attached) return
        // Cleared before the removal call, so a removal that throws still leaves the window
        // counted as detached and the slot free.
        attached = false
        if (shownFigure === this) shownFigure = null
        try {
            manager.removeViewImmediate(view)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /** Window bounds on screen -- null until attached and measured. */
    fun bounds(): Rect? {
        // A width of 0 means the view has not been laid out yet.
        if (!attached || view.width == 0) return null
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        // For example, a view at (40, 120) that is 200 by 80 gives Rect(40, 120, 240, 200).
        return Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
    }

    /**
     * Exposes the whole overlay view to accessibility services as one
     * element with the given label and click actions.
     */
    fun setAccessibility(
        label: String,
        onClick: () -> Unit,
        onLongClick: () -> Unit
    ) {
        view.contentDescription = label
        view.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        view.setOnClickListener { onClick() }
        view.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            onLongClick()
            true
        }
    }
}
