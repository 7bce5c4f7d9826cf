/*
 * Builds the entity property sheet in Compose and routes a row tap or an add tap into an editor
 * request. Editing and adding set three shared MutableState values (selected field, creating,
 * editor active) and seed the draft in PropertyState. editorRequestEffect then reads those values
 * and publishes a PropertyEditorRequest to a shared holder, which its dispose step clears again.
 * So an edit or add must set editorActive before the effect runs for a request to appear.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import org.json.JSONObject

/**
 * These accessors only read or write value, so that one MutableState<Boolean> can be named by its
 * role where it is used.
 */
private val MutableState<Boolean>.isRefreshing: Boolean
    get() = value

private fun MutableState<Boolean>.setRefreshing(refreshing: Boolean) {
    value = refreshing
}

private val MutableState<Boolean>.isEditorActive: Boolean
    get() = value

private fun MutableState<Boolean>.setEditorActive(active: Boolean) {
    value = active
}

private val MutableState<PropertyField?>.currentField: PropertyField?
    get() = value

private val MutableState<Boolean>.isCreating: Boolean
    get() = value

private fun MutableState<Boolean>.setCreating(creating: Boolean) {
    value = creating
}

private val MutableState<Boolean>.isShowingHidden: Boolean
    get() = value

private fun MutableState<Boolean>.setShowingHidden(showing: Boolean) {
    value = showing
}

@Composable
private fun RowScope.entityPropertyRefreshAction(state: PropertyState) {
    // The click lambda is remembered per state, so recomposition keeps the same instance; it calls
    // refresh and then retry, in that order.
    TouchIcon(
        name = "refresh",
        contentDescription = stringResource(R.string.property_refresh),
        size = 48,
        onClick = remember(state) { { state.refresh(); state.retry() } },
    )
}

@Composable
private fun ColumnScope.PropertiesSheetContent(
    readOnly: Boolean,
    state: PropertyState,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
    snapshot: PropertySnapshot,
    showHidden: MutableState<Boolean>,
    visibleRows: List<PropertyRow>,
    palette: NotesPalette,
) {
    // Only the rows scroll; the add button and the hidden-rows toggle stay below them.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // The keys list every captured argument, so the lambda is rebuilt when any of them changes
        // instead of keeping an old state or readOnly flag.
        val editProperty = remember(state, readOnly, selectedField, creating, editorActive) {
            { row: PropertyRow -> editEntityProperty(state, readOnly, selectedField, creating, editorActive, row) }
        }
        PropertyRows(
            rows = visibleRows,
            onEdit = editProperty,
            title = null,
            readOnly = readOnly,
        )
    }
    if (!readOnly) {
        // Uses the same keys as editProperty, since it captures the same values.
        val addProperty = remember(state, readOnly, selectedField, creating, editorActive) {
            { addEntityProperty(state, readOnly, selectedField, creating, editorActive) }
        }
        PropertyAddButton(onAdd = addProperty)
    }
    // The toggle appears only when a row is applied but not visible; for example, a row with
    // visible=false and applied=true shows it, while hidden rows that are all unapplied do not.
    if (snapshot.rows.any { row -> !row.visible && row.applied }) {
        // Keyed only on showHidden, because the lambda reads and flips that state alone.
        val toggleHidden = remember(showHidden) {
            { showHidden.setShowingHidden(!showHidden.isShowingHidden) }
        }
        TextAction(onClick = toggleHidden) {
            NText(
                text = stringResource(
                    if (showHidden.isShowingHidden) R.string.property_hide_empty
                    else R.string.property_show_hidden,
                ),
                fontSize = 14,
                color = palette.primary,
            )
        }
    }
}

@Composable
private fun RowScope.entityPropertyHideEmptyLabel(palette: NotesPalette, state: MutableState<Boolean>) {
    // Uses the same label choice as the toggle in PropertiesSheetContent: it offers to hide rows
    // while hidden ones are shown, and to show them otherwise.
    NText(
        text = stringResource(
            if (state.isShowingHidden) R.string.property_hide_empty
            else R.string.property_show_hidden,
        ),
        fontSize = 14,
        color = palette.primary,
    )
}

private fun DisposableEffectScope.onDisposeEditorRequest(
    holder: MutableState<PropertyEditorRequest?>?,
    state: PropertyState,
) = onDispose { holder?.let { if (it.value?.state == state) it.value = null } }

private inline fun DisposableEffectScope.editorRequestEffect(
    holder: MutableState<PropertyEditorRequest?>?,
    state: PropertyState,
    active: MutableState<Boolean>,
    field: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
) = run {
    // When the editor is active, the holder must be non-null, or checkNotNull throws
    // IllegalStateException.
    if (active.isEditorActive) {
        checkNotNull(holder)
        // A request left by another property state is dismissed before it is replaced.
        val previous = holder.value
        // The states are compared by reference, so an equal but distinct state still counts as
        // another owner and its request is dismissed.
        if (previous != null && previous.state !== state) {
            previous.onDismiss?.invoke()
        }
        // The request carries the state, the field and the creating flag, plus callbacks to
        // submit, to clear the field, and to turn the editor off.
        holder.value = PropertyEditorRequest(
            state,
            field.currentField,
            creating.isCreating,
            { submittedField, submittedCreating ->
                submitEditorRequest(state, field, creating, submittedField, submittedCreating)
            },
            { field.setCurrentField(null) },
            { active.setEditorActive(false) },
        )
    }
    // The dispose handler is registered even when the editor is inactive, so a request published
    // earlier by this state is still cleared.
    onDisposeEditorRequest(holder, state)
}

private fun editEntityProperty(
    state: PropertyState,
    readOnly: Boolean,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
    row: PropertyRow,
) {
    // Nothing changes unless the state is ready and the sheet is editable.
    if (state.ready && !readOnly) {
        selectedField.setCurrentField(row.field)
        creating.setCreating(false)
        // Reuse a pending draft for this field; otherwise ask to persist a new one from the row.
        val draft = state.drafts[row.field.key]
        if (draft != null) {
            state.draft = draft
        } else {
            state.persist(
                JSONObject()
                    .put("field", row.field.data)
                    .put("value", row.value ?: JSONObject.NULL)
                    .put("expectedRevision", row.revision)
                    .put("baseOperationId", row.operationId)
                    .put("create", false),
            )
        }
        editorActive.setEditorActive(true)
    }
}

private fun addEntityProperty(
    state: PropertyState,
    readOnly: Boolean,
    selectedField: MutableState<PropertyField?>,
    creating: MutableState<Boolean>,
    editorActive: MutableState<Boolean>,
) {
    if (state.ready && !readOnly) {
        // An existing draft is kept; otherwise the first pending draft is used, if any. With no
        // draft, the field becomes null and creating becomes false.
        if (state.draft == null) {
            state.draft = state.drafts.values.firstOrNull()
        }
        selectedField.setCurrentField(state.draft?.optJSONObject("field")?.let { PropertyField(it.toString()) })
        creating.setCreating(state.draft?.optBoolean("create") ?: false)
        editorActive.setEditorActive(true)
    }
}

private fun requestRefresh(state: PropertyState, refreshing: MutableState<Boolean>) {
    // The flag is set before refresh is called.
    refreshing.setRefreshing(true)
    state.refresh()
}

@Composable
private fun propertyNoticeContent(state: PropertyState) {
    PropertyNotice(state)
}
