/*
 * Hosts the permission guide screen in its own activity, with the in-app notice host layered at
 * the bottom inside the safe drawing area. Callers build the launch intent through the companion,
 * which stores whether the guide is for reminders or for the bubble. The screen is limited to the
 * overlay permission unless reminders were requested. Start and stop are reported to InAppNotices
 * so it knows this screen is showing.
 */
package com.alrerix.android.permissions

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
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.NoticeHost
import com.alrerix.android.ui.AlrerixTheme

class PermissionGuideActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlrerixTheme {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    PermissionGuideScreen(
                        overlayOnly = intent.getStringExtra(PURPOSE) != PURPOSE_REMINDERS,
                        onBack = ::finish,
                    )
                    NoticeHost(
                        InAppNotices.host,
                        Modifier
                            .align(Alignment.BottomCenter)
                            .safeDrawingPadding(),
                    )
                }
            }
        }
    }

    companion object {
        fun intent(context: Context, reminders: Boolean = false): Intent =
            Intent(context, PermissionGuideActivity::class.java)
                .putExtra(PURPOSE, if (reminders) PURPOSE_REMINDERS else PURPOSE_BUBBLE)
        private const val PURPOSE = "purpose"
        private const val PURPOSE_BUBBLE = "bubble"
        private const val PURPOSE_REMINDERS = "reminders"
    }

    override fun onStart() {
        super.onStart()
        // Paired with screenStopped in onStop: reported after super here and before super there.
        InAppNotices.screenStarted()
    }

    override fun onStop() {
        InAppNotices.screenStopped()
        super.onStop()
    }

}
