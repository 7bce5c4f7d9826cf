package com.alrerix.android.system

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.ApkUpdateDialog
import com.alrerix.android.ui.ApkUpdateWatcher
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update is checked as the app opens; a build under the minimum is stopped by the gate. */
@RunWith(RobolectricTestRunner::class)
class ApkUpdateJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application
    private fun prefs() = app.getSharedPreferences("apk_update", Context.MODE_PRIVATE)

    @Before
    fun work() = WorkManagerTestInitHelper.initializeTestWorkManager(rule.activity.application)

    @After
    fun reset() {
        // The update state is process-wide: a fresh check without a release clears it for later tests.
        prefs().edit().clear().putLong("checkedAt", System.currentTimeMillis()).commit()
        runBlocking { ApkUpdate.onAppOpen(app) }
        UpdateGate.browsing = false
        ApkInstaller.phase = ApkInstaller.Phase.Idle
    }

    @Test
    fun aBuildUnderTheMinimumIsStoppedByTheRequiredUpdate() {
        // What the last check an hour ago kept: the manifest of 0.365.0 and a minimum of 0.365.
        val manifest = JSONObject().put("version", "0.365.0").put("versionCode", 230)
            .put("url", "https://downloads.vendor.example/android/rolling/app-0.365.0.apk").put("sha256", "a".repeat(64))
        prefs().edit().putString("manifest", manifest.toString())
            .putLong("checkedAt", System.currentTimeMillis() - 3_600_000L).putString("minimum", "0.365").commit()

        rule.setContent { AlrerixTheme { ApkUpdateWatcher(); ApkUpdateDialog() } }
        rule.waitUntil(60_000) { UpdateGate.required }
        rule.onNodeWithTag("apk-update-required").assertIsDisplayed()
        assertEquals("0.365.0", ApkUpdate.available?.version)
        assertEquals(RequiredWhy.Unsupported, UpdateGate.why)
        assertTrue(UpdateGate.holdsCapture())

        // "See my notes" sets the gate aside; capture stays held.
        rule.onNodeWithTag("apk-update-required-notes").performClick()
        rule.onNodeWithTag("apk-update-required").assertDoesNotExist()
        assertTrue(UpdateGate.required)
    }

    @Test
    fun leavingTheAppHandsAReadyUpdateToTheInstallWhileAway() {
        rule.setContent { AlrerixTheme { ApkUpdateWatcher() } }
        rule.runOnIdle {
            ApkInstaller.phase = ApkInstaller.Phase.Ready
            UpdateGate.browsing = true
        }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val away = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ApkAwayWorker.NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), away.map { it.state })
        // Coming back, a required update is put in front again.
        assertFalse(UpdateGate.browsing)
    }
}
