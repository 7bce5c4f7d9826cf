/*
 * Builds two Compose settings screens: an About page of contact, bug-report, download and legal
 * rows, and an audio page that lists microphone inputs and records the chosen one. Every About row
 * hands its tap to the supplied SettingsActions, which either opens a web or mailto target or
 * moves to another settings page. The Play edition hides the version title and the downloads row.
 * The audio page observes the saved key from MicChoice and re-queries inputs when devices change.
 * Taps go back through MicChoice.set, and the rows show whatever MicChoice.key emits.
 */
package com.alrerix.android.ui

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.BuildConfig
import com.alrerix.android.R
import com.alrerix.android.audio.MicChoice
import com.alrerix.android.audio.MicInput

@Composable
private fun AboutPage(actions: SettingsActions) {
    SettingsScaffold(stringResource(R.string.settings_page_about)) {
        item(key = "about") {
            // In the Play edition the group has no title. Otherwise the title carries the build's
            // version name.
            SettingsGroup(if (localPlayEdition.current) null else et("Versión ${BuildConfig.VERSION_NAME}", "Version ${BuildConfig.VERSION_NAME}")) {
                // Keying remember on actions builds a new click lambda only when actions changes,
                // so the row receives the same lambda on each recomposition.
                SettingsRow("heart", stringResource(R.string.app_contact), detail = AppInfo.WEBSITE, onClick = remember(actions) {
                    { actions.web(AppInfo.WEBSITE) }
                })
                SettingsRow("bug", et("Reportar un error", "Report a bug"), detail = stringResource(R.string.settings_bug_email), onClick = remember(actions) {
                    { actions.web("mailto:${AppInfo.CONTACT_EMAIL}") }
                })
                // The downloads row is the last row of this group, so it is drawn without a
                // divider.
                if (!localPlayEdition.current) {
                    SettingsRow(
                        "download",
                        et("Novedades y descargas", "Releases and downloads"),
                        divider = false,
                        onClick = remember(actions) { { actions.web(AppInfo.DOWNLOADS_URL) } },
                    )
                }
            }
        }
        item(key = "legal") {
            SettingsSection(et("Legal", "Legal"))
            SettingsGroup {
                SettingsRow("gavel", et("Licencias y privacidad", "Licenses and privacy"), onClick = remember(actions) { { actions.web("/privacy") } })
                SettingsRow(
                    "code",
                    stringResource(R.string.settings_open_source),
                    if (localPlayEdition.current) {
                        stringResource(R.string.settings_open_source_detail_store)
                    } else {
                        stringResource(R.string.settings_open_source_detail)
                    },
                    divider = true,
                    onClick = remember(actions) { { actions.open(SettingsPage.OpenSource) } },
                )
            }
        }
        item(key = "footer") {
            NText("AlreRix — ${AppInfo.WEBSITE}", size = 12, color = localNotesPalette.current.ter, modifier = Modifier.padding(start = 20.dp, top = 24.dp))
        }
    }
}

// Settings → Audio — pick the microphone for dictation/notes.
@Composable
fun AudioPage(inputs: (() -> List<MicInput>)? = null) {
    val palette = localNotesPalette.current
    val context = LocalContext.current
    // With no keys, remember runs init once while the page stays composed. It runs before
    // MicChoice.key is collected on the next line.
    remember { MicChoice.init(context) }
    val saved by MicChoice.key.collectAsState()
    // Bumped on device plug/unplug so the list refreshes even when the saved
    // choice is unchanged.
    var inputsRev by remember { mutableStateOf(0) }
    // Watch device changes unless the caller supplies its own list.
    if (inputs == null) {
        // With a Unit key the callback is registered once per entry into composition. It is
        // unregistered on dispose so that it no longer writes inputsRev after the page leaves.
        DisposableEffect(Unit) {
            val am = context.getSystemService(AudioManager::class.java)
            val cb = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(added: Array<out android.media.AudioDeviceInfo>?) { inputsRev++ }
                override fun onAudioDevicesRemoved(removed: Array<out android.media.AudioDeviceInfo>?) { inputsRev++ }
            }
            // Posting callbacks to the main looper keeps the inputsRev writes on the main thread.
            am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
            onDispose { am.unregisterAudioDeviceCallback(cb) }
        }
    }
    // The list is rebuilt when the inputs lambda or inputsRev changes. For example, plugging in a
    // headset moves inputsRev from 0 to 1, and the list is queried again.
    val list = remember(inputs, inputsRev) { inputs?.invoke() ?: MicChoice.inputs(context) }
    // A saved choice whose device isn't in the visible list is surfaced as a
    // trailing greyed row so it can be cancelled. Omit it when a live row
    // already represents that key.
    val offlineKey = saved?.takeIf { config -> list.none { it.key == config } }
    SettingsSection(stringResource(R.string.mic_choice_settings_microphone))
    SettingsGroup {
        list.forEachIndexed { i, option ->
            val active = saved == option.key
            SettingsRow(
                "mic",
                option.name,
                divider = i < list.lastIndex || offlineKey != null,
                value = if (active) stringResource(R.string.mic_choice_badge_active) else null,
                onClick = { MicChoice.set(context, option.key) },
            )
        }
        // Tapping the greyed row passes the same saved key to MicChoice.set again.
        offlineKey?.let { key ->
            SettingsRow(
                leading = "mic",
                title = context.getString(R.string.mic_choice_offline_saved),
                greyed = true,
                value = context.getString(R.string.mic_choice_badge_offline),
                onClick = { MicChoice.set(context, key) },
            )
        }
    }
    // Hint under the microphone list.
    NText(
        stringResource(R.string.mic_choice_settings_hint),
        size = 13,
        color = palette.ter,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp).testTag("settings-audio-hint"),
    )
    // Meeting sessions list.
    MeetingSessionsGroup()
}
