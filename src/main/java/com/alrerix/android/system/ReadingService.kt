/*
 * Foreground service that keeps read-aloud running and mirrors SpeechPlayer in an ongoing
 * notification. follow is called on every player state change and starts the service. Each start
 * runs onStartCommand, which applies any pause, resume or stop action, re-posts the notice for the
 * current state, and stops the service once the player is idle. The running flag, set in onCreate
 * and cleared on stop or destroy, lets follow choose between a plain start and a foreground start.
 */
package com.alrerix.android.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.SpeechPlayer

/**
 * Keeps read-aloud alive in the foreground while it speaks.
 */
class ReadingService : Service() {
    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> SpeechPlayer.pause()
            ACTION_RESUME -> SpeechPlayer.resume()
            ACTION_STOP -> SpeechPlayer.stop()
        }
        val state = SpeechPlayer.state
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // After startForegroundService the system expects startForeground within a time
                // limit, so it runs on every start, even when the player is already idle. On
                // Android Q and later the media playback type is declared.
                startForeground(NOTICE, notice(this, state), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTICE, notice(this, state))
            }
        } catch (e: Exception) {
            // Log why the foreground start failed.
            TechLog.init(this)
            TechLog.w("reading", "Reading not kept in the foreground", e)
        }
        // stopSelfResult returns false when a newer start is pending, so the service stays up for
        // it. Only when this start is the latest is the flag cleared and the notice removed.
        if (state == SpeechPlayer.State.Idle && stopSelfResult(startId)) {
            running = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // Not sticky: if the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTICE = 4303
        private const val CHANNEL = "alrerix-reading"
        const val ACTION_PAUSE = "com.alrerix.android.reading.PAUSE"
        const val ACTION_RESUME = "com.alrerix.android.reading.RESUME"
        const val ACTION_STOP = "com.alrerix.android.reading.STOP"

        /**
         * Running right now: it was created and has not been destroyed yet.
         */
        @Volatile
        internal var running: Boolean = false

        /**
         * The notice mirrors the player. Called on every state change so the
         * pause and resume buttons never lie.
         */
        fun follow(context: Context, state: SpeechPlayer.State) {
            val app = context.applicationContext
            try {
                when {
                    // A running service gets a plain start, which only refreshes its notice.
                    // startForegroundService, which obliges the service to go foreground, is used
                    // only when it is stopped and the player is not idle.
                    running -> app.startService(Intent(app, ReadingService::class.java))
                    // Idle with no service running: nothing to show.
                    state == SpeechPlayer.State.Idle -> Unit
                    else -> app.startForegroundService(Intent(app, ReadingService::class.java))
                }
            } catch (e: Exception) {
                // Log why the notice could not be updated.
                TechLog.init(app)
                TechLog.w("reading", "Reading notice not updated", e)
            }
        }

        internal fun notice(context: Context, state: SpeechPlayer.State): android.app.Notification {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.background_reading_channel), NotificationManager.IMPORTANCE_LOW),
            )
            val text = context.getString(
                when (state) {
                    SpeechPlayer.State.Paused -> R.string.background_reading_paused
                    SpeechPlayer.State.Loading -> R.string.background_reading_loading
                    else -> R.string.background_reading_playing
                },
            )
            val builder = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.brand_symbol)
                .setContentTitle("Alrerix")
                .setContentText(text)
                // Tapping the notice returns to the app.
                .setContentIntent(AppReturn.pending(context))
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)

            // Loading shows an indeterminate bar. Paused offers Resume and Playing offers Pause,
            // so the buttons match the state; Stop is always present.
            if (state == SpeechPlayer.State.Loading) {
                builder.setProgress(0, 0, true)
            }
            if (state == SpeechPlayer.State.Paused) {
                builder.addAction(action(context, ACTION_RESUME, R.string.capture_resume, 21))
            }
            if (state == SpeechPlayer.State.Playing) {
                builder.addAction(action(context, ACTION_PAUSE, R.string.capture_pause, 22))
            }
            builder.addAction(action(context, ACTION_STOP, R.string.capture_stop, 23))
            return builder.build()
        }

        /**
         * Each button is a PendingIntent to this service carrying its action with its own request
         * code; a tap reaches onStartCommand as that action.
         */
        private fun action(context: Context, action: String, label: Int, code: Int): Notification.Action =
            Notification.Action.Builder(
                null,
                context.getString(label),
                PendingIntent.getService(
                    context,
                    code,
                    Intent(context, ReadingService::class.java).setAction(action),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            ).build()
    }
}
