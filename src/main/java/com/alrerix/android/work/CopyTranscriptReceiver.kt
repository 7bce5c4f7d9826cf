/*
 * Handles the tap on a recovered-transcription notification. It checks the action, reads the text
 * extra, puts the text on the clipboard and records it in the in-app history. Below Android 13 it
 * also confirms the copy, either as an in-app notice or as a toast. The action and extra keys in
 * the companion object are what LateResultNotifier puts into its pending intent.
 */
package com.alrerix.android.work

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.ClipKind
import com.alrerix.android.overlay.ClipboardHistory
import com.alrerix.android.ui.InAppNotices

/** Copies a recovered transcription to the clipboard when its notification is tapped. */
class CopyTranscriptReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_COPY) return
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
        // A missing extra becomes an empty string through orEmpty, so a tap without text leaves
        // the clipboard unchanged.
        if (text.isEmpty()) return

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Alrerix", text))
        // Keep the copied text in the in-app history as well; a failure there is only logged.
        try {
            ClipboardHistory.record(context, text, ClipKind.DICTATED)
        } catch (e: Exception) {
            TechLog.w("clipboard", "recovered transcription not kept in the history", e)
        }
        // Only below Android 13 does the app confirm the copy itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // When InAppNotices.appShown is true the confirmation goes through InAppNotices,
            // otherwise through a short toast.
            if (InAppNotices.appShown) {
                InAppNotices.show(context.getString(R.string.library_copied))
            } else {
                Toast.makeText(context, R.string.library_copied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val ACTION_COPY = "com.alrerix.android.action.COPY_TRANSCRIPT"
        const val EXTRA_TEXT = "text"
    }
}
