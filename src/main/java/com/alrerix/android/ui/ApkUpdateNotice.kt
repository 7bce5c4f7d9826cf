/*
 * Composables that surface an app update: a watcher that refreshes update state each time the app
 * returns to the foreground, an inline card, an important-update dialog, a required-update screen,
 * an install-permission prompt and a settings row. They hold almost no state of their own. They
 * read and change shared state in ApkUpdate, ApkInstaller and UpdateGate. recording() subscribes
 * to the capture, overlay and meeting flows, so every notice recomposes when recording starts or
 * stops. Every download starts through downloadApk. For a mandatory update, UpdateGate.browsing
 * decides which is shown: the full required screen, or the small bar in the inline card.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleStartEffect
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.meeting.MeetingBus
import com.alrerix.android.overlay.OverlayDictationService
import com.alrerix.android.system.ApkInstaller
import com.alrerix.android.system.ApkRelease
import com.alrerix.android.system.ApkUpdate
import com.alrerix.android.system.ApkUpdateWorker
import com.alrerix.android.system.UpdateGate
import com.alrerix.android.system.UpdateNotice
import kotlinx.coroutines.launch

/** Keeps the apk update state fresh each time the app comes back to the foreground. */
@Composable
fun ApkUpdateWatcher() {
    // With updates disabled, nothing is marked, scheduled, resumed or checked.
    if (!ApkUpdate.enabled) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The block runs on every lifecycle start, so it runs again each time the app comes back. The
    // Unit key keeps recomposition from restarting it.
    LifecycleStartEffect(Unit) {
        // The application context goes to these long-lived helpers so they never hold on to the
        // Activity.
        ApkUpdate.markOpened(context.applicationContext)
        ApkUpdateWorker.schedule(context.applicationContext)
        ApkInstaller.onReturn(context.applicationContext)
        // The check started here is cancelled when the app leaves the foreground, and a ready
        // update is handed to the install while away.
        val job = scope.launch { ApkUpdate.onAppOpen(context.applicationContext) }
        ApkUpdateStopOrDispose(this, job, context.applicationContext)
    }
}

/** Starts the download and install of this release. */
internal fun downloadApk(context: Context, release: ApkRelease) = ApkInstaller.start(context, release)

/**
 * Is something being recorded? Subscribes to the capture, overlay and meeting state so
 * the caller recomposes when any of them changes, then asks the installer.
 */
@Composable
private fun recording(): Boolean {
    // The collected values are thrown away. Reading them here only subscribes the caller, so
    // ApkInstaller.capturing() is asked again whenever one of the three states changes.
    CaptureService.state.collectAsState().value
    OverlayDictationService.elapsed.collectAsState().value
    MeetingBus.state.collectAsState().value
    return ApkInstaller.capturing()
}

/**
 * Maps an installer phase to what the card or screen draws. onLeave only affects Ready;
 * NeedsPermission always draws a plain Ready. For example, Downloading with a fraction of 0.4
 * becomes Downloading(0.4).
 */
internal fun ApkInstaller.Phase.view(onLeave: Boolean = false): UpdateView = when (this) {
    ApkInstaller.Phase.Idle -> UpdateView.Offer
    is ApkInstaller.Phase.Downloading -> UpdateView.Downloading(fraction)
    ApkInstaller.Phase.Ready -> UpdateView.Ready(onLeave = onLeave)
    ApkInstaller.Phase.NeedsPermission -> UpdateView.Ready()
    ApkInstaller.Phase.Installing -> UpdateView.Installing
}

/**
 * The inline update card. For a mandatory update it only shows the required bar, and
 * only while the required screen has been set aside.
 */
