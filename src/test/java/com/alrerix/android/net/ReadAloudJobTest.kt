/*
 * Text is read aloud through the read-aloud endpoint, with the reading notice kept by
 * ReadingService, and the notice's Stop ends the reading.
 */
package com.alrerix.android.net

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.system.ReadingService
import com.alrerix.android.ui.AppViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ReadAloudJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The synchronous executor makes any work enqueued during the test run on the calling
        // thread rather than on a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server.start()
        // The trailing slash is trimmed so that a path such as /v1/tts joins the mock server's
        // base with a single slash, as the path assertion below expects.
        ApiClient.BASE_URL = server.url("/").toString().trimEnd('/')
        FilesTestAccount.signIn(context)
        // Robolectric's media player needs media info for each data source; this gives every
        // source a 60,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun tearDown() {
        // SpeechPlayer's state is held outside the test instance, so it is stopped to keep a
        // playing state from reaching the next test.
        SpeechPlayer.stop()
        server.shutdown()
    }

    @Test
    fun textIsReadAloudUnderItsNotice() {
        // The audio comes inline as a data URL of 64 bytes of value 1, base64-encoded without line
        // breaks.
        val audio = "data:audio/mpeg;base64," + Base64.encodeToString(ByteArray(64) { 1 }, Base64.NO_WRAP)
        server.enqueue(MockResponse().setBody(JSONObject().put("audio_url", audio).toString()))
        AppViewModel(context).speak("Hello there, this is read aloud.")
        val end = System.currentTimeMillis() + 60_000
        // speak returns before playback starts, so each round runs the main looper's queued work
        // and sleeps 20 ms; after 60 s the loop ends, so the assertion reports the failure instead
        // of hanging.
        while (SpeechPlayer.state != SpeechPlayer.State.Playing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(SpeechPlayer.State.Playing, SpeechPlayer.state)
        val request = server.takeRequest()
        assertEquals("/v1/tts" to "Hello there, this is read aloud.", request.path to JSONObject(request.body.readUtf8()).getString("text"))
        // The player's state changes start the reading notice.
        assertEquals(ReadingService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        // The notice's Stop action ends the reading.
        Robolectric.buildService(ReadingService::class.java, Intent(context, ReadingService::class.java).setAction(ReadingService.ACTION_STOP))
            .create().startCommand(0, 1)
        // The state is read straight after the Stop command, without idling the looper, so the
        // stop has to take effect within startCommand itself.
        assertEquals(SpeechPlayer.State.Idle, SpeechPlayer.state)
    }
}
