package com.alrerix.android.ui

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guide practice's steps: only the current step passes, and finished practice stays finished. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PracticeTest {

    @Test
    fun stepsPassOnlyInTurn() {
        val practice = Practice(3, mutableIntStateOf(0))
        assertTrue(practice.on(0))
        // A later step tapped early, or a double tap on a passed one, changes nothing.
        practice.pass(2)
        assertEquals(0, practice.at)
        practice.pass(0)
        practice.pass(0)
        assertEquals(1, practice.at)
        practice.pass(1)
        assertFalse(practice.done)
        practice.pass(2)
        assertTrue(practice.done)
        assertFalse(practice.on(2))
    }

    @Test
    fun restartGoesBackOnlyWhileTheScriptRuns() {
        val step = mutableIntStateOf(0)
        val practice = Practice(3, step)
        practice.pass(0)
        practice.pass(1)
        // Going back to a step not yet reached does nothing.
        practice.restart(2)
        assertEquals(2, practice.at)
        practice.restart(1)
        assertEquals(1, practice.at)
        practice.pass(1)
        practice.pass(2)
        practice.restart(0)
        assertTrue(practice.done)
        // The count lives in the state it was given, so a rebuilt practice keeps the progress.
        assertTrue(Practice(3, step).done)
    }

    @Test
    fun aSceneAlreadyDoneStartsFull() {
        // rememberPractice starts a done scene at its count; such a practice reports done at once.
        val practice = Practice(4, mutableIntStateOf(4))
        assertTrue(practice.done)
        practice.pass(3)
        assertEquals(4, practice.at)
    }
}
