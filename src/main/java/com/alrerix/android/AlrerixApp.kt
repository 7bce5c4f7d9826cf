/*
 * Sets up the application at launch. CodeText is installed in every process, while the remaining
 * steps run only when AppProcess reports the main process: usage counts, recovery of a leftover
 * meeting entry, bubble watching, and a link from the speech player to the reading service. Slower
 * work is moved to named background threads: logging exit causes and, when an account exists,
 * recovering batch copies and resuming transcriptions.
 */
package com.alrerix.android

import android.app.Application
import android.os.Build
import com.alrerix.android.system.AppProcess

/**
 * Application entry point; also supplies the WorkManager configuration,
 * naming the default process after the application's own process.
 */
class AlrerixApp :
    Application(),
    androidx.work.Configuration.Provider {
    /**
     * A new Configuration is built on every read of this property, and packageName is used
     * whenever applicationInfo.processName is null.
     */
    override val workManagerConfiguration: androidx.work.Configuration
        get() =
            androidx.work.Configuration
                .Builder()
                .setDefaultProcessName(applicationInfo.processName ?: packageName)
                .build()

    override fun onCreate() {
        super.onCreate()
        // CodeText is installed before the process check, so it also runs in secondary processes.
        com.alrerix.android.i18n.CodeText
            .install(this)
        // The rest of the setup runs only in the main process.
        if (AppProcess.isMain(this)) {
            com.alrerix.android.net.UsageCounts
                .install(this)
            // A meeting entry left behind by a previous run is recovered
            // here; a failure is only logged.
            try {
                // store(this) is evaluated first and passed to recover; both calls sit inside the
                // try, so a failure in either one is logged and launch continues.
                com.alrerix.android.meeting.EntryMeasure
                    .recover(
                        com.alrerix.android.meeting.EntryMeasure
                            .store(this),
                    )
            } catch (e: Exception) {
                com.alrerix.android.diagnostics.TechLog
                    .w("usage", "meeting entry not recovered: ${e.message}")
            }
            com.alrerix.android.overlay.BubbleHost
                .watch(this)
            // Keeps the reading service in step with the player state.
            com.alrerix.android.net.SpeechPlayer.watcher = {
                com.alrerix.android.system.ReadingService
                    .follow(this, it)
            }
            // This nested check repeats the process test through the process name; below API 28 it
            // always passes.
            if (isMainProcess()) {
                // Exit reasons since the last launch are logged on a background thread.
                Thread({ com.alrerix.android.diagnostics.ExitCauses.logSinceLastLaunch(this) }, "exit-reasons").start()
            }
            // The account lookup runs on the calling thread, and the background thread starts only
            // when an account is present.
            if (com.alrerix.android.net.NotesRepository
                    .account(this) != null
            ) {
                // Recovers pending batch copies and resumes pending
                // transcriptions off the main thread; a resume failure
                // is only logged.
                Thread(
                    {
                        // This call sits outside the try, so if it throws, the thread ends before
                        // resume is reached.
                        com.alrerix.android.net.BatchCopy
                            .recover(this)
                        try {
                            com.alrerix.android.capture.CaptureUiRepository
                                .resume(this)
                        } catch (e: Exception) {
                            com.alrerix.android.diagnostics.TechLog
                                .e("capture", "Pending transcriptions not resumed at launch", e)
                        }
                    },
                    "capture-resume",
                ).start()
            }
        }
    }

    /**
     * On API 28 and later, the runtime process name is compared with packageName; earlier versions
     * return true without checking.
     */
    private fun isMainProcess(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        return Application.getProcessName() == packageName
    }
}
