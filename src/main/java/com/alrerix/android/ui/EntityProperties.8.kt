/*
 * Lets a screen ask for a property edit and wait for the answer. rememberPropertyEditor puts a
 * PropertyEditorRequest into the MutableState held by LocalPropertyEditor and returns a Deferred.
 * That Deferred completes when the request's resolve or reject callback runs. PropertyRowView
 * reads the same state to highlight the row whose fieldKey matches the open request's field key.
 * The editor states separate one-value properties from list-valued ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyField
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Single carries one value, where null means no value is set, plus an error message. Multi carries
 * a list of values and a separate addError for adding an entry.
 */
sealed interface TypedPropertyEditorState {
    data class Single(
        val type: TypeProperty,
        val entityId: String,
        val value: PropertyValue?,
        val error: String? = null,
    ) : TypedPropertyEditorState

    data class Multi(
        val type: TypeProperty,
        val entityId: String,
        val values: List<PropertyValue>,
        val addError: String? = null,
    ) : TypedPropertyEditorState
}

/**
 * resolve and reject are the only way back to the caller: they complete the Deferred created in
 * rememberPropertyEditor, normally or exceptionally.
 */
data class PropertyEditorRequest(
    val field: PropertyField,
    val target: String,
    val resolve: (PropertyValue) -> Unit,
    val reject: (Throwable) -> Unit,
)

@Composable
fun rememberPropertyEditor(): (PropertyField, String) -> Deferred<PropertyValue?> {
    val container = LocalAppContainerRef.current
    val dialog = LocalDialogController.current
    val editor = LocalPropertyEditor.current
    /**
     * The returned function is rebuilt only when one of the three keyed locals changes. Otherwise
     * callers keep a stable lambda across recompositions.
     */
    return remember(container, dialog, editor) {
        { field, target ->
            CompletableDeferred<PropertyValue?>().also { response ->
                editor.value = PropertyEditorRequest(
                    field = field,
                    target = target,
                    resolve = { response.complete(it) },
                    reject = { response.completeExceptionally(it) },
                )
            }
        }
    }
}

private val LocalPropertyEditor = staticCompositionLocalOf<MutableState<PropertyEditorRequest?>> {
    mutableStateOf<PropertyEditorRequest?>(null)
}

@Composable
fun PropertyRowView(
    label: String,
    value: String,
    icon: String? = null,
    readonly: Boolean = false,
    detail: String? = null,
    kindLabel: String? = null,
    fieldKey: String? = null,
    onLongClick: (() -> Unit)? = null,
    trailing: @Composable (RowScope.() -> Unit)? = null,
    valueColor: Color? = null,
    onClick: () -> Unit = {},
) {
    val palette = LocalNotesPalette.current
    // The row is highlighted while the property editor is open for this field
    val editing = fieldKey != null && LocalPropertyEditor.current?.value?.field?.key == fieldKey
    val readOnly = stringResource(R.string.property_read_only)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .combinedClickable(enabled = !readonly, onLongClick = onLongClick, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes accessibility services read the row as one node. That
                // node also carries the read-only text and the editing flag.
                propertyRowSemantics(
                    label = label,
                    kindLabel = kindLabel,
                    value = value,
                    readonly = readonly,
                    readOnlyText = readOnly,
                    detail = detail,
                    editing = editing,
                )
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Symbol(icon, 22, if (editing) palette.primary else palette.sec)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            NText(label, 13, palette.ter, lineHeight = 16.9f)
            // valueColor, when given, overrides the palette's text color for the value only.
            NText(value, 16, valueColor ?: palette.text, FontWeight.SemiBold, lineHeight = 20.8f)
            if (detail != null) {
                NText(detail, 12, palette.ter)
            }
        }
        if (trailing != null) {
            trailing()
        } else {
            // Any supplied trailing content replaces this default lock or chevron icon.
            Symbol(if (readonly) "lock" else "chevron_right", 20, palette.sec)
        }
    }
}
