/*
 * Drives the welcome guide in Compose UI tests under Robolectric. Access holds whether the welcome
 * is open and what progress the guide has made, and it persists that progress to shared
 * preferences. Each test opens the guide or seeds its progress through Access, then renders
 * WelcomeGuideHost or a single practice scene and clicks tagged nodes. Afterwards it reads back
 * the saved progress, Access.guide.waiting or CapturePulse. Because Access state outlives a single
 * test, the @After step closes the welcome and resets the progress.
 */
package com.alrerix.android.ui

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The welcome guide walks its scenes from the settings replay and keeps its progress. */
@RunWith(RobolectricTestRunner::class)
class WelcomeGuideTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun close() {
        Access.closeWelcome(app)
        // The guide's progress is process-wide: a later test's first start offers the tour from its beginning.
        Access.saveGuide(app, GuideProgress())
    }

    @Test
    fun theGuideMovesOnAndStartsADictationToPractise() {
        // The permission is granted before the UI starts, which is why the Mic scene already
        // counts as done at the continue click below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // GuideShell's first callback receives capture requests, and collecting them shows which
        // capture the guide asked for and how many times.
        val captures = mutableListOf<L>()
        Access.showWelcome(app)
        rule.setContent {
            AlrerixTheme { WelcomeGuideHost(AppViewModel(app), GuideShell({ captures += it }, {}, {}, menuOpen = false)) }
        }
        // Choosing the dictate intent before starting is what gets saved as GuideIntent.Dictate
        // below.
        rule.onNodeWithTag("guide-intent-dictate").performClick()
        rule.onNodeWithTag("guide-start").performClick()
        // The microphone is already allowed, so the Mic scene is done and continue goes on.
        rule.onNodeWithTag("guide-continue").performClick()
        rule.onNodeWithTag("guide-dictate").performClick()
        rule.waitForIdle()

        assertEquals(listOf(L.Dictate), captures)
        // Progress is read straight from the preferences file and key, so the test checks what was
        // persisted, not only what is held in memory.
        val saved = GuideProgress.fromJson(
            app.getSharedPreferences("alrerix-access", Context.MODE_PRIVATE).getString("guideProgress", null),
        )
        assertEquals(GuideIntent.Dictate, saved.intent)
        assertTrue(saved.startedAt(GuideScene.Dictate) > 0)
        // While the dictation runs the guide waits on it and shows only its coach.
        assertEquals(GuideScene.Dictate, Access.guide.waiting)
        assertTrue(GuideScene.Welcome in saved.done && GuideScene.Mic in saved.done)
        assertTrue(Access.welcome)
    }

    @Test
    fun rejectingTheProposedTasksTakesTheTasksPracticeBackToTheAsk() {
        // Only the tasks practice scene is rendered here, with no host and no Access state.
        rule.setContent { AlrerixTheme { TasksPractice(false) {} } }
        rule.onNodeWithTag("guide-note-ask").performClick()
        rule.onNodeWithTag("guide-ask-chip").performClick()
        // The node is matched by its visible text and scrolled into view first, since it can sit
        // below the visible area.
        rule.onNodeWithText("Assistant rejectall").performScrollTo().performClick()
        rule.waitForIdle()

        rule.onNodeWithTag("guide-task-0").assertDoesNotExist()
        // After a rejection no proposed task is left, and the scene offers the ask step again.
        rule.onNodeWithTag("guide-note-ask").assertExists()
    }

    @Test
    fun theCaptureButtonStopsPulsingOnceTheMenuIsOpen() {
        Access.showWelcome(app)
        // The seeded progress already waits on the Capture scene, so the host opens on the step
        // where the capture button pulses.
        Access.saveGuide(app, GuideProgress().wait(GuideScene.Capture))
        // The menu flag is held outside the composition so the test can flip it and let the host
        // recompose with the new menuOpen.
        val menu = mutableStateOf(false)
        rule.setContent {
            AlrerixTheme { WelcomeGuideHost(AppViewModel(app), GuideShell({}, {}, {}, menuOpen = menu.value)) }
        }
        rule.waitForIdle()
        assertTrue(CapturePulse.on)

        menu.value = true
        rule.waitForIdle()
        assertFalse(CapturePulse.on)
    }
}
