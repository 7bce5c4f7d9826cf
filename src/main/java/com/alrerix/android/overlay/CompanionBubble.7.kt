/*
 * Shows a floating companion bubble with a fan menu drawn in Compose and routes the menu's
 * actions. Fan reads the bubble preferences and the runtime state. It records the fan card's
 * screen bounds in fanCard and collects each page's needed height in fanNeed, which triggers sync
 * on the main thread. Choosing a prompt or an output writes the preferences and returns the fan to
 * the actions page. prepare captures a focused-field target through the accessibility service and
 * releases any earlier one first, and dismissPrepared closes it.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.alrerix.android.R
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.ui.AppSettings

class CompanionBubble(
    internal val context: Context,
    private val runtime: CompanionRuntime,
) {
    /**
     * Bounds of the fan card in root coordinates, refreshed on every global layout, and null until
     * the first measure.
     */
    private var fanCard: Rect? = null
    /**
     * The held target is owned here and must go through dismissPrepared before it is replaced.
     */
    private var prepared: FieldFocusAccessibilityService.Target? = null
    private val manager = context.getSystemService(WindowManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last height reported by each page, so only real changes trigger a resize.
     */
    private val fanNeed = mutableMapOf<FanPage, Int>()
    private val bubble: OverlayWindow
    private val commands: BubbleCommands

    @Composable
    private fun Fan() {
        val prefs by OverlayPrefs.bubble(context).collectAsState()
        val state by runtime.state.collectAsState()
        val motion = remember { AppSettings.reducedMotion(context) }
        val page = fan ?: return
        val data = state
        // Recomputed only when the runtime state changes; true when the runtime has a last
        // dictation.
        val local = remember(data) { runtime.lastDictation() != null }
        // A fan opening above anchors to the bottom edge so it grows upward, and a right-side
        // bubble anchors to the end; for example, fanAbove with side RIGHT gives BottomEnd.
        val align =
            when {
                fanAbove && side == BubbleSide.RIGHT -> Alignment.BottomEnd
                fanAbove -> Alignment.BottomStart
                side == BubbleSide.RIGHT -> Alignment.TopEnd
                else -> Alignment.TopStart
            }
        Box(Modifier.fillMaxSize(), contentAlignment = align) {
            // Remember where the fan card sits on screen.
            val onMeasured: (LayoutCoordinates) -> Unit = { c ->
                val b = c.boundsInRoot()
                fanCard = Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
            }
            Box(Modifier.onGloballyPositioned(onMeasured), contentAlignment = Alignment.TopStart) {
                BubbleFan(
                    FanModel(
                        page,
                        prefs.prompt,
                        prompts.map { it.first },
                        prefs.output,
                        BUBBLE_LANGUAGES,
                        local,
                    ),
                    side, motion, fanMax, ::action,
                    { id ->
                        safely {
                            OverlayPrefs.updateBubble(context) {
                                // Stores the text of the first prompt whose name equals id, or
                                // null when none matches.
                                it.copy(prompt = id, promptPrompt = prompts.firstOrNull { p -> p.first == id }?.second)
                            }
                        }
                        fan = FanPage.ACTIONS
                    },
                    { out ->
                        safely {
                            OverlayPrefs.updateBubble(context) { it.copy(output = out) }
                        }
                        fan = FanPage.ACTIONS
                    },
                    widthDp(), fanAbove,
                    // A page reports the height it needs; resize the window when it changes.
                    { measured, needed ->
                        if (fanNeed[measured] != needed) {
                            fanNeed[measured] = needed
                            main.post { sync() }
                        }
                    },
                )
            }
        }
    }

    /**
     * Screen width in dp, truncated; for example, 1080 px at density 2.75 gives 392.
     */
    private fun widthDp(): Int =
        (screenArea(manager, context).width / context.resources.displayMetrics.density).toInt()

    private fun action(id: String) {
        // Menus close only when the router reports that it handled the id.
        safely { if (BubbleActionRouter.route(id, commands)) closeMenus() }
    }

    /**
     * The earlier target is closed even if this capture fails; a notice is shown and false is
     * returned when nothing is captured.
     */
    private fun prepare(): Boolean {
        dismissPrepared()
        prepared = FieldFocusAccessibilityService.instance?.captureTarget()
        if (prepared == null) runtime.notice(R.string.companion_no_text)
        return prepared != null
    }

    private fun translateTarget(): String =
        OverlayPrefs.bubble(context).value.translateTo ?: defaultTranslationTarget()

    internal fun accountPrompts(): List<Pair<String, String>>? =
        try {
            migrateLegacyPrompts(context)
            AssistantRepository.account(context).prompts().let { array ->
                (0 until array.length()).map(array::getJSONObject).map {
                    it.optString("name") to it.optString("prompt")
                }.filter { it.first.isNotBlank() && it.second.isNotBlank() }
            }
        } catch (raw: Exception) {
            // Any failure shows a notice and yields null, which callers can tell apart from an
            // empty prompt list.
            runtime.notice(R.string.companion_error, raw)
            null
        }

    private fun dismissPrepared() {
        prepared?.close()
        prepared = null
    }
}
