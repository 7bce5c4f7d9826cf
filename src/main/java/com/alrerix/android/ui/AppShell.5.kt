/*
 * Composable hosts that connect the tech log viewer, the notices sheet and the bubble-setup notice
 * to their stores and to platform actions. TechLogHost reloads the log lines and the last crash
 * off the main thread each time its counter changes. NoticesHost collects notices, marks them seen
 * and checks whether an enabled bubble lacks permissions. Failures are logged or shown as notices
 * instead of being thrown.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.permissions.BubbleSetup
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.permissions.rememberPermissionGuide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun TechLogHost(close: () -> Unit) {
    val context = LocalContext.current
    // Reload counter: incrementing it restarts the LaunchedEffect keyed on it, which re-reads both
    // the log and the crash.
    var bump by remember { mutableIntStateOf(0) }
    var lines by remember { mutableStateOf<List<TechLog.Line>>(emptyList()) }
    var crash by remember {
        // Read synchronously so a stored crash appears on the first frame, before the effect runs.
        mutableStateOf<Pair<Long, String>?>(AppSettings.lastCrash(context))
    }
    // Reloads the log and the last crash whenever bump changes.
    LaunchedEffect(bump) {
        // The snapshot is taken on the IO dispatcher so reading the log never blocks the main
        // thread.
        lines = withContext(Dispatchers.IO) { TechLog.snapshot() }
        crash = AppSettings.lastCrash(context)
    }
    // Remembered per context so the callback keeps the same identity across recompositions.
    val onCopy = remember(context) {
        { text: String, confirmation: String? ->
            val copyError = copyLog(context, text)
            // A copy error wins, and the confirmation is shown only on success; a null
            // confirmation means a silent copy.
            when {
                copyError != null -> techLogFailed(copyError)
                confirmation != null -> InAppNotices.show(confirmation)
            }
        }
    }
    val onShare = remember(context) {
        { text: String ->
            shareLog(context, text)?.let(::techLogFailed)
            // Makes the lambda return Unit whatever the let expression yields.
            Unit
        }
    }
    val onDismissCrash = remember(context) {
        {
            AppSettings.dismissCrash(context)
            // Forces a re-read so the crash card reflects the dismissal.
            bump++
        }
    }
    TechLogSurface(
        lines = lines,
        crash = crash,
        nowMillis = System.currentTimeMillis(),
        actions = TechLogActions(
            onBack = close,
            onClear = { bump++ },
            onCopy = onCopy,
            onShare = onShare,
            onDismissCrash = onDismissCrash,
        ),
    )
}

/**
 * Each failure is both recorded in Notices and shown right away as an error message.
 */
private fun techLogFailed(message: String) {
    Notices.add(Notices.Level.ERROR, message)
    InAppNotices.show(message, error = true)
}

@Composable
private fun NoticesHost(close: () -> Unit) {
    val context = LocalContext.current
    val items by Notices.items.collectAsState()
    // Showing the sheet marks the current notices as seen.
    LaunchedEffect(items) { Notices.markSeen() }
    val guide = rememberPermissionGuide()
    // True only when the user consented to and enabled the overlay but a bubble permission is
    // missing. It is recomputed only when the guide's revision changes.
    val bubbleBroken = remember(guide.revision) {
        OverlayPrefs.hasConsent(context) &&
            OverlayPrefs.isEnabled(context) &&
            guide.permissions.bubbleMissing()
    }
    NoticesSheet(
        items = items,
        bubbleBroken = bubbleBroken,
        onBack = close,
        onCopy = remember(context) { { message: String -> copyText(context, message) } },
        onClear = Notices::clear,
        onOpenPermissions = remember(context) {
            {
                // If the guide can't be launched, the error is logged and the sheet stays open.
                try {
                    context.startActivity(PermissionGuideActivity.intent(context))
                } catch (error: Exception) {
                    TechLog.e("notices", "permission guide unavailable", error)
                }
            }
        },
    )
}

/**
 * Progress of the bubble setup for its notice, or null when the notice is hidden
 * or the setup state can't be read. Recomputed when the permission guide's
 * revision or the shell's setup revision changes.
 */
@Composable
private fun rememberBubbleSetupNotice(): Int? {
    val context = LocalContext.current
    val guide = rememberPermissionGuide()
    return remember(guide.revision, ShellNotices.setupRevision) {
        try {
            val steps = BubbleSetup.read(context, guide.permissions)
            if (BubbleSetup.noticeVisible(steps, OverlayPrefs.setupNoticeDismissed(context))) {
                BubbleSetup.progress(steps)
            } else {
                null
            }
        } catch (error: Exception) {
            // Any read failure hides the notice rather than breaking composition.
            TechLog.e("notices", "setup state unavailable", error)
            null
        }
    }
}
