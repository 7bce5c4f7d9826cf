/*
 * Posts a notification for a recovered transcription; tapping it broadcasts ACTION_COPY with the
 * full text to CopyTranscriptReceiver. notify first makes sure the channel exists. It then uses
 * the text's hash as both the pending-intent request code and the notification id, so posting the
 * same text again replaces its notification rather than adding one.
 */
package com.alrerix.android.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.alrerix.android.R

/**
 * Posts a notification holding a recovered transcription; tapping it copies the text
 * to the clipboard through [CopyTranscriptReceiver].
 */
object LateResultNotifier {
    private const val CHANNEL_ID = "alrerix-late-transcription"

    fun notify(context: Context, text: String) {
        // Blank or empty text posts nothing and does not create the channel.
        if (text.isBlank()) return
        ensureChannel(context)

        val copyIntent =
            Intent(context, CopyTranscriptReceiver::class.java).apply {
                action = CopyTranscriptReceiver.ACTION_COPY
                putExtra(CopyTranscriptReceiver.EXTRA_TEXT, text)
            }
        // FLAG_UPDATE_CURRENT makes a matching pending intent carry this call's extras, and
        // FLAG_IMMUTABLE keeps anyone else from filling in the intent.
        val copyPendingIntent =
            PendingIntent.getBroadcast(
                context,
                text.hashCode(),
                copyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // A 100-character text shows its first 80 characters plus an ellipsis, and a text of 80
        // characters or fewer shows as is.
        val preview = if (text.length > 80) text.take(80) + "…" else text

        // Secret visibility keeps the text off a secure lock screen, and auto-cancel removes the
        // notification once it is tapped.
        val notification =
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setContentTitle(context.getString(R.string.capture_ready))
                .setContentText(preview)
                // The expanded notification shows the full text.
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setAutoCancel(true)
                .setContentIntent(copyPendingIntent)
                .build()

        notificationManager(context).notify(text.hashCode(), notification)
    }

    /**
     * Creating a channel with an existing id only updates its name and description, so this runs
     * safely on every notify.
     */
    private fun ensureChannel(context: Context) {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.capture_recovery_title),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.capture_saved)
            }
        notificationManager(context).createNotificationChannel(channel)
    }

    private fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
