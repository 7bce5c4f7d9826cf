/*
 * Shows a height-capped panel whose body depends on whether a field is selected. With no field, it
 * merges every known field into a catalog that reports picks through onSelect. With a field, it
 * shows that field's value editor, or nothing while the dock has its own panel open. The header
 * icons drive navigation through onBack, onClose, the focus requester and the soft keyboard. All
 * data arrives through PropertyState and leaves through callbacks, and the only local state is the
 * remembered click lambdas.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyField
import org.json.JSONObject

// Keyboard dock content of the property editor panel: a header row with back, keyboard and
// close icons, followed by either the property catalog or the value editor.
@Composable
private fun ColumnScope.PropertyEditorPanelContent(
    maxHeight: Dp,
    palette: NotesPalette,
    field: PropertyField?,
    state: PropertyState,
    onSelect: (PropertyField, JSONObject) -> Unit,
    requester: FocusRequester,
    dockOpen: Boolean,
    dock: KeyboardDockState,
    editable: Boolean,
    onClose: () -> Unit,
    onBack: () -> Unit,
    keyboard: SoftwareKeyboardController?,
) {
    // clip comes before background so the rounded top corners shape the raised fill, and padding
    // comes last so the inset lies inside the coloured area.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .clip(RoundedCornerShape(topStart = Corner.panel, topEnd = Corner.panel))
            .background(palette.raised)
            .testTag("property-editor-panel")
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only while a field is selected, because only then is there a
            // value editor to step back from.
            if (field != null) {
                TouchIcon(
                    "arrow_back",
                    stringResource(R.string.property_back_to_fields),
                    size = 48,
                    onClick = onBack,
                )
            }
            // With no field selected, the title falls back to the add-property string.
            val label1 = field?.label ?: stringResource(R.string.property_add)
            NText(
                label1,
                16,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
                lineHeight = 20.4f,
            )
            if (dockOpen) {
                val label = stringResource(R.string.property_back_to_keyboard)
                // The lambda is rebuilt only when onBack or keyboard changes. The trailing Unit is
                // needed because keyboard?.show() on its own yields Unit?, which does not fit an
                // onClick of type () -> Unit.
                val onKeyboard = remember(onBack, keyboard) {
                    {
                        onBack()
                        keyboard?.show()
                        Unit
                    }
                }
                TouchIcon("keyboard", label, size = 48, onClick = onKeyboard)
            }
            if (field == null) {
                val label = stringResource(R.string.property_back_to_keyboard)
                // Only keyboard is a key here, so this lambda keeps the requester captured when it
                // was built until keyboard changes.
                val onKeyboard = remember(keyboard) {
                    {
                        // Focus is requested before the keyboard is shown, so the keyboard opens
                        // for whichever input is bound to requester.
                        requester.requestFocus()
                        keyboard?.show()
                        Unit
                    }
                }
                TouchIcon("keyboard", label, size = 48, onClick = onKeyboard)
            } else {
                // The same onClose is also handed to the value editor below.
                TouchIcon(
                    "close",
                    stringResource(R.string.property_close_keep_draft),
                    size = 48,
                    onClick = onClose,
                )
            }
        }
        // Duplicates are kept and drafts without a "field" object are dropped. For example, 3
        // catalog fields, 2 rows and 2 drafts, only one of which has "field", give a list of 6.
        if (field == null) {
            // Catalog fields, then fields of existing rows, then fields of pending drafts.
            val fields = state.catalog +
                state.snapshot.rows.map { it.field } +
                state.drafts.values.mapNotNull { draft ->
                    draft.optJSONObject("field")?.let { PropertyField(it.toString()) }
                }
            // The catalog receives only whether a cursor exists, not the cursor itself.
            PropertyCatalog(
                fields,
                state.draft,
                state.cursor != null,
                state.more,
                state.persist,
                onSelect,
                true,
                requester,
            )
        } else if (dockOpen && dock.panel != null) {
            // Nothing is shown here while the dock has a panel open.
        } else {
            // opt yields null both when there is no draft and when the draft has no "value" key,
            // so the editor starts empty in either case.
            PropertyValueEditor(
                field,
                state.draft?.opt("value"),
                state,
                editable,
                onClose,
                autoFocus = true,
            )
        }
    }
}
