/*
 * Posts system notifications for two plan events, trial ended and credits exhausted, and only when
 * the play flag is true. trialEnded posts directly. creditsRead keeps a per-account out flag in
 * shared preferences, so the credits notice fires on the change to zero and is re-armed once
 * credits return. post creates the channel, returns quietly when notifications are disabled, and
 * opens the plan screen on tap.
 */
package com.alrerix.android.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.ui.Distribution

/**
 * The two things worth telling someone about their plan, as real notifications.
 *
 * Shown once per fact, and only on the Play channel.
 */
object PlanNotice {
    const val CHANNEL = "alrerix-plan"
    private const val PREFS = "alrerix-plan-notice"

    fun channel(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel =
            NotificationChannel(CHANNEL, context.getString(R.string.plan_notice_channel), NotificationManager.IMPORTANCE_DEFAULT)
        channel.setSound(null, null)
        channel.enableVibration(false)
        manager.createNotificationChannel(channel)
        return CHANNEL
    }

    /** The trial ended. */
    fun trialEnded(context: Context, play: Boolean = Distribution.play) {
        if (!play) return
        post(context, Event.TRIAL_ENDED)
    }

    /**
     * The quota hit zero. Fired once when it does, re-armed when it goes back
     * above zero.
     */
    fun creditsRead(
        context: Context,
        account: String,
        remaining: Long,
        used: Double,
        play: Boolean = Distribution.play,
    ) {
        if (!play) return
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val out = prefs.getBoolean("out:$account", false)
            // Example: remaining 0, used 12.5 and no flag stored posts once and stores the flag. A
            // later read with remaining 0 finds the flag and posts nothing, and remaining 40
            // clears it. Requiring used above zero keeps a zero quota that was never used silent.
            if (remaining <= 0 && used > 0 && !out) {
                prefs.edit().putBoolean("out:$account", true).apply()
                post(context, Event.CREDITS_OUT)
            } else if (remaining > 0 && out) {
                prefs.edit().putBoolean("out:$account", false).apply()
            }
        } catch (e: Exception) {
            TechLog.w("plan", "credits notice state not read", e)
        }
    }

    internal fun post(context: Context, event: Event) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Notifications off: say nothing.
            if (manager == null || !manager.areNotificationsEnabled()) return
            val body = context.getString(R.string.play_plan_web)
            // The event id is both the pending intent's request code and the notification id, so
            // each event replaces only its own earlier notice.
            val pending = PendingIntent.getActivity(
                context,
                event.id,
                SystemEntry.intent(context, "plan"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            manager.notify(
                event.id,
                Notification.Builder(context, channel(context))
                    .setSmallIcon(R.drawable.brand_symbol)
                    .setContentTitle(context.getString(event.title))
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build(),
            )
        } catch (e: Exception) {
            TechLog.w("plan", "plan notice not shown", e)
        }
    }

    enum class Event(val id: Int, val title: Int) {
        TRIAL_ENDED(4321, R.string.trial_ended_title),
        CREDITS_OUT(4322, R.string.play_credits_out_title),
    }
}