@Composable
fun ApkUpdateInline() {
    // recording() is called before the early return, so the subscription stays in place while no
    // release is available.
    val capturing = recording()
    val apk = ApkUpdate.available ?: return
    val context = LocalContext.current
    if (ApkUpdate.mandatory) {
        // The bar brings the required screen back and starts the download.
        if (UpdateGate.browsing) UpdateRequiredBar {
            UpdateGate.browsing = false
            downloadApk(context, apk)
        }
        return
    }

    // Everything below applies only to optional updates.
    val phase = ApkInstaller.phase
    // Stay hidden while recording, unless a download is already under way.
    if (capturing && phase !is ApkInstaller.Phase.Downloading) return
    // The silent flag feeds both the show decision and the Ready view's onLeave.
    val silent = ApkInstaller.silent(context)
    // Only true when the notice level resolves to Inline for the current recording state.
    val visible = ApkUpdate.visible(ApkUpdate.notice, capturing) == UpdateNotice.Inline
    if (!ApkInstaller.noticeShows(
            phase,
            requested = ApkInstaller.requested,
            silent = silent,
            failed = ApkInstaller.failure != null,
            offered = visible,
        )
    ) {
        return
    }
    // Skip calls ApkUpdate.later() and also hides the installer's notice, so the card does not
    // come back for this release right away.
    UpdateNoticeCard(
        version = apk.version,
        view = phase.view(onLeave = silent),
        failure = ApkInstaller.failure,
        onUpdate = { downloadApk(context, apk) },
        onLater = {
            ApkUpdate.later()
            ApkInstaller.hide()
        },
        onCancel = { ApkInstaller.cancel() },
    )
}

/**
 * Shows the release as a dialog. A mandatory update gets the required screen unless the user is
 * browsing. An optional update gets an AlertDialog only when its notice level resolves to
 * Important. Every exit from that dialog calls snooze, and Update also starts the download.
 */
@Composable
fun ApkUpdateDialog() {
    val capturing = recording()
    val apk = ApkUpdate.available ?: return
    if (ApkUpdate.mandatory) {
        val context = LocalContext.current
        // Once the recording ends, the installer may carry on with the update.
        LaunchedEffect(capturing) {
            // The effect restarts each time capturing changes. It acts only when capturing is
            // false, which also covers the first composition when nothing is being recorded.
            if (!capturing) ApkInstaller.afterRecording(context)
        }
        // Setting UpdateGate.browsing hides this screen on the next recomposition. ApkUpdateInline
        // then shows the bar that brings it back.
        if (ApkUpdate.blocks(mandatory = true, recording = capturing) && !UpdateGate.browsing) {
            ApkUpdateRequiredDialog(apk)
        }
        return
    }
    if (ApkUpdate.visible(ApkUpdate.notice, capturing) != UpdateNotice.Important) return
    val context = LocalContext.current
    val nc = LocalNotesPalette.current
    // A missing reason in either language becomes an empty string before it reaches et.
    val reason = et(apk.reasonEs.orEmpty(), apk.reasonEn.orEmpty())
    AlertDialog(
        onDismissRequest = { ApkUpdate.snooze(context) },
        title = {
            DialogWindowMotion()
            NText(et("Actualiza Alrerix a la {0}", "Update Alrerix to {0}", apk.version), size = 20, weight = FontWeight.SemiBold)
        },
        text = {
            Column {
                // Spanish and English reason texts are always passed together to et, like every
                // other text here.
                NText(reason, size = 14, color = nc.text)
                NText(
                    et(
                        "Se descarga e instala encima de esta. Tus notas se conservan.",
                        "It downloads and installs over this one. Your notes are kept.",
                    ),
                    size = 14, color = nc.sec, modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    ApkUpdate.snooze(context)
                    downloadApk(context, apk)
                },
                modifier = Modifier.heightIn(min = 48.dp).testTag("apk-update-download"),
            ) { NText(et("Actualizar", "Update"), size = 14, color = nc.primary, weight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = { ApkUpdate.snooze(context) }, modifier = Modifier.heightIn(min = 48.dp)) {
                NText(et("Ahora no", "Not now"), size = 14, color = nc.sec)
            }
        },
        containerColor = nc.raised,
        modifier = Modifier.testTag("apk-update-important"),
    )
}

/** The required update as a full dialog that back presses and outside taps cannot dismiss. */
@Composable
private fun ApkUpdateRequiredDialog(release: ApkRelease) {
    val context = LocalContext.current
    // With an empty onDismissRequest and both dismiss flags off, the only ways out are the
    // screen's own callbacks. usePlatformDefaultWidth = false lets the screen go past the default
    // dialog width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // view() is called without onLeave, so Ready here always draws with the default.
        UpdateRequiredScreen(
            version = release.version,
            view = ApkInstaller.phase.view(),
            failure = ApkInstaller.failure,
            why = UpdateGate.why,
            waitingDays = UpdateGate.waitingDays,
            onUpdate = { downloadApk(context, release) },
            onNotes = { UpdateGate.browsing = true },
        )
    }
}

