/*
 * Renders an entity's property sheet as one scrolling column with a pinned bottom action. The
 * header shows location, title, and either the created day or caller-supplied title actions. Below
 * it come an optional body preview, the property rows and an information group. A property editor
 * request read from the composition local switches the page: a request without a field replaces
 * the rows with the notice and scrolls to the top, and any request hides the bottom button.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.propertyCreatedDay
import com.alrerix.android.properties.propertyEdited

/**
 * Holds the active editor request. Without a provider the default state is empty, so the request
 * reads as null and the page never enters editing mode.
 */
private val LocalPropertyEditor = staticCompositionLocalOf<MutableState<PropertyEditorRequest?>?> { mutableStateOf(null) }

// Property sheet: a title block, the note preview, the rows and the bottom action.
@Composable
fun PropertyPage(
    title: String,
    location: String,
    body: String,
    snapshot: PropertySnapshot,
    origin: String = "Manual",
    primary: String = stringResource(R.string.property_done),
    onDone: () -> Unit = {},
    onAdd: () -> Unit = {},
    onEdit: (PropertyRow) -> Unit = {},
    readOnly: Boolean = false,
    domainRows: List<@Composable () -> Unit> = emptyList(),
    notice: @Composable () -> Unit = {},
    showHidden: Boolean = false,
    onHidden: () -> Unit = {},
    afterRows: @Composable () -> Unit = {},
    onBody: (() -> Unit)? = null,
    showInformation: Boolean = true,
    now: Long = System.currentTimeMillis(),
    titleActions: (@Composable () -> Unit)? = null,
) {
    val p = localNotesPalette.current
    val editor = LocalPropertyEditor.current
    val request = editor?.value
    // Only a whole-entity request counts as editing. A request that names a field leaves the rows
    // in place but still hides the bottom button.
    val editing = request != null && request.field == null
    val scroll = rememberScrollState()
    // Keyed on the editing flag, so the scroll jumps to the top only when editing turns on,
    // bringing the header and notice into view.
    LaunchedEffect(editing) { if (editing) scroll.scrollTo(0) }
    Column(Modifier.fillMaxSize().background(p.surface)) {
        // The weight gives the scroll area all the height the bottom action leaves, keeping that
        // action pinned below the content.
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(bottom = 20.dp)) {
            Column(Modifier.padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 4.dp)) {
                NText(location, 13, p.ter, modifier = Modifier.padding(bottom = 8.dp), lineHeight = 16.9f)
                NText(title, 30, weight = FontWeight(650), modifier = Modifier.padding(bottom = 10.dp))
                // Title actions take the place of the created line. They also suppress the bottom
                // button.
                if (titleActions == null) {
                    NText(
                        stringResource(R.string.property_created, propertyCreatedDay(snapshot.createdAt)),
                        13,
                        p.ter,
                        lineHeight = 18.2f,
                    )
                } else {
                    titleActions()
                }
            }

            // A clickable body is shown even when blank, so it can fall through to the
            // write-a-note placeholder.
            if (body.isNotBlank() || onBody != null) {
                val caption = stringResource(R.string.property_log)
                val base = if (onBody == null) {
                    Modifier
                } else Modifier.clickable(onClick = onBody).semantics { contentDescription = caption }
                val bodyModifier = base.padding(horizontal = 20.dp, vertical = 14.dp)
                // The blocks are cached per body and theme brightness, because they take their
                // colours from the palette.
                val blocks = remember(p.dark, body) { previewBlocks(body, p.ai, p.sunken) }
                // A null result means the body has no block form, so a plain text preview is shown
                // instead.
                if (blocks != null) ReadingBlocks(blocks, bodyModifier, true)
                else {
                    val text = entityBodyPreview(body).ifBlank { stringResource(R.string.property_write_note) }
                    NText(text, 16, modifier = bodyModifier, lineHeight = 24.8f)
                }
            }

            if (editing) {
                notice()
            } else {
                // A row shows if it is visible, or if it is applied while hidden rows are
                // revealed. A row with visible false and applied true appears only when showHidden
                // is set. One that is neither visible nor applied never appears.
                val visibleRows = snapshot.rows.filter { it.visible || showHidden && it.applied }
                PropertyRows(visibleRows, onEdit, domainRows, readOnly = readOnly)
                if (!readOnly) PropertyAddButton(onAdd)
                notice()
                // The toggle appears only when some applied row is hidden, and its label flips
                // with showHidden.
                if (snapshot.rows.any { !it.visible && it.applied }) {
                    TextAction(onHidden) { NText(stringResource(if (showHidden) R.string.property_hide_empty else R.string.property_show_hidden), 14, p.primary) }
                }
                afterRows()
                if (showInformation) {
                    SegmentedGroup(
                        stringResource(R.string.property_information),
                        listOf(
                            { PropertyRowView(stringResource(R.string.property_edited), propertyEdited(snapshot.updatedAt, now), showChevron = true) },
                            { PropertyRowView(stringResource(R.string.property_origin), origin, showChevron = true) },
                        ),
                    )
                }
            }
        }
        // The bottom button shows only with no editor request and no title actions.
        if (request == null && titleActions == null) {
            Column(Modifier.background(p.raised).padding(horizontal = 16.dp, vertical = 12.dp)) {
                PrimaryButton(primary, onClick = onDone, modifier = Modifier.fillMaxWidth(), height = 48, filled = true)
            }
        }
    }
}
