/*
 * Builds the intents through which launcher shortcuts and an ongoing notification open the app at
 * a chosen entry, and decides whether that notification is posted. Every entry intent comes from
 * intent, which tags MainActivity with the entry string both as an extra and inside the action,
 * and read accepts only known entries back. refreshNotice rebuilds the notification from overlay
 * settings, the stored token, the hidden flag in SharedPreferences, the overlay permission and
 * auto-write state. It must be called again whenever any of these change, and setNotice writes the
 * flag before calling it.
 */
package com.alrerix.android.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.MainActivity
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.AuthStore
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.BubbleHost
import com.alrerix.android.overlay.OverlayPrefs

/**
 * Ways the system opens the app directly: launcher shortcuts and the fixed notice. Each carries
 * one of a fixed set of entry strings in [EXTRA], and every activity intent goes through
 * [AppReturn].
 */
object SystemEntry {
    /**
     * Used both as the extra key and as the prefix of each entry intent's action.
     */
    const val EXTRA = "com.alrerix.android.ENTRY"

    const val DICTATE = "dictate"
    const val NOTE = "note"
    const val MEETING = "meeting"
    const val ASSISTANT = "assistant"
    const val TRANSLATE = "translate"
    const val READ = "read"
    const val ACTIVITY = "activity"
    const val PLAN = "plan"
    const val FILE = "file"

    /**
     * read drops any string outside this set, so a stray or unknown extra yields null rather than
     * an entry.
     */
    private val entries =
        setOf(DICTATE, NOTE, MEETING, ASSISTANT, TRANSLATE, READ, ACTIVITY, PLAN, FILE)

    /**
     * Compose snapshot state, so composables that read it recompose when it is set; it starts as
     * null.
     */
    var request by mutableStateOf<String?>(null)

    /**
     * A null intent, a missing extra or an unknown value all give null; the match is exact, so
     * "dictate" passes and "Dictate" does not.
     */
    fun read(intent: Intent?): String? {
        val entry = intent?.getStringExtra(EXTRA) ?: return null
        return entry.takeIf(entries::contains)
    }

    /**
     * Extras do not count when Android compares intents, so the per-entry action, for example
     * "com.alrerix.android.ENTRY.note", is what keeps each entry's pending intent and shortcut
     * intent apart.
     */
    fun intent(context: Context, entry: String): Intent =
        Intent(context, MainActivity::class.java)
            .setAction("$EXTRA.$entry")
            .putExtra(EXTRA, entry)
            .let(AppReturn::into)

