/*
 * Handles the three action broadcasts from the app's notice: hiding the notice through
 * SystemEntry, flipping the bubble's hidden flag, and copying the last dictation through the
 * companion runtime. Any other action does nothing.
 */
package com.alrerix.android.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.BubbleHost
import com.alrerix.android.overlay.CompanionRuntime

/**
 * The notice's Hide button, its bubble toggle, and its last-dictation action.
 * Every error caught here is logged.
 */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                "com.alrerix.android.notice.HIDE" -> SystemEntry.hide(context)
                "com.alrerix.android.notice.BUBBLE" -> BubbleHost.setHidden(context, !BubbleHost.hidden(context))
                "com.alrerix.android.notice.LAST" -> {
                    // goAsync keeps the receiver alive until the copy finishes.
                    val pending = goAsync()
                    // The completion handler runs however the copy ends, including failure or
                    // cancellation, so the held broadcast is always finished.
                    CompanionRuntime.get(context).copyLast().invokeOnCompletion { pending.finish() }
                }
            }
        } catch (e: Exception) {
            TechLog.e("system", "notice action failed", e)
        }
    }
}
