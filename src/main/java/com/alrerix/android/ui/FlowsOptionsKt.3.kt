/*
 * Shows the sheet for starting a new flow: a scrim over the screen and a keyboard dock whose panel
 * lists presets, with the blank one first, and whose main area is drawn by flowQuickNewContent.
 * The state in s holds the open sheet and the chosen preset index. draft keeps typed text across
 * recompositions and is shared by the preset handler and the content. Tapping the scrim or
 * dismissing the keyboard sets the sheet to None.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.flowPresets
import com.alrerix.android.flows.tr

@Composable
fun FlowQuickNew(
    s: FlowsState,
    a: FlowActions,
) {
    val palette = LocalNotesPalette.current
    val keyboardState = rememberKeyboardDockState()
    // flowPresets must hold a preset with an empty id, because first throws if none matches.
    val blankPreset = flowPresets.first { it.id.isEmpty() }
    // The blank preset goes first and the rest keep their order.
    val presets = listOf(blankPreset) + flowPresets.filter { it.id.isNotEmpty() }
    // s.preset indexes flowPresets, not the reordered presets list; an index out of range, such as
    // -1, falls back to the blank preset.
    val currentPreset = flowPresets.getOrNull(s.preset) ?: blankPreset
    val draft = remember { mutableStateOf("") }
    val requester = remember { FocusRequester() }
    // Focus the title field once; a failed focus request is ignored.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }
    val title = tr("Nuevo flujo", "New flow")
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ComposerScrim { s.sheet = FlowSheet.None }
        KeyboardDock(
            state = keyboardState,
            modifier = Modifier.align(Alignment.BottomCenter),
            onDismissKeyboard = { s.sheet = FlowSheet.None },
            true,
            panel = {
                KeyboardPanel(
                    title = tr("Empieza con", "Start with"),
                    onClose = { keyboardState.showKeyboard() },
                ) {
                    PanelChips {
                        presets.forEach { preset ->
                            val stages = preset.stages
                            // A row reads as the label, a dot, then the stage names joined by
                            // commas.
                            ChoiceRow(
                                title = "${preset.label} · ${stages.joinToString(", ") { it.name }}",
                                selected = preset == currentPreset,
                                icon = preset.icon,
                                onClick = { flowQuickNewChoice(preset, keyboardState, s, draft) },
                            )
                        }
                    }
                }
            },
        ) {
            // This KeyboardDock content scope is passed on as scope.
            flowQuickNewContent(
                currentPreset = currentPreset,
                title = title,
                keyboardState = keyboardState,
                state = s,
                presets = presets,
                draft = draft,
                palette = palette,
                actions = a,
                blankPreset = blankPreset,
                requester = requester,
                scope = this,
            )
        }
    }
}
