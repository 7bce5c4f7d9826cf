/*
 * Renders two settings pieces: a microphone list where each input is a radio-style row and the
 * current key gets a check mark, and a meetings group whose row toggles an inline bot sessions
 * section. Tapping a microphone hands the input to MicChoice.pick. A non-null saved choice adds an
 * extra row after the live inputs.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.R
import com.alrerix.android.audio.MicChoice
import com.alrerix.android.audio.MicInput

@Composable
private fun audioPageContent(
    inputs: List<MicInput>,
    savedChoice: String?,
    selectedKey: State<String>,
    context: Context,
    choice: MicChoice,
    palette: NotesPalette
) {
    Column(Modifier.testTag("settings-audio-mics")) {
        for (input in inputs) {
            // Reading selectedKey.value here ties each row to that State, so the rows recompose
            // when it changes; with keys "a" and "b" and a selected value of "b", only the second
            // row shows the check.
            val isSelected = input.key == selectedKey.value
            // Each microphone is exposed to accessibility as a radio button
            Box(Modifier.semantics {
                selected = isSelected
                role = Role.RadioButton
            }) {
                SettingsRow(
                    icon = "mic",
                    title = input.label,
                    onClick = { choice.pick(context, input) }
                ) {
                    if (isSelected) Symbol("check", size = 20, tint = palette.primary)
                }
            }
        }
        // This row is appended after the listed inputs whenever savedChoice is non-null, with its
        // label resolved through labelOf.
        if (savedChoice != null) {
            // The saved microphone is no longer available but still shown as the current choice
            Box(Modifier.semantics {
                selected = true
                role = Role.RadioButton
            }) {
                SettingsRow(
                    icon = "mic",
                    title = choice.labelOf(context, savedChoice),
                    description = stringResource(R.string.mic_choice_settings_missing),
                    selected = false
                ) {
                    // The check uses palette.ter rather than palette.primary, which sets this row
                    // apart from the live inputs.
                    Symbol("check", size = 20, tint = palette.ter)
                }
            }
        }
    }
}

@Composable
fun MeetingSessionsGroup() {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // Plain remember keeps the toggle only while this composable stays in composition, so it
    // starts collapsed again after leaving it.
    var expanded by remember { mutableStateOf(false) }
    SettingsSection(et("Reuniones de Zoom y Meet", "Zoom and Meet meetings"))
    SettingsGroup {
        SettingsRow(
            icon = "video",
            title = et("Ver sesiones de reunión", "View meeting sessions"),
            description = et(
                "Abre la carpeta local de archivos del bot; no se importan al finalizar reunión",
                "Open the bot's local file folder; nothing is imported when a meeting ends"
            ),
            expanded = expanded,
            onClick = { expanded = !expanded }
        ) {
            Symbol("chevron_right", size = 18, tint = palette.onSurfaceVariant)
        }
        // BotSessionsSection is composed only while expanded, so nothing of it is built while the
        // group is collapsed.
        if (expanded) {
            BotSessionsSection()
        }
    }
}
