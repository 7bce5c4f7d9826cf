/*
 * Drives the bubble setup guide and the reminders guide under Robolectric, granting each
 * permission on the Robolectric shadows and then checking what the screen shows. The bubble guide
 * is taken through consent, the microphone request, a skipped notifications step and the overlay
 * page in Settings, with its progress counter checked after each one. The reminders guide is then
 * opened with exact alarms disallowed, and is checked by counting the steps it marks as missing.
 * After a grant, returnTo replays the lifecycle so the open screen reads the permissions again.
 */
package com.alrerix.android.permissions

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

/**
 * The bubble setup guide walks through its steps as each permission is granted, and comes back
 * by itself once the overlay is allowed in Settings; the reminders guide marks a granted step done.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionGuideJobTest {
    /**
     * An empty compose rule sets no content of its own; it works on whatever activity
     * ActivityScenario launches, so one rule can drive both guides in turn.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Looks up the same string resources the screens use, so every match below follows the
     * resources.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Matches the progress label by its formatted text, built from the done count, a "/" and a
     * total of 4. For example, progress(2) finds the label once two of the four steps are done.
     */
    private fun progress(done: Int) = rule.onNodeWithText(text(R.string.bubble_setup_progress, "$done", "/", "4"))
    /**
     * Moving down to STARTED and back up to RESUMED is how a person returning from Settings looks
     * to the activity. Each check after a grant relies on this resume to make the screen read the
     * new state.
     */
    private fun returnTo(scenario: ActivityScenario<*>) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun theGuidesMoveOnAsPermissionsAreGranted() {
        // use closes the scenario when the block ends, so the reminders guide is launched only
        // after the bubble guide is gone.
        ActivityScenario.launch(BubbleSetupActivity::class.java).use { scenario ->
            rule.onNodeWithText(text(R.string.companion_accept)).performClick()
            // Right after consent is accepted, none of the four steps counts as done.
            progress(0).assertExists()
            // Microphone: the system asks, the person allows.
            rule.onNodeWithText(text(R.string.permission_allow)).performScrollTo().performClick()
            // No system dialog appears here. The test reads the request the activity recorded,
            // grants RECORD_AUDIO on the shadow and delivers the result itself.
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission
                // At this step only the microphone permission is requested.
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                // The request code and permissions are echoed back from the recorded request, so
                // the activity matches this answer to its own call.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // Notifications may wait.
            rule.onNodeWithText(text(R.string.guide_bubble_later)).performScrollTo().performClick()
            // Skipping notifications completes the microphone step, which brings the count to 1.
            progress(1).assertExists()

            // Overlay: Settings opens, and the grant made there brings the guide back.
            shadowOf(app).clearNextStartedActivities()
            // Clearing the started-activity queue just above means the next check sees only the
            // intent this click starts.
            rule.onNodeWithText(text(R.string.permission_allow)).performScrollTo().performClick()
            // nextStartedActivity takes the intent off the queue, so the later check sees only
            // what is started after this point.
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
            // Both the Settings flag and the overlay app op are set to allowed, so the grant holds
            // whichever one the guide reads.
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            // Nothing else advances time, so idling the main looper for a second is what runs any
            // delayed check the guide has posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Once it sees the overlay grant, the guide starts its own activity again, bringing
            // itself back from Settings.
            assertEquals(BubbleSetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            returnTo(scenario)
            // With the microphone and overlay steps done, the accessibility step opens with its
            // disclosure.
            progress(2).assertExists()
            rule.onNodeWithTag("access-disclosure").assertExists()
        }

        // Exact alarms are refused before launch. Together with notifications not being granted
        // yet, this leaves two missing steps in the reminders guide.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ActivityScenario.launch<PermissionGuideActivity>(PermissionGuideActivity.intent(app, reminders = true)).use { scenario ->
            val missing = { rule.onAllNodesWithText(text(R.string.permission_missing)).fetchSemanticsNodes().size }
            // The missing count comes from how many nodes carry the permission_missing text.
            assertEquals(2, missing())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            returnTo(scenario)
            // Once notifications are granted and the screen resumes, only the exact-alarm step is
            // still missing.
            assertEquals(1, missing())
        }
    }
}
