/*
 * J29: a silent dictation gets the take's voice check; the microphone test on the voice-issue card
 * of a silent take listens through MicProbe and shows what it heard; MicProbe's verdict rules on
 * what the microphone delivers.
 */
package com.alrerix.android.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.audio.MicProbe
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.Voice
import com.alrerix.android.capture.signIn
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicTestJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun clear() = ShadowAudioRecord.clearSource()

    @Test
    fun theTestOnASilentTakeHearsTheVoice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Voice())
        rule.setContent { AlrerixTheme { FinishProgressCard(FinishProgress.Silent, null, dictation = "take-1", action = {}) } }
        rule.onNodeWithTag("voice-issue-test").performClick()
        val heard = app.getString(R.string.voice_issue_test_voice)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(heard).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSilentDictationShowsTheVoiceCheck() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        signIn(app, "voice-check")
        // The speech backend is this machine's; the silent take never reaches it.
        val server = okhttp3.mockwebserver.MockWebServer().apply { start() }
        com.alrerix.android.net.TranscribeRepository.BASE_URL = server.url("/").toString().trimEnd('/')
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(Silence())
        val vm = AppViewModel(app)
        vm.initializeCaptures()
        rule.setContent { AlrerixTheme { CaptureHost(vm, CaptureViewState(CapturePage.Dictation), true, {}, {}, {}, {}, 0) } }
        rule.waitUntil(10_000) { vm.captureInitialized }
        rule.onNodeWithText(app.getString(R.string.cui_start_dictation)).performClick()
        var service: ServiceController<CaptureService>? = null
        fun serve() {
            val intent = shadowOf(app).nextStartedService ?: return
            service = service?.withIntent(intent)?.startCommand(0, 2) ?: Robolectric.buildService(CaptureService::class.java, intent).create().startCommand(0, 1)
        }
        try {
            rule.waitUntil(20_000) { serve(); (CaptureService.state.value.level?.samples ?: 0L) >= 16_000L }
            rule.onNodeWithText(app.getString(R.string.cui_finish)).performClick()
            rule.waitUntil(20_000) { serve(); CaptureService.state.value.sessionId == null }
            // The take heard no voice: the voice check shows until it is answered.
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("voice-issue").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("voice-issue-dismiss").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithTag("voice-issue").fetchSemanticsNodes().isEmpty() }
        } finally {
            service?.destroy()
            server.shutdown()
        }
    }

    /** A microphone that delivers silence, in real time. */
    private class Silence : ShadowAudioRecord.AudioRecordSource {
        private val begun = System.nanoTime()
        private var given = 0L
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val due = ((System.nanoTime() - begun) / 62_500 - given).toInt().coerceIn(0, sizeInShorts)
            audioData.fill(0, offsetInShorts, offsetInShorts + due)
            given += due
            return due
        }
    }

    @Test
    fun aDeniedQuietOrDeadMicrophoneIsNotTakenForAVoice() {
        // Without the permission the microphone is never opened.
        assertEquals(MicProbe.Result.FAILED, MicProbe.listen(app, 300))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Only zeros: a microphone that delivers, but hears nothing.
        assertEquals(MicProbe.Result.SILENT, MicProbe.listen(app, 300))
        // A faint hiss is sound, not a voice.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) data[offset + i] = (if (i % 2 == 0) 3 else -3).toShort()
                return size
            }
        })
        assertEquals(MicProbe.Result.SOUND, MicProbe.listen(app, 300))
        // A microphone that never delivers a sample failed.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = 0
        })
        assertEquals(MicProbe.Result.FAILED, MicProbe.listen(app, 300))
    }
}
