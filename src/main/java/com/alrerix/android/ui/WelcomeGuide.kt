/*
 * Draws the full-screen welcome guide from a GuideView and sends user input back through
 * GuideActions. A top bar, the current scene and a bottom bar are stacked in one column, and the
 * scene area takes whatever height is left through weight. A null scene stands for the closing
 * screen that follows the listed scenes.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun WelcomeGuideSurface(view: GuideView, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    val progress = view.progress
    // Back steps to the previous scene while the guide is in progress, otherwise leaves it.
    BackHandler { (if (progress.index > 0 && !progress.finished) actions.back else actions.leave)() }
    // The empty tap detector takes taps on the guide's own surface, which keeps them from reaching
    // anything drawn behind it. The safe-drawing insets keep content clear of system bars and
    // cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .pointerInput(Unit) { detectTapGestures { } }
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag("welcome-guide"),
    ) {
        GuideTop(progress, actions)
        // The lambda draws the scene it is given, not progress.scene, so each scene's content is
        // built from the value passed in.
        MotionContent(progress.scene, Modifier.weight(1f)) { scene ->
            Column(Modifier.fillMaxSize()) {
                // Practice scenes fill their weighted box without scrolling. All other scenes go
                // in a padded column that scrolls vertically.
                if (scene != null && scene.practice) {
                    Box(Modifier.weight(1f)) {
                        // Membership in progress.done tells the scene whether this practice was
                        // already finished.
                        PracticeScene(scene, scene in progress.done, actions.practiced)
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Any other non-null scene draws nothing in this column.
                        when (scene) {
                            GuideScene.Welcome -> WelcomeScene(progress, actions)
                            GuideScene.Transcribe -> TranscribeScene(view)
                            GuideScene.Mic -> MicScene(view)
                            GuideScene.Dictate -> DictateScene(view)
                            GuideScene.Bubble -> BubbleScene(view)
                            GuideScene.Capture -> CaptureScene(progress, actions)
                            null -> FinalScene(view, actions)
                            else -> Unit
                        }
                    }
                }
                // The bottom bar comes after the weighted area, so it stays pinned below every
                // scene.
                GuideBottom(view, scene, actions)
            }
        }
    }
}
