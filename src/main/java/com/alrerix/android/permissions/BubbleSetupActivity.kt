/*
 * Hosts the Compose setup guide with the in-app notice host laid over it and links the guide to
 * the activity lifecycle. Start and stop tell InAppNotices whether the screen is visible, resume
 * ends the SetupReturn watch and clears its pending return, and destroy turns practice off. The
 * companion builds the launch intent and opens the guide from any context, turning a failed launch
 * into a notice instead of a crash.
 */
package com.alrerix.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alrerix.android.R
import com.alrerix.android.overlay.BubblePractice
import com.alrerix.android.overlay.CompanionRuntime
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.NoticeHost
import com.alrerix.android.ui.AlrerixTheme

class BubbleSetupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlrerixTheme {
                // In-app notices are shown over the guide.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The guide closes this activity itself by calling onFinished.
                    BubbleSetupScreen(onFinished = ::finish)
                    // Placed after the guide so it draws on top, pinned to the bottom and kept
                    // clear of system bars by safeDrawingPadding.
                    NoticeHost(
                        InAppNotices.host,
                        Modifier.align(Alignment.BottomCenter).safeDrawingPadding(),
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        InAppNotices.screenStarted()
    }

    override fun onStop() {
        // Reported before super.onStop, the reverse of onStart, which reports after super.
        InAppNotices.screenStopped()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Back on the guide: stop watching for the return and forget the pending one.
        SetupReturn.stopWatching(this)
        SetupReturn.clear(this)
    }

    override fun onDestroy() {
        // Make sure practice is not left marked active.
        BubblePractice.active = false
        super.onDestroy()
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, BubbleSetupActivity::class.java)

        fun open(context: Context) {
            try {
                // A non-activity context can only start an activity in a new task.
                context.startActivity(
                    intent(context)
                        .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                // Report the failure instead of crashing.
                CompanionRuntime.get(context).notice(R.string.companion_error, e)
            }
        }
    }
}
