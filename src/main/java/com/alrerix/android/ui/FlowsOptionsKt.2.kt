/*
 * Renders the editable body of a flow card from a JSONObject, passing every edit to setField
 * together with the shared errorState so any message it holds shows under the fields. Pressing
 * Done on the name field calls createFlow with the record, field definitions and actions. Done on
 * the property field clears the selected key and sends focus back to the name field. At most one
 * property input is visible at a time, picked by matching keyState against the card's properties.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

// Body of the flow card: the name field, the selected property field and the validation error text.
@Composable
private fun flowCardContent(
    json: JSONObject,
    nameRequester: FocusRequester,
    palette: NotesPalette,
    state: FlowsState,
    record: FlowRecord,
    fieldDefs: List<JSONObject>,
    actions: FlowActions,
    properties: List<CardProperty>,
    errorState: MutableState<String>,
    keyState: MutableState<String>,
    valueRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The shown text is read from json's "name" entry on each recomposition rather than kept
        // locally, so typing only appears once setField's change is reflected in json.
        BasicTextField(
            value = text(json, "name"),
            onValueChange = { setField(state, errorState, "name", it) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(nameRequester)
                .semantics {
                    // The same tr pair serves as the placeholder below, so the spoken label and
                    // the visible hint stay identical.
                    contentDescription = tr("Nombre de la tarjeta", "Card name")
                },
            textStyle = TextStyle(
                color = palette.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = skinSans,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { createFlow(state, record, fieldDefs, actions, errorState) }),
            maxLines = 3,
            cursorBrush = SolidColor(palette.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint shows only while the name is empty, and it is drawn before inner()
                    // so the typed text and cursor layer sit above it.
                    if (text(json, "name").isEmpty()) {
                        NText(tr("Nombre de la tarjeta", "Card name"), 16, palette.ter, FontWeight.Medium)
                    }
                    inner()
                }
            },
        )
        // firstOrNull means no input is shown when the key matches no property, and with duplicate
        // keys only the first is used; date fields get a format hint in the label, number opens a
        // decimal keyboard, phone a phone keyboard.
        properties.firstOrNull { it.key == nameValue(keyState) }?.let { field ->
            LibraryInput(
                label = if (field.kind == "date") "${field.label} (AAAA-MM-DD)" else field.label,
                value = text(json, field.key),
                onValue = { setField(state, errorState, field.key, it) },
                modifier = Modifier.focusRequester(valueRequester),
                true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (field.kind) {
                        "number" -> KeyboardType.Decimal
                        "phone" -> KeyboardType.Phone
                        else -> KeyboardType.Text
                    },
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    clearKey(keyState, null)
                    runCatching { nameRequester.requestFocus() }
                }),
            )
        }
        // A blank or whitespace-only error is treated as no error and draws nothing.
        if (errorText(errorState).isNotBlank()) {
            NText(errorText(errorState), 13, palette.err)
        }
    }
}
