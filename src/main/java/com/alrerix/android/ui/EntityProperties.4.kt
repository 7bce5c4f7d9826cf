/*
 * Shows an entity's properties in one of three layouts chosen by mode ("summary", "page", or rows
 * otherwise) and can also show an overview half sheet. Opening the editor is never done directly.
 * add and edit only set local flags, and a DisposableEffect turns those flags into a
 * PropertyEditorRequest placed in the LocalPropertyEditor state, where some other composable shows
 * it. An optional incoming request string is matched against the loaded rows once, and then
 * reported back through onRequestConsumed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyEntity
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow

// Holds the property editor currently requested by an EntityProperties instance.
private val LocalPropertyEditor =
    staticCompositionLocalOf<MutableState<PropertyEditorRequest?>> {
        mutableStateOf(null)
    }

@Composable
fun EntityProperties(
    entity: PropertyEntity,
    mode: String = "rows",
    title: String = "",
    location: String = "",
    body: String = "",
    createdAt: Long? = null,
    updatedAt: Long? = null,
    origin: String = "Manual",
    request: String? = null,
    onRequestConsumed: () -> Unit = {},
    readOnly: Boolean = false,
    onDone: () -> Unit = {},
    primary: String = stringResource(R.string.property_done),
    domainRows: List<@Composable () -> Unit> = emptyList(),
    afterRows: @Composable () -> Unit = {},
    onBody: (() -> Unit)? = null,
    showInformation: Boolean = true,
    titleActions: (@Composable () -> Unit)? = null,
    summary: List<Pair<String, String>> = emptyList(),
    summaryCount: Int = 0,
    onOpen: (() -> Unit)? = null,
) {
    val properties = rememberProperties(entity)
    // Keyed on entity, so switching to another entity closes the sheet and editor and collapses
    // the hidden rows.
    var sheetOpen by remember(entity) { mutableStateOf(false) }
    var editing by remember(entity) { mutableStateOf(false) }
    var selected by remember(entity) { mutableStateOf<PropertyField?>(null) }
    var create by remember(entity) { mutableStateOf(false) }
    var showAllRows by remember(entity) { mutableStateOf(false) }

    fun add() {
        // Ignored while read-only or before the properties are ready. Clearing selected makes the
        // editor start with no field, in create mode.
        if (readOnly || !properties.ready) return
        selected = null
        create = true
        editing = true
    }

    fun edit(row: PropertyRow) {
        if (readOnly || !properties.ready) return
        selected = row.field
        create = false
        editing = true
    }

    // Timestamps from the loaded properties win, and the parameters only fill gaps. For example, a
    // null snapshot createdAt with a createdAt argument of 1000 gives 1000.
    val snapshot = properties.snapshot.copy(
        createdAt = properties.snapshot.createdAt ?: createdAt,
        updatedAt = properties.snapshot.updatedAt ?: updatedAt,
    )
    val ready = properties.ready

    // An incoming request names a field key or id to edit; anything not found opens a new property.
    LaunchedEffect(request, ready, snapshot.rows) {
        // The effect reruns whenever request, readiness or rows change. So a request that arrives
        // too early is handled later rather than dropped.
        if (request == null || !properties.ready) return@LaunchedEffect
        // "add" needs no rows, but any other key can only be matched once the rows are loaded.
        // Otherwise it would wrongly fall through to add().
        if (request != "add" && !snapshot.loaded) return@LaunchedEffect
        val row = snapshot.rows.firstOrNull { it.field.key == request || it.field.id == request }
        // A request such as "title" that equals a row's field key or id edits that row. An
        // unmatched value such as "xyz" opens a new property.
        if (row != null) edit(row) else add()
        // The caller is expected to clear request here. If it stays set, a later change to the
        // rows would run the match again and reopen the editor.
        onRequestConsumed()
    }

    val palette = LocalNotesPalette.current

    if (mode == "summary") {
        // When onOpen is given, tapping the summary or any of its rows goes there instead of
        // opening the sheet or the editor.
        PropertySummary(
            snapshot,
            readOnly,
            onOpen ?: { if (properties.ready) sheetOpen = true },
            ::add,
            { row -> if (onOpen != null) onOpen() else edit(row) },
            summary,
            summaryCount,
        )
        PropertyNotice(properties)
    } else if (mode == "page") {
        PropertyPage(
            title,
            location,
            body,
            snapshot,
            origin,
            primary,
            onDone,
            ::add,
            ::edit,
            readOnly,
            domainRows,
            { PropertyNotice(properties) },
            showAllRows,
            { showAllRows = !showAllRows },
            afterRows,
            onBody,
            showInformation,
            actions = titleActions,
        )
    } else {
        // Rows hidden by default appear only when they are applied and the list is expanded.
        PropertyRows(
            snapshot.rows.filter { it.visible || (showAllRows && it.applied) },
            ::edit,
            domainRows,
            readOnly = readOnly,
        )
        if (!readOnly) PropertyAddButton(::add)
        PropertyNotice(properties)
        // The more/less toggle is offered only when at least one applied row is hidden.
        if (snapshot.rows.any { !it.visible && it.applied }) {
            TextAction({ showAllRows = !showAllRows }) {
                Text(
                    stringResource(
                        if (showAllRows) R.string.property_less else R.string.property_more
                    ),
                    color = palette.accent,
                )
            }
        }
    }

    // The sheet is hidden while the editor is open. sheetOpen stays true, so the sheet returns
    // when the editor is dismissed.
    if (sheetOpen && !editing) {
        val visibleRows = snapshot.rows.filter { it.visible || (showAllRows && it.applied) }
        HalfSheet(
            title = stringResource(R.string.property_title),
            onDismiss = { sheetOpen = false },
            actions = {
                if (!properties.ready) {
                    // A small spinner shows while the properties are not ready yet.
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            },
            skipPartiallyExpanded = true,
        ) {
            PropertyRows(visibleRows, ::edit, emptyList(), readOnly = readOnly)
            if (!readOnly) PropertyAddButton(::add)
            if (snapshot.rows.any { !it.visible && it.applied }) {
                TextAction({ showAllRows = !showAllRows }) {
                    Text(
                        stringResource(
                            if (showAllRows) R.string.property_less else R.string.property_more
                        ),
                        color = palette.accent,
                    )
                }
            }
        }
    }

    val propertyEditor = LocalPropertyEditor.current
    // Keyed on all three flags, so any change publishes a fresh request. onDispose empties the
    // shared slot first, and again when this composable leaves composition, so no editor is left
    // pointing at a removed entity.
    DisposableEffect(editing, selected, create) {
        propertyEditor.value = if (editing) {
            PropertyEditorRequest(
                state = properties,
                field = selected,
                create = create,
                onDismiss = {
                    editing = false
                    selected = null
                    create = false
                },
            )
        } else {
            null
        }
        onDispose {
            propertyEditor.value = null
        }
    }
}
