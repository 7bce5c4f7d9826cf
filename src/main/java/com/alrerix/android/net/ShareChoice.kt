/*
 * Builds a system share chooser whose callback PendingIntent sends a broadcast to Picked once the
 * user picks a target. Picked then records a share event, plus an export event when the intent
 * carries an export family.
 */
package com.alrerix.android.net

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The system share sheet that records which share the user picked, together
 * with the export family when one is given.
 */
object ShareChoice {
    private const val EXPORT = "export"

    /** A chooser for [send] that counts what the user actually picks. Without
     *  an export family, only the share itself is counted. */
    fun chooser(
        context: Context,
        send: Intent,
        title: CharSequence,
        export: String? = null,
    ): Intent {
        // The request code is the family's hashCode, or 0 when there is none, so each family gets
        // its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when a matching one
        // exists.
        val picked = PendingIntent.getBroadcast(
            context,
            export?.hashCode() ?: 0,
            picked(context, export),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Intent.createChooser(send, title, picked.intentSender)
    }

    internal fun picked(context: Context, export: String?): Intent =
        Intent(context, Picked::class.java).apply {
            if (export != null) putExtra(EXPORT, export)
        }

    /** Counts only a share the user actually picked — never a cancelled sheet. */
    class Picked : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The export is counted only when the extra is present, but the share is counted on
            // every pick.
            intent.getStringExtra(EXPORT)?.let { UsageEvents.exported(it) }
            UsageEvents.shared()
        }
    }
}
