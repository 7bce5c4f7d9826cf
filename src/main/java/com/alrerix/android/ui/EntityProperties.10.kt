/*
 * Builds a bottom sheet for choosing a property and editing its value, docked above the keyboard.
 * PropertyEditorPanel sizes the sheet with propertySheetHeight. When no field is selected it shows
 * a PropertyList. Once a field is selected it shows a PropertyEditBar, with a PropertyValueEditor
 * in the dock's panel area. Picker kinds hide the software keyboard and open the dock's "value"
 * panel, while other kinds close that panel so typing goes through the keyboard.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.properties.PropertyField

@Composable
fun propertySheetHeight(): Dp {
    val density = LocalDensity.current
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Half the window height, capped at 457.dp: an 800dp window gives 400dp, and a 1200dp window
    // gives 457dp.
    return (screenHeight / 2f).coerceAtMost(457.dp)
}

@Composable
fun PropertyEditorPanel(
    state: PropertyState,
    selected: PropertyField?,
    create: Boolean,
    onSelect: (PropertyField, Boolean) -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dock = rememberKeyboardDockState()
    val palette = LocalNotesPalette.current
    OpenSheets.Hold()
    val sheetHeight = propertySheetHeight()
    // These kinds are edited in the dock panel instead of with the software keyboard.
    val picker = selected != null && selected.kind in setOf("date", "select", "multi", "boolean", "tags", "relation")
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // Keyed on the selected field's key, so the effect runs again only when the selection changes,
    // not on every recomposition. Clearing the selection gives a null key, which closes the panel.
    LaunchedEffect(selected?.key) {
        if (picker) {
            softwareKeyboardController?.hide()
            // Keeps the last known keyboard height, or defaultKeyboardHeight when none is known,
            // but never more than 76.dp below the sheet height. A 400dp sheet caps it at 324dp, so
            // the value panel fits inside the sheet.
            dock.keyboardHeight = minOf(dock.keyboardHeight ?: defaultKeyboardHeight, sheetHeight - 76.dp)
            dock.openPanel("value")
        } else {
            dock.closePanel()
        }
    }
    val focusRequester = remember { FocusRequester() }
    KeyboardDock(
        state = dock,
        onDismiss = onDismiss,
        panelContent = {
            if (selected != null) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.raised)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The draft's "value" entry is read with opt, so a missing draft gives null.
                    // onShowKeyboard lets the value editor bring the software keyboard back from
                    // the panel.
                    PropertyValueEditor(selected, state.draft?.opt("value"), state, create, onDismiss, keyboardPanelHeight(dock.keyboardHeight, sheetHeight * 2f), onShowKeyboard = { dock.showKeyboard() })
                }
            }
        },
        editorContent = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(palette.raised)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    DragHandle()
                }
                if (selected == null) {
                    // The list is sized 42.dp shorter than the sheet, so a 400dp sheet gives a
                    // 358dp list below the drag handle.
                    PropertyList(state, create, onSelect, onDismiss, modifier = Modifier.fillMaxWidth().height(sheetHeight - 42.dp))
                } else {
                    // Saving reports the field through onSelect with false. Clearing is disabled
                    // for picker kinds, and the back button is hidden when an existing picker
                    // value is being edited rather than created.
                    PropertyEditBar(
                        field = selected,
                        value = state.draft?.opt("value"),
                        create = create,
                        setError = state.error,
                        onBack = onBack,
                        onSave = { onSelect(selected, false) },
                        focusRequester = focusRequester,
                        trimmedValue = state.trimmedValue,
                        clearEnabled = !picker,
                        onClear = { state.onInput(PropertyInput.Clear) },
                        showBack = !(picker && !create),
                        onDismiss = onDismiss,
                        softwareKeyboardController = softwareKeyboardController,
                    )
                }
            }
        }
    )
}
