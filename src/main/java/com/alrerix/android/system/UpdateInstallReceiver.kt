/*
 * Receives installer results and package-replaced broadcasts and hands them to ApkInstaller.
 * sender builds the IntentSender given to a PackageInstaller session, tagging it with whether the
 * user was already asked, and onReceive unpacks the status, message, confirmation intent and that
 * flag.
 */
package com.alrerix.android.system

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import com.alrerix.android.diagnostics.TechLog

/**
 * The PackageInstaller answers here; [ApkInstaller] decides what follows. This class only routes.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    companion object {
        private const val ASKED = "com.alrerix.android.update.ASKED"

        /**
         * The session id is the request code, so each session gets its own pending intent.
         */
        fun sender(context: Context, session: Int, asked: Boolean): IntentSender =
            PendingIntent.getBroadcast(
                context,
                session,
                Intent(context, UpdateInstallReceiver::class.java)
                    .setPackage(context.packageName)
                    .putExtra(ASKED, asked),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The installer adds status extras to the intent, so it must be mutable;
                        // before Android 12 no flag is needed for that.
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    },
            ).intentSender
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                // The package-replaced broadcast carries no installer status and takes a separate
                // path.
                ApkInstaller.onReplaced(context.applicationContext)
                return
            }
            val confirm =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // When user action is needed, EXTRA_INTENT holds the confirmation screen to
                    // launch; otherwise it is null.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
            ApkInstaller.onStatus(
                context.applicationContext,
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                confirm,
                intent.getBooleanExtra(ASKED, false),
            )
        } catch (e: Exception) {
            // Errors are logged and not rethrown.
            TechLog.e("update", "installer answer failed", e)
        }
    }
}
