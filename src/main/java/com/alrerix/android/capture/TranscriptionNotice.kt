/*
 * Builds and posts transcription notifications on one low-importance channel. Every entry point
 * goes through manager, which creates the channel before anything is built or posted. running only
 * builds the ongoing notice and update posts it under the untagged RUNNING id, so each update
 * replaces the last one. failed and ready post straight away, tagged with the capture id, and
 * catch and log every exception so a notice that cannot be shown never fails the caller.
 */
package com.alrerix.android.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrerix.android.MainActivity
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.system.AppReturn
import com.alrerix.android.system.SystemEntry

/**
 * Notifications for a transcription that is running, has failed or is ready.
 */
object TranscriptionNotice {

    /**
     * Every builder here uses this channel id, and manager creates the channel under the same id.
     */
    const val CHANNEL = "alrerix-transcription"

    /**
     * READY and FAILED are posted with the capture id as tag, so one capture can show a failed
     * notice and a ready notice at once.
     */
    private const val READY = 4302
    const val FAILED = 4303

    /**
     * Posted without a tag, so only one running notice exists at a time.
     */
    const val RUNNING = 4301

    /**
     * Runs on every call; creating a channel that already exists keeps it and only refreshes its
     * name.
     */
    private fun manager(context: Context): NotificationManager {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Low importance: shown without sound.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, context.getString(R.string.transcription_channel), NotificationManager.IMPORTANCE_LOW,
            ),
        )
        return manager
    }

    /**
     * The ongoing notice of a running transcription, with a progress line that
     * stays indeterminate until a percentage is known.
     */
    fun running(
        context: Context,
        title: String?,
        percent: Int?,
        retrying: Boolean = false,
    ): Notification {
        // Called only so the channel exists before the builder below uses it.
        manager(context)
        // A retry takes precedence over the title; without a title the body names the audio in
        // general.
        val body = when {
            retrying -> context.getString(R.string.cui_retrying)
            title != null -> context.getString(R.string.transcription_running, title)
            else -> context.getString(R.string.transcription_running_audio)
        }
        // For example, percent 40 shows a 40 of 100 bar, while null or 0 shows an indeterminate
        // bar.
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.brand_symbol)
            .setContentTitle("Alrerix")
            .setContentText(body)
            // Indeterminate until a percentage above zero arrives.
            .setProgress(100, percent ?: 0, percent == null || percent == 0)
            .setOnlyAlertOnce(true)
            .setContentIntent(AppReturn.pending(context))
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
    }

    /**
     * Errors from posting are logged as warnings and not rethrown.
     */
    fun update(
        context: Context,
        notice: Notification,
    ) {
        try {
            manager(context).notify(RUNNING, notice)
        } catch (error: Exception) {
            TechLog.w("capture", "Transcription notice not updated", error)
        }
    }

    /**
     * Tells that a transcription failed; a tap opens Activity.
     */
    fun failed(
        context: Context,
        captureId: String,
        title: String?,
        link: Boolean = false,
    ) {
        try {
            // The request code comes from the capture id's hash, and FLAG_UPDATE_CURRENT lets a
            // repeat failure for the same capture refresh its existing PendingIntent.
            val open =
                PendingIntent.getActivity(
                    context,
                    captureId.hashCode(),
                    SystemEntry.intent(context, "activity"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val notice =
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.brand_symbol)
                    // Names the audio when it has a title.
                    .setContentTitle(
                        if (title.isNullOrBlank()) {
                            tr(
                                "No se pudo transcribir el audio",
                                "The audio could not be transcribed",
                            )
                        } else {
                            tr(
                                "No se pudo transcribir {0}",
                                "{0} could not be transcribed",
                                title,
                            )
                        },
                    )
                    .setContentText(
                        when {
                            // The link flag only changes the body, saying the link is kept instead
                            // of the audio.
                            link -> tr(
                                "El enlace se conserva. Toca para ver en Actividad qué pasó y qué hacer.",
                                "The link is kept. Tap to see in Activity what happened and what to do.",
                            )
                            else -> tr(
                                "El audio sigue guardado. Toca para ver en Actividad qué pasó y qué hacer.",
                                "The audio is still saved. Tap to see in Activity what happened and what to do.",
                            )
                        },
                    )
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build()
            // One per capture, so two failures do not overwrite each other.
            manager(context).notify(captureId, FAILED, notice)
        } catch (error: Exception) {
            // Only logged, so the caller carries on as if the notice had been shown.
            TechLog.w("capture", "Transcription failure notice not shown", error)
        }
    }

    /**
     * Tells that a transcript is ready; a tap opens its note.
     */
    fun ready(
        context: Context,
        captureId: String,
        noteId: String,
        title: String,
    ) {
        try {
            // The tap opens MainActivity on a note deep link built from noteId, wrapped by
            // AppReturn.into.
            val open =
                PendingIntent.getActivity(
                    context,
                    captureId.hashCode(),
                    AppReturn.into(
                        Intent(context, MainActivity::class.java)
                            .setData(Uri.parse("alrerix://ref/v1/note/$noteId")),
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val notice =
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.brand_symbol)
                    .setContentTitle(context.getString(R.string.transcription_done))
                    .setContentText(context.getString(R.string.transcription_done_body, title))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build()
            // Shares the capture tag with failed but uses a different id, so it does not replace a
            // failure notice for the same capture.
            manager(context).notify(captureId, READY, notice)
        } catch (error: Exception) {
            // As with failed, a notice that cannot be shown is only logged.
            TechLog.w("capture", "Transcription ready notice not shown", error)
        }
    }
}