    /**
     * FLAG_UPDATE_CURRENT refreshes an existing matching pending intent in place; each notice
     * action passes its own request code.
     */
    private fun activity(context: Context, entry: String, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            code,
            intent(context, entry),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Publishes four dynamic shortcuts whose ids are their entry strings, so a later call replaces
     * them; a missing ShortcutManager returns quietly and any failure is logged, not thrown.
     */
    fun publishShortcuts(context: Context) {
        try {
            val manager = context.getSystemService(ShortcutManager::class.java) ?: return
            // Rank follows list order, so dictate gets 0 and assistant gets 3.
            val shortcuts = listOf(
                Triple(DICTATE, R.string.system_dictate, R.drawable.shortcut_mic),
                Triple(NOTE, R.string.system_new_note, R.drawable.shortcut_note_add),
                Triple(MEETING, R.string.system_record_meeting, R.drawable.shortcut_groups),
                Triple(ASSISTANT, R.string.system_ask_ai, R.drawable.shortcut_auto_awesome),
            ).mapIndexed { index, (entry, label, icon) ->
                ShortcutInfo.Builder(context, entry)
                    .setShortLabel(context.getString(label))
                    .setIcon(Icon.createWithResource(context, icon))
                    .setIntent(intent(context, entry))
                    .setRank(index)
                    .build()
            }
            manager.setDynamicShortcuts(shortcuts)
        } catch (e: Exception) {
            TechLog.e("system", "launcher shortcuts not published", e)
        }
    }

    // --- the fixed notice ---------------------------------------------------------------------

    private const val PREFS = "alrerix-system"
    /**
     * Stored inverted so that a missing key reads as shown.
     */
    private const val HIDDEN = "noticeHidden"
    /**
     * Creating a channel that already exists is harmless, so refreshNotice recreates it on every
     * post.
     */
    private const val CHANNEL = "alrerix-bubble-on"
    private const val NOTICE_ID = 4310

    /**
     * Broadcast actions delivered to NoticeReceiver from the notice buttons.
     */
    const val HIDE = "com.alrerix.android.notice.HIDE"
    const val LAST = "com.alrerix.android.notice.LAST"

    const val BUBBLE = "com.alrerix.android.notice.BUBBLE"

    /**
     * Mode 0 is MODE_PRIVATE; true unless the hidden flag was written.
     */
    fun noticeShown(context: Context): Boolean =
        !context.getSharedPreferences(PREFS, 0).getBoolean(HIDDEN, false)

    /** Returns false when the flag could not be written; the notice is then left as it was. */
    fun setNotice(context: Context, shown: Boolean): Boolean {
        // commit writes synchronously and reports success, which is why the notice is refreshed
        // only after a confirmed write.
        val saved = context.getSharedPreferences(PREFS, 0).edit().putBoolean(HIDDEN, !shown).commit()
        if (saved) refreshNotice(context)
        return saved
    }

    /** Posts or cancels the fixed notice to match the current settings. */
    fun refreshNotice(context: Context) {
        // Any failed condition cancels the notice; the checks run before the channel or builder is
        // touched.
        try {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (!OverlayPrefs.isEnabled(context) || !OverlayPrefs.hasConsent(context)) {
                manager.cancel(NOTICE_ID)
                return
            }
            if (AuthStore.token(context) == null) {
                manager.cancel(NOTICE_ID)
                return
            }
            if (!noticeShown(context)) {
                manager.cancel(NOTICE_ID)
                return
            }
            val allowed = Settings.canDrawOverlays(context)
            val capturing = AutoWrite.connected
            // The bubble counts as concealed only while auto-write is not connected.
            val concealed = !capturing && BubbleHost.hidden(context)
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.system_notice_channel),
                    NotificationManager.IMPORTANCE_MIN,
                ),
            )
            // All notice broadcasts go to NoticeReceiver and differ by action and request code.
            fun pending(action: String, code: Int) = PendingIntent.getBroadcast(
                context,
                code,
                Intent(context, NoticeReceiver::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // Without the overlay permission the notice says the bubble is paused.
            val notice = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.brand_symbol)
                .setContentTitle(
                    context.getString(
                        when {
                            // A missing permission wins: with allowed false and concealed true,
                            // the paused title is shown.
                            !allowed -> R.string.system_notice_paused_title
                            concealed -> R.string.system_notice_hidden_title
                            else -> R.string.system_notice_title
                        },
                    ),
                )
                .setContentText(
                    context.getString(
                        if (allowed) R.string.system_notice_text else R.string.system_notice_paused_overlay,
                    ),
                )
                .setContentIntent(AppReturn.pending(context))
                .setOngoing(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PRIVATE)

            // No bubble toggle while auto-write is connected.
            if (!capturing && allowed) {
                // Added before the other actions so it comes first; its label flips between show
                // and hide with concealed.
                notice.addAction(
                    action(
                        context,
                        if (concealed) R.string.system_show_bubble else R.string.system_hide_bubble,
                        pending(BUBBLE, 45),
                    ),
                )
            }
            // Dictate and translate open the app directly; last dictation and hide go out as
            // broadcasts.
            notice
                .addAction(action(context, R.string.system_dictate, activity(context, DICTATE, 41)))
                .addAction(action(context, R.string.system_translate, activity(context, TRANSLATE, 42)))
                .addAction(action(context, R.string.system_last_dictation, pending(LAST, 43)))
                .addAction(action(context, R.string.system_hide, pending(HIDE, 44)))
            // Posting again under the same id replaces the earlier notice.
            manager.notify(NOTICE_ID, notice.build())
        } catch (e: Exception) {
            TechLog.e("system", "fixed notice not updated", e)
        }
    }

    /**
     * Actions carry no icon, only a title.
     */
    private fun action(context: Context, title: Int, intent: PendingIntent) =
        Notification.Action.Builder(null, context.getString(title), intent).build()

    /**
     * check throws IllegalStateException when the hidden flag could not be written.
     */
    internal fun hide(context: Context) = setNotice(context, false).let { check(it) }
}
