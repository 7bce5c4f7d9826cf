/*
 * Builds two settings areas in Compose: a meeting-sessions group with a sign-out row and an
 * optional account-trial toggle, and a notifications section with a bubble-notice switch. Each
 * toggle reads its starting value from a preferences helper into remembered state. A change is
 * written back through that helper first, and only then does the state update so the row redraws.
 * The sign-out row's done flag is a MutableState owned by the caller, so how long it lasts depends
 * on the caller.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.meeting.MeetAccountTrial
import com.alrerix.android.meeting.MeetingSessions
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.system.SystemEntry

@Composable
private fun meetingSessionsGroupContent(context: Context, state: MutableState<Boolean>, palette: NotesPalette) {
    Box(modifier = Modifier.testTag("settings-meeting-sessions")) {
        val closeTitle = et("Cerrar sesión de Zoom y Google", "Sign out of Zoom and Google")
        // While the flag is true, the row shows the confirmation text and a check mark; before
        // that, it explains what tapping does.
        val closeMessage = if (state.value) {
            et(
                "Listo. La próxima reunión te pedirá entrar otra vez.",
                "Done. The next meeting will ask you to sign in again.",
            )
        } else {
            et(
                "Borra la sesión que guardan las reuniones que abres dentro de Hushbox.",
                "Clears the session kept by the meetings you open inside Hushbox.",
            )
        }
        // A tap clears the stored sessions and then sets the flag to true. Nothing here sets it
        // back to false, so the row stays confirmed for as long as the caller keeps that state.
        SettingsRow(
            icon = "logout",
            title = closeTitle,
            message = closeMessage,
            action = {
                if (state.value) {
                    Symbol(name = "check", size = 20, tint = palette.ok)
                }
            },
            onClick = {
                MeetingSessions.clear(context)
                state.value = true
            },
        )
    }

    val trial = MeetAccountTrial.texts(context)
    // Null texts hide the trial row entirely. A pair supplies the title and message.
    if (trial != null) {
        val (title, message) = trial
        // The value is read once when this row enters composition. Later changes made elsewhere
        // are not picked up.
        var checked by remember { mutableStateOf(MeetAccountTrial.on(context)) }
        SettingsRow(
            icon = "account_circle",
            title = title,
            message = message,
            action = {
                Box(modifier = Modifier.testTag("settings-meet-account-trial")) {
                    LibrarySwitch(
                        checked = checked,
                        onChange = {
                            accountTrialChanged(context, { checked = it }, it)
                        },
                        label = title,
                    )
                }
            },
            onClick = { accountTrialChanged(context, { checked = it }, !checked) },
        )
    }
}

/**
 * Both the switch and a tap on the row come through here; the row tap passes the negated current
 * value. The preference is stored before the local state changes.
 */
private fun accountTrialChanged(context: Context, setChecked: (Boolean) -> Unit, value: Boolean) {
    MeetAccountTrial.set(context, value)
    setChecked(value)
}

@Composable
fun BubbleNoticeSetting() {
    val context = LocalContext.current
    // Only shown while the bubble is enabled; follows changes to that preference live.
    var bubbleOn by remember { mutableStateOf(OverlayPrefs.isEnabled(context)) }
    // The effect is keyed on context, so the listener is unregistered on dispose or when the
    // context changes.
    DisposableEffect(context) {
        val listener = OverlayPrefs.watchEnabled(context) { bubbleOn = it }
        onDispose { OverlayPrefs.unwatch(context, listener) }
    }
    // Returning early drops the remembered state below. When the bubble is turned on again, the
    // notice flag is read afresh.
    if (!bubbleOn) return

    var shown by remember { mutableStateOf(SystemEntry.noticeShown(context)) }
    val label = stringResource(R.string.settings_bubble_notice)
    SettingsSection(et("Notificaciones", "Notifications"))
    SettingsGroup {
        SettingsRow(
            icon = "notifications",
            title = label,
            action = {
                Box(Modifier.testTag("settings-bubble-notice")) {
                    LibrarySwitch(
                        checked = shown,
                        onChange = { SystemEntry.setNoticeShown(context, it); shown = it },
                        label = label,
                    )
                }
            },
        )
    }
}
