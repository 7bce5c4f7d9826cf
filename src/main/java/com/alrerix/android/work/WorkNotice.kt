/*
 * Builds the ongoing notifications that let transcription and assistant work run in the
 * foreground, and wraps the move to the foreground so that its failure is only logged. Both public
 * builders go through info. info makes sure a low-importance channel exists, then builds an
 * indeterminate, private notice that opens the app when tapped. It pairs that notice with a fixed
 * notification ID.
 */
package com.alrerix.android.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.ForegroundInfo
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.system.AppReturn
import java.util.concurrent.CancellationException

object WorkNotice {
  /**
   * There is one fixed ID per kind of work, so a repeated call updates the same notice instead of
   * stacking a new one.
   */
  const val TRANSCRIPTION = 4301
  const val ASSISTANT = 4302
  private const val TRANSCRIPTION_CHANNEL = "alrerix-transcription"
  private const val ASSISTANT_CHANNEL = "alrerix-assistant-work"

  fun transcription(context: Context, text: String): ForegroundInfo =
    info(context, TRANSCRIPTION, TRANSCRIPTION_CHANNEL,
      R.string.transcription_channel, text)

  fun assistant(context: Context): ForegroundInfo = info(
    context,
    ASSISTANT,
    ASSISTANT_CHANNEL,
    R.string.background_assistant_channel,
    context.getString(R.string.background_assistant_working),
  )

  /**
   * Runs [start]; a failure to move the work to the foreground is logged
   * instead of thrown. Cancellation still propagates.
   */
  fun attempt(context: Context, start: () -> Unit) {
    try {
      start()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      TechLog.init(context)
      TechLog.w("work", "Work not moved to the foreground", e)
    }
  }

  private fun info(
    context: Context,
    id: Int,
    channel: String,
    channelName: Int,
    text: String,
  ): ForegroundInfo {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // This runs on every build; re-creating an existing channel ID does not change its importance,
    // so in effect the channel is registered once.
    manager.createNotificationChannel(
      NotificationChannel(
        channel,
        context.getString(channelName),
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    val notification = Notification.Builder(context, channel)
      .setSmallIcon(R.drawable.brand_symbol)
      .setContentTitle("Alrerix")
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .setProgress(0, 0, true)
      .setContentIntent(AppReturn.pending(context))
      .setOngoing(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .build()
    // The data-sync service type is passed only from Android Q on, where ForegroundInfo accepts a
    // type.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(id, notification)
    }
  }
}
