/*
 * Renders the card for creating a flow from a preset, as a composable extension on ColumnScope. It
 * keeps no state of its own: the chosen preset arrives as a parameter, and the typed name,
 * submitting flag and open sheet live in flowsState. Error text lives in errorState. Tile taps go
 * to flowQuickNewSelectPreset and name edits go to flowQuickNewNameChanged. The create button and
 * the keyboard Done action both call flowQuickNewCreate with identical arguments, so either path
 * submits the same way.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.FlowPreset
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.tr

// Builds the quick-new-flow sheet: its preset tiles, create button, and name field.
@Composable
private fun ColumnScope.flowQuickNewDockContent(
    preset: FlowPreset,
    label: String,
    keyboardDock: KeyboardDockState,
    flowsState: FlowsState,
    presets: List<FlowPreset>,
    errorState: MutableState<String>,
    palette: NotesPalette,
    actions: FlowActions,
    draftPreset: FlowPreset,
    nameFocusRequester: FocusRequester,
) {
    // Opening the card asks keyboardDock for the "start" panel. Closing it sets flowsState.sheet
    // to FlowSheet.None, which is the only way this code dismisses the sheet.
    ComposerCard(
        icon = preset.icon,
        title = preset.label,
        closeDescription = label,
        onOpen = { keyboardDock.openPanel("start") },
        onClose = { flowsState.sheet = FlowSheet.None },
        content = {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Presets are laid out three per row. Seven presets give rows of 3, 3 and 1, and
                // the lone tile's weight(1f) makes it span the whole last row.
                presets.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tile is marked selected when it equals the preset passed in. Tapping
                        // one only reports the choice; the highlight moves once the caller passes
                        // a new preset.
                        row.forEach { item ->
                            FlowStartTile(
                                preset = item,
                                selected = item == preset,
                                onClick = {
                                    flowQuickNewSelectPreset(item, flowsState, errorState)
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        },
        lockedOpen = true,
        body = {
            KeyboardAccessoryBar(
                placeholder = tr("Crear el flujo", "Create the flow"),
                softFill = palette.raised,
                fieldFill = palette.alt,
                trailing = {
                    AccessoryButton(
                        "arrow_upward",
                        if (flowsState.submitting) {
                            // Only the button label depends on flowsState.submitting; the click
                            // handler is the same in both states.
                            tr("Guardando", "Saving")
                        } else {
                            // This is the idle label, shown whenever submitting is false.
                            tr("Crear flujo", "Create flow")
                        },
                        Modifier.testTag("flow-new-create"),
                        color = palette.primary,
                        onClick = {
                            flowQuickNewCreate(flowsState, preset, actions, errorState, draftPreset)
                        },
                    )
                },
            ) {
                // The hint is capped at one line, so longer text is truncated inside the accessory
                // bar.
                NText(
                    tr(
                        "Etapas y campos se cambian despu\u00e9s.",
                        "Stages and fields can be changed later.",
                    ),
                    color = palette.ter,
                    fontSize = 13,
                    modifier = Modifier.padding(start = 12.dp),
                    maxLines = 1,
                )
            }
        },
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field is controlled: it shows flowsState.newFlowName, so a keystroke appears
                // only after flowQuickNewNameChanged writes it back to that state. Although
                // singleLine is false, ImeAction.Done routes the keyboard action to create rather
                // than to a newline, and the field grows to at most two lines.
                BasicTextField(
                    value = flowsState.newFlowName,
                    onValueChange = { text ->
                        flowQuickNewNameChanged(flowsState, errorState, text)
                    },
                    textStyle = TextStyle(
                        color = palette.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = skinSans,
                    ),
                    cursorBrush = SolidColor(palette.primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        flowQuickNewCreate(flowsState, preset, actions, errorState, draftPreset)
                    }),
                    singleLine = false,
                    maxLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(nameFocusRequester)
                        .testTag("flow-new-name")
                        .semantics {
                            // The field gets the same label as its placeholder, so screen readers
                            // still announce it after the placeholder is gone.
                            contentDescription = tr("Nombre del flujo", "Flow name")
                        },
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The placeholder shows only while the name is exactly empty. A single
                            // space hides it.
                            if (flowsState.newFlowName.isEmpty()) {
                                // The placeholder copies the field's size and weight so the hint
                                // sits where the typed text will appear.
                                NText(
                                    tr("Nombre del flujo", "Flow name"),
                                    color = palette.ter,
                                    fontSize = 16,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                            // inner() draws the editable text and cursor. It is drawn after the
                            // placeholder so it sits on top of it in the Box; leaving it out would
                            // make the field invisible.
                            inner()
                        }
                    },
                )
                // The error row is left out when the text is empty or whitespace. The error is
                // read through flowQuickNewError for both this check and the display below.
                if (flowQuickNewError(errorState).isNotBlank()) {
                    // The error appears under the name field in the palette's error color.
                    NText(
                        text = flowQuickNewError(errorState),
                        color = palette.err,
                        fontSize = 13,
                    )
                }
            }
        },
    )
}
