package com.alrerix.android.ui

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The welcome guide's plan and saved progress: which scenes it walks, how it moves, what it keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class GuideProgressTest {

    @Test
    fun thePlanHoldsTheTranscribeSceneOnlyForIntentsThatTranscribe() {
        val plain = guideScenes(null)
        assertEquals(GuideScene.Welcome, plain.first())
        assertFalse(GuideScene.Transcribe in plain)
        assertEquals(GuideScene.entries.size - 1, plain.size)
        assertFalse(GuideScene.Transcribe in guideScenes(GuideIntent.Dictate))
        assertFalse(GuideScene.Transcribe in guideScenes(GuideIntent.Notes))
        assertEquals(GuideScene.Transcribe, guideScenes(GuideIntent.Transcribe)[1])
        assertEquals(GuideScene.Transcribe, guideScenes(GuideIntent.Meetings)[1])
    }

    @Test
    fun theIntentIsChosenOnlyOnTheFirstScene() {
        val chosen = GuideProgress().choose(GuideIntent.Meetings)
        assertEquals(GuideIntent.Meetings, chosen.intent)
        assertEquals(guideScenes(GuideIntent.Meetings), chosen.scenes)
        // Past the first scene the answer is ignored and the plan stays.
        val later = chosen.next()
        assertSame(later, later.choose(GuideIntent.Notes))
    }

    @Test
    fun completingMovesOnOnlyFromTheCurrentSceneAndWhenAsked() {
        val atMic = GuideProgress().next() // Welcome, Mic, Dictate, ...: index 1 is Mic
        assertEquals(GuideScene.Mic, atMic.scene)

        val moved = atMic.complete(GuideScene.Mic)
        assertEquals(GuideScene.Dictate, moved.scene)
        assertTrue(GuideScene.Mic in moved.done)

        // Practice, bubble and microphone completions stay on the scene: its continue button moves.
        val stayed = atMic.complete(GuideScene.Mic, advance = false)
        assertEquals(GuideScene.Mic, stayed.scene)
        assertTrue(GuideScene.Mic in stayed.done)

        // Completing a scene that is not on screen never moves the tour.
        val other = atMic.complete(GuideScene.Bubble)
        assertEquals(GuideScene.Mic, other.scene)
        assertTrue(GuideScene.Bubble in other.done)

        // A completed scene is no longer skipped.
        val skippedThenDone = atMic.skip(GuideScene.Mic).complete(GuideScene.Mic, advance = false)
        assertFalse(GuideScene.Mic in skippedThenDone.skipped)
    }

    @Test
    fun notesAreKeptForTranscribeAndDictateAndANullNoteKeepsTheOldOne() {
        val start = GuideProgress().choose(GuideIntent.Transcribe).next()
        val transcribed = start.complete(GuideScene.Transcribe, "note-1", advance = false)
        assertEquals("note-1", transcribed.transcript)
        assertEquals("note-1", transcribed.complete(GuideScene.Transcribe, null, advance = false).transcript)

        val dictated = transcribed.wait(GuideScene.Dictate).dictated("note-2")
        assertEquals("note-2", dictated.dictation)
        assertTrue(GuideScene.Dictate in dictated.done)
        // Recording a dictation neither moves nor keeps waiting.
        assertEquals(transcribed.index, dictated.index)
        assertNull(dictated.waiting)
    }

    @Test
    fun skippingJumpsBehindTheFurthestSceneAndNeverBack() {
        val plan = GuideProgress().choose(GuideIntent.Transcribe).next() // at Transcribe, index 1
        val skipped = plan.skip(GuideScene.Mic, GuideScene.Dictate)
        // Welcome, Transcribe, Mic, Dictate: behind Dictate is index 4, the Bubble scene.
        assertEquals(4, skipped.index)
        assertEquals(GuideScene.Bubble, skipped.scene)
        assertEquals(setOf(GuideScene.Mic, GuideScene.Dictate), skipped.skipped)

        // A done scene is not marked skipped, and skipping an earlier scene does not move back.
        val done = plan.complete(GuideScene.Mic, advance = false).skip(GuideScene.Mic, GuideScene.Dictate)
        assertEquals(setOf(GuideScene.Dictate), done.skipped)
        assertEquals(skipped.index, skipped.skip(GuideScene.Welcome).index)
    }

    @Test
    fun theTourFinishesAfterTheLastSceneAndStopsThere() {
        var progress = GuideProgress()
        repeat(progress.scenes.size + 3) { progress = progress.next() }
        assertTrue(progress.finished)
        assertNull(progress.scene)
        assertEquals(progress.scenes.size, progress.index)
        assertNull(progress.inPart)
        assertEquals(progress.scenes.size - 1, progress.back().index)
    }

    @Test
    fun savedProgressComesBackWhole() {
        val saved = GuideProgress()
            .choose(GuideIntent.Meetings)
            .complete(GuideScene.Welcome)
            .complete(GuideScene.Transcribe, "t-1", advance = false)
            .skip(GuideScene.Mic)
            .wait(GuideScene.Dictate, now = 1_234L)
            .complete(GuideScene.Dictate, "d-1", advance = false)
        val restored = GuideProgress.fromJson(saved.toJson().toString())
        assertEquals(saved.intent, restored.intent)
        assertEquals(saved.scenes, restored.scenes)
        assertEquals(saved.index, restored.index)
        assertEquals(saved.done, restored.done)
        assertEquals(saved.skipped, restored.skipped)
        assertEquals(1_234L, restored.startedAt(GuideScene.Dictate))
        assertEquals("t-1", restored.transcript)
        assertEquals("d-1", restored.dictation)
    }

    @Test
    fun aDamagedSaveFallsBackInsteadOfFailing() {
        assertEquals(GuideProgress(), GuideProgress.fromJson(null))
        assertEquals(GuideProgress(), GuideProgress.fromJson("{"))

        // A stored plan that does not open with Welcome is rebuilt from the intent; unknown ids
        // are dropped and the index is kept inside the plan.
        val raw = JSONObject()
            .put("intent", "transcribe")
            .put("scenes", JSONArray(listOf("mic", "welcome")))
            .put("index", 99)
            .put("done", JSONArray(listOf("welcome", "gone-scene")))
            .put("transcript", JSONObject.NULL)
        val loaded = GuideProgress.fromJson(raw.toString())
        assertEquals(guideScenes(GuideIntent.Transcribe), loaded.scenes)
        assertEquals(loaded.scenes.size, loaded.index)
        assertEquals(setOf(GuideScene.Welcome), loaded.done)
        assertNull(loaded.transcript)
    }
}
