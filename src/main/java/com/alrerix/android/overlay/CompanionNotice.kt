/*
 * Posts a tap-to-open notification about a companion process and reports whether it was shown. The
 * caller picks the text with message, then passes it with the process id to unsupported. The id's
 * hash is used as both the PendingIntent request code and the notification id, so a later notice
 * for the same process replaces the earlier one. Tapping opens MainActivity with the id in the
 * PROCESS_ID extra.
 */
package com.alrerix.android.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.StringRes
import com.alrerix.android.MainActivity
import com.alrerix.android.R
import com.alrerix.android.system.AppReturn

object CompanionNotice {
    const val PROCESS_ID = "com.alrerix.android.companion.PROCESS_ID"

    private const val CHANNEL = "alrerix-companion-results"

    /**
     * True on API 33 and above, so 32 gives false.
     */
    fun confirmsWriting(sdk: Int): Boolean = sdk >= Build.VERSION_CODES.TIRAMISU

    /**
     * The unconfirmed flag only matters when copied is true, so message(false, true) still yields
     * the kept text.
     */
    fun message(copied: Boolean, unconfirmed: Boolean = false): Int = when {
        copied && unconfirmed -> R.string.companion_unconfirmed_copied
        copied -> R.string.companion_unsupported_copied
        else -> R.string.companion_unsupported_kept
    }

    fun unsupported(context: Context, processId: String, @StringRes message: Int): Boolean {
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Returns false before creating the channel, so the caller learns that nothing was shown.
        if (!notifications.areNotificationsEnabled()) return false

        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.companion_results_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val requestId = processId.hashCode()
        // FLAG_UPDATE_CURRENT puts the newest extras into a PendingIntent that already exists with
        // the same request code.
        val opener = PendingIntent.getActivity(
            context,
            requestId,
            AppReturn.into(
                Intent(context, MainActivity::class.java)
                    .putExtra(PROCESS_ID, processId),
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = context.getString(message)
        notifications.notify(
            requestId,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setContentTitle(context.getString(R.string.companion_title))
                .setContentText(notice)
                .setStyle(Notification.BigTextStyle().bigText(notice))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(opener)
                .build(),
        )
        return true
    }
}
