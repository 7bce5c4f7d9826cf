/*
 * Holds the state behind a floating companion bubble drawn as system overlay windows: seven
 * OverlayWindow instances share one WindowManager and one OverlayOwner, and Compose state fields
 * such as menu, fan, panel and dragging drive what they draw. Work that must touch views runs on
 * the main thread, either through the coroutine scope or through the main-looper Handler. The
 * static onScreen flag lets other code read whether a bubble is up, while only this class can
 * change it.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.capture.CaptureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class CompanionBubble(
    private val context: Context,
    private val runtime: CompanionRuntime,
    private val captures: CaptureStore,
) {
    companion object {
        // Whether a bubble is currently showing, readable from anywhere in the app.
        @Volatile
        var onScreen = false
            private set
    }

    /**
     * The cast assumes the system service lookup returns a WindowManager; every overlay window
     * below adds its views through this one instance.
     */
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val owner = OverlayOwner(context)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Dispatchers.Main runs them all on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Fields backed by mutableStateOf trigger a recomposition of any composable that read them
     * whenever they are assigned.
     */
    private var menu by mutableStateOf(false)
    private var fan by mutableStateOf<FanPage?>(null)
    private var panel by mutableStateOf(false)
    private var sourceTool by mutableStateOf(Tool.Dictate)      // the tool whose review is standing

    private var collapsed by mutableStateOf(false)         // dormant bubble folds to a small tab
    private var problemsHidden by mutableStateOf(false)    // user stopped the problem nag

    private var dragging by mutableStateOf(false)
    private var overDrop by mutableStateOf(false)
    private var side by mutableStateOf(Side.Right)
    private var restTop = 0
    private var restWidth = 0
    private var dragArea: ScreenArea? = null
    private var wasDictating = false              // voice started while screening?
    private var hiddenIn: String? = null          // last foreign app we folded for
    private var lastInside = 0L                   // when the pointer last touched the bubble
    private var closedAt = 0L                     // last screening-off close
    private var glide: Job? = null                // the slide, so a re-grip cancels it
    private var prepared: FieldFocusAccessibilityService.Target? = null   // down-gesture read

    /**
     * The presets are loaded once, when the bubble is built, and stay in state until they are
     * reassigned.
     */
    private var prompts by mutableStateOf(PromptPreset.load(context))   // magnetic targets
    /**
     * mutableIntStateOf stores a primitive Int, so updates avoid boxing.
     */
    private var fanMax by mutableIntStateOf(0)
    private var fanAbove by mutableStateOf(false)          // the fan unfurls above the bubble (no room below)
    private var pillShown by mutableStateOf(false)          // the tiny "driving?" chip by the sealed bubble
    private var pillHoldUntil = 0L                       // a driving fold holds the chip until this lands

    /**
     * The map stays empty until a page has been measured, so a lookup for an unmeasured page
     * returns null.
     */
    private val fanNeed: MutableMap<FanPage, Int> = mutableMapOf()       // measured rows per page
    private var fanTallest = 0
    private var fanCard = Rect()                         // the card's on-screen rect

    private var y = 0

    private val bubble = OverlayWindow(context, owner, manager)
    private val menus = OverlayWindow(context, owner, manager)
    private val fanWindow = OverlayWindow(context, owner, manager)
    private val bottom = OverlayWindow(context, owner, manager)
    private val stack = OverlayWindow(context, owner, manager)
    private val drop = OverlayWindow(context, owner, manager)
    private val notice = OverlayWindow(context, owner, manager)

    private val bottomLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }

    // Ends a drag that never received its release.
    private val dragTimeout = Runnable {
        // Clearing overDrop together with dragging keeps the drop target from staying highlighted
        // after a drag that ended without a release.
        dragging = false
        overDrop = false
    }

    private val commands = object {}

    var visible = false
        private set
}
