/*
 * Simulates what the system and another app do around the bubble, one named step at a time. The
 * overlay step sets the settings flag and the app-op before BubbleHost.refresh. The accessibility
 * step lists the service as enabled, then builds or tears down its controller in the caller's
 * services map, keyed by class name. The field step parks a focused editable node and a keyboard
 * window in FocusedField's companion, which the shadow hands to the service through findFocus and
 * getWindows, then sends a focus event. The bubble steps touch the centre of the figure's window.
 */
package com.alrerix.android

// The start's steps for the bubble inside another app: what the system and the other app do.
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.Service
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import android.view.accessibility.AccessibilityWindowInfo
import com.alrerix.android.overlay.BubbleHost
import com.alrerix.android.overlay.FieldFocusAccessibilityService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * `overlay on|off`, `accessibility on|off`, `field PACKAGE TEXT`, `field?`, `tap-bubble`, `longpress-bubble`
 * (see StartRun): the overlay grant, the system binding the accessibility service, another app's focused
 * field with the keyboard up, and touches on the bubble's figure.
 */
fun bubbleStep(context: Context, services: MutableMap<String, ServiceController<out Service>>, step: String, rest: String) {
    // Only exactly "on" turns a grant on; empty or any other text turns it off.
    val on = rest == "on"
    val accessibility = ComponentName(context, FieldFocusAccessibilityService::class.java)
    when (step) {
        "overlay" -> {
            // Both grant checks give the same answer before BubbleHost.refresh runs, so it sees
            // the new state.
            ShadowSettings.setCanDrawOverlays(on)
            shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                context.packageName, if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
            BubbleHost.refresh(context)
        }
        "accessibility" -> {
            // Listed as enabled, then bound and connected (or unbound and destroyed), as the system does.
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (on) accessibility.flattenToString() else "")
            // When off, takeIf gives null and listOfNotNull an empty list, so no service stays
            // listed.
            shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOfNotNull(AccessibilityServiceInfo().takeIf { on }?.apply {
                componentName = accessibility
                // getServiceInfo throws NameNotFoundException unless the service is declared for
                // this package.
                resolveInfo = ResolveInfo().apply { serviceInfo = context.packageManager.getServiceInfo(accessibility, 0) }
            }))
            // Built, bound, then connected by reflection because onServiceConnected is protected;
            // turning off when never on finds nothing to remove, and the safe calls skip unbind
            // and destroy.
            if (on) services[accessibility.className] = Robolectric.buildService(FieldFocusAccessibilityService::class.java).create().bind().also {
                FieldFocusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
            } else services.remove(accessibility.className)?.unbind()?.destroy()
        }
        "field" -> {
            // For "field com.example.notes buy milk", app is "com.example.notes" and text "buy
            // milk"; with no text, text is empty.
            val (app, text) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            FocusedField.node = AccessibilityNodeInfo.obtain().apply {
                packageName = app
                isEditable = true
                isEnabled = true
                isFocused = true
                inputType = InputType.TYPE_CLASS_TEXT
                this.text = text
                // The caret starts at the end: for "buy milk", selection 8..8.
                setTextSelection(text.length, text.length)
                addAction(AccessibilityAction.ACTION_SET_TEXT)
                addAction(AccessibilityAction.ACTION_SET_SELECTION)
                addAction(AccessibilityAction.ACTION_PASTE)
                val field = this
                shadowOf(field).setRefreshReturnValue(true)
                shadowOf(field).setOnPerformActionListener { action, args ->
                    when (action) {
                        // Setting text moves the caret to its end, so a later paste appends.
                        AccessibilityNodeInfo.ACTION_SET_TEXT -> field.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                            .also { field.setTextSelection(it!!.length, it.length) }
                        AccessibilityNodeInfo.ACTION_SET_SELECTION -> field.setTextSelection(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                            args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT))
                        // Paste replaces the selection with the clipboard's first item: text
                        // "abc", selection 1..2 and clip "XY" give "aXYc" with the caret at 3. An
                        // empty clipboard leaves the field unchanged.
                        AccessibilityNodeInfo.ACTION_PASTE -> context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.let {
                            val (start, end) = field.textSelectionStart to field.textSelectionEnd
                            field.text = field.text.replaceRange(start, end, it)
                            field.setTextSelection(start + it.length, start + it.length)
                        }
                    }
                    true
                }
            }
            // The keyboard comes up under the focused field: its lower two fifths of the screen.
            val screen = context.resources.displayMetrics
            // On a 2000 px tall screen the keyboard's window spans y 1200 to 2000, full width.
            FocusedField.shown = listOf(AccessibilityWindowInfo.obtain().also {
                shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
                shadowOf(it).setBoundsInScreen(Rect(0, screen.heightPixels * 3 / 5, screen.widthPixels, screen.heightPixels))
            })
            // The node and windows are set first, so they are in place when the event arrives;
            // with no connected service, instance is null and nothing is sent.
            FieldFocusAccessibilityService.instance?.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).apply { packageName = app })
        }
        "field?" -> println("field: \"${FocusedField.node?.text}\"")
        "tap-bubble", "longpress-bubble" -> {
            // A finger down on the figure's window, held for a long press, then lifted.
            val figure = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
                .firstOrNull { it.contentDescription?.startsWith(context.getString(R.string.companion_title)) == true } ?: error("the bubble is not on screen")
            val down = SystemClock.uptimeMillis()
            val (x, y) = figure.width / 2f to figure.height / 2f
            figure.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            // The main looper runs 100 ms past the long-press timeout before the finger lifts, so
            // a pending long-press callback fires; a tap lifts at once.
            if (step == "longpress-bubble") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
            figure.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        }
    }
}

/** The system's answers to the accessibility service: the focused field and the windows on screen (`field`). */
@Implements(AccessibilityService::class)
class FocusedField : ShadowAccessibilityService() {
    /**
     * Whatever focus type is asked for, the node from the last field step is returned, or null
     * before one.
     */
    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? = node

    @Implementation
    override fun getWindows(): MutableList<AccessibilityWindowInfo> = shown.toMutableList()

    /**
     * Held in the companion so bubbleStep and every shadow instance Robolectric creates share one
     * node and window list.
     */
    companion object {
        var node: AccessibilityNodeInfo? = null
        var shown = listOf<AccessibilityWindowInfo>()
    }
}
