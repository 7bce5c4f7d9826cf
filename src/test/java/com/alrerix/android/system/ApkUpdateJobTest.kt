package com.alrerix.android.system

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.ApkUpdateDialog
import com.alrerix.android.ui.ApkUpdateWatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J27: on opening, a newer build with this one under the server's minimum puts up the update gate. */
@RunWith(RobolectricTestRunner::class)
class ApkUpdateJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aBuildUnderTheMinimumIsStoppedByTheRequiredUpdate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // What the last check an hour ago kept: the manifest of 0.365.0 and a minimum of 0.365.
        val manifest = JSONObject().put("version", "0.365.0").put("versionCode", 230)
            .put("url", "https://downloads.vendor.example/android/rolling/app-0.365.0.apk").put("sha256", "a".repeat(64))
        app.getSharedPreferences("apk_update", Context.MODE_PRIVATE).edit().putString("manifest", manifest.toString())
            .putLong("checkedAt", System.currentTimeMillis() - 3_600_000L).putString("minimum", "0.365").commit()

        rule.setContent { AlrerixTheme { ApkUpdateWatcher(); ApkUpdateDialog() } }
        rule.waitUntil(10_000) { UpdateGate.required }
        rule.onNodeWithTag("apk-update-required").assertIsDisplayed()
        assertEquals("0.365.0", ApkUpdate.available?.version)
        assertEquals(RequiredWhy.Unsupported, UpdateGate.why)
        assertTrue(UpdateGate.holdsCapture())

        // "See my notes" sets the gate aside; capture stays held.
        rule.onNodeWithTag("apk-update-required-notes").performClick()
        rule.onNodeWithTag("apk-update-required").assertDoesNotExist()
        assertTrue(UpdateGate.required)
    }
}