/** Asks for the permission to install the downloaded update, unless something is being recorded. */
@Composable
fun ApkInstallPermissionDialog() {
    val capturing = recording()
    // The prompt appears only in NeedsPermission and stays hidden while recording. Once recording
    // stops, recording() triggers a recomposition and the prompt can appear.
    if (ApkInstaller.phase != ApkInstaller.Phase.NeedsPermission || capturing) return
    val context = LocalContext.current
    ApkInstallPermissionDialog(
        onSettings = { ApkInstaller.openPermissionSettings(context) },
        onDismiss = { ApkInstaller.dismissPermission() },
    )
}

/**
 * A stateless overload. The callers decide what the two buttons do, so it can be shown without
 * touching the installer.
 */
@Composable
fun ApkInstallPermissionDialog(onSettings: () -> Unit, onDismiss: () -> Unit) {
    val nc = LocalNotesPalette.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = nc.raised,
        icon = null,
        title = { NText(et("Permite instalar la actualizaci\u00f3n", "Allow installing the update"), size = 20, weight = FontWeight.SemiBold) },
        text = {
            Column {
                NText(
                    et(
                        "La actualizaci\u00f3n ya se descarg\u00f3 y se comprob\u00f3. Android pide tu permiso una sola vez para que Alrerix instale sus versiones nuevas.",
                        "The update is downloaded and checked. Android asks for your permission once so Alrerix can install its new versions.",
                    ),
                    size = 14, color = nc.text,
                )
                NText(
                    et(
                        "En la pantalla que se abre, activa Permitir desde esta fuente y vuelve. La instalaci\u00f3n sigue sola.",
                        "On the screen that opens, turn on Allow from this source and come back. The installation continues on its own.",
                    ),
                    size = 14, color = nc.sec, modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSettings,
                modifier = Modifier.heightIn(min = 48.dp).testTag("apk-install-settings"),
            ) { NText(et("Abrir ajustes", "Open settings"), size = 14, color = nc.primary, weight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                NText(et("Ahora no", "Not now"), size = 14, color = nc.sec)
            }
        },
        modifier = Modifier.testTag("apk-install-permission"),
    )
}

/** The settings entry: installs an available build, otherwise checks for one. */
@Composable
fun ApkUpdateRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds one of "idle", "checking", "current" or "failed". checkApkUpdate writes it through the
    // state holder. rememberSaveable keeps it across configuration changes.
    val stateHolder = rememberSaveable { mutableStateOf("idle") }
    var state by stateHolder
    val available = ApkUpdate.available

    // The first match wins. A download in progress beats an available release, and an available
    // release beats the last check result. For example, with state "failed" and a release
    // available, the row still offers the release.
    val sub = when {
        ApkInstaller.phase is ApkInstaller.Phase.Downloading -> et("Descargando\u2026", "Downloading\u2026")
        available != null -> et(
            "La {0} ya est\u00e1 disponible. Se instala encima y tus notas se quedan.",
            "{0} is available. It installs over this one and your notes stay.",
            available.version,
        )
        state == "checking" -> et("Buscando\u2026", "Checking\u2026")
        state == "current" -> et("Tienes la versi\u00f3n m\u00e1s reciente", "You have the latest version")
        state == "failed" -> et("No se pudo comprobar. Revisa tu conexi\u00f3n y vuelve a intentarlo.", "It could not be checked. Check your connection and try again.")
        // Only shown when no download, release or check result applies.
        ApkInstaller.silent(context) -> et("Se instala sola cuando hay una versi\u00f3n nueva", "New versions install by themselves")
        else -> et("Avisa cuando hay una versi\u00f3n nueva", "Tells you when a new version is out")
    }
    SettingsRow(
        icon = "system_update",
        label = et("Buscar actualizaciones", "Check for updates"),
        subtitle = sub,
        enabled = state != "checking" && ApkInstaller.phase !is ApkInstaller.Phase.Downloading,
        onClick = {
            if (available != null) downloadApk(context, available)
            else scope.launch { checkApkUpdate(context, stateHolder) }
        },
    ) {
        SettingsValue(if (available != null) et("Actualizar", "Update") else et("Buscar", "Check"))
    }
}
