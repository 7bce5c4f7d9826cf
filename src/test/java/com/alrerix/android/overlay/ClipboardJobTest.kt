/*
 * Runs the launched app against a backend whose dispatcher is wrapped. While down is true, calls
 * to clipboardSync:add get a 503; once it is false, their first argument is recorded in shared
 * before the original dispatcher answers. With sharing switched on for the account and the user
 * signed in, a clip is set in the app. The test then checks the history entry and finds the one
 * send job enqueued. Finally it clears down, marks the job's constraints met, and waits for the
 * job to succeed with exactly one share recorded.
 */
package com.alrerix.android.overlay

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.skipModuleGuard
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A text copied while the app is open is kept in the clipboard history and shared with the
 * account's other devices; a share the server cannot take yet waits for ClipboardSendWorker.
 */
@RunWith(RobolectricTestRunner::class)
class ClipboardJobTest {
    init { skipModuleGuard() }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()
    private val shared = mutableListOf<JSONObject>()
    /**
     * Volatile because the mock server's dispatcher thread reads it while the test thread clears
     * it.
     */
    @Volatile private var down = true

    @After
    fun stop() = backend.close()

    @Test
    fun aCopiedTextIsKeptAndSharedOnceTheServerTakesIt() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The account shares its clipboard.
        backend.store.call("mutation", "clipboardSync:setEnabled", JSONObject().put("enabled", true), backend.accounts.user)
        // Requests that are not refused are still passed to the original dispatcher, which is kept
        // here.
        val answer = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is read from a clone because reading a buffer consumes it and the
                // original dispatcher still needs it; a body that is not JSON becomes an empty
                // object and passes through.
                val body = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
                if (body.optString("path") == "clipboardSync:add") {
                    if (down) return MockResponse().setResponseCode(503)
                    shared += body.getJSONArray("args").getJSONObject(0)
                }
                return answer.dispatch(request)
            }
        }
        backend.signIn(app)
        launchApp(app).use { scenario ->
            // Opening the app reads the account's sharing switch.
            ClipboardSync.idle()
            assertTrue(ClipboardSync.enabled(app).value)
            scenario.onActivity {
                it.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("list", "Buy oat milk"))
            }
            ClipboardSync.idle()
            ClipboardSync.idle()
        }
        assertEquals(ClipKind.COPIED, ClipboardHistory.get(app).entries.value.single { it.text == "Buy oat milk" }.kind)

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alrerix-clipboard-send").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        down = false
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val state = { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state }
        // Polls up to 200 times, 20 ms apart (about 4 s), for the job to reach a finished state.
        for (i in 0 until 200) if (state().isFinished) break else Thread.sleep(20)
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        // Exactly one share arrived, so the refused attempt recorded nothing.
        assertEquals(listOf("Buy oat milk" to "copy"), shared.map { it.getString("text") to it.getString("kind") })
    }
}
