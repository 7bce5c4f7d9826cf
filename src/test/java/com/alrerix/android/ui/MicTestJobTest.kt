/*
 * The microphone test on the voice-issue card of a silent take listens through MicProbe and
 * shows what it heard; MicProbe's verdict rules on what the microphone delivers.
 */
package com.alrerix.android.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.audio.MicProbe
import com.alrerix.android.capture.Voice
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
        rule.waitUntil(60_000) { rule.onAllNodesWithText(heard).fetchSemanticsNodes().isNotEmpty() }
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
