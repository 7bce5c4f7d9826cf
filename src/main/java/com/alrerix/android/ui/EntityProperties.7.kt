/*
 * Renders a one-line summary of an entity's properties as a row of chips that fit the available
 * width, with an add action and a popup card for the full list. EntityPropertiesRow picks the
 * summary text and the field/value pairs from the PropertySnapshot and passes them to
 * PropertySummaryContent. With pins shown, both come from the snapshot's retained summary;
 * otherwise there is a label for every displayed field. PropertySummaryContent measures each
 * chip's text against the width from BoxWithConstraints and keeps chips only while space remains.
 * Tapping a property chip or the see-all link sets the shared expanded flag, which opens
 * PropertyExpandedCard in a popup until it is dismissed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyRow
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.propertyValueLabel
import kotlin.math.max

// This file shows part of the EntityProperties top-level functions: the summary card content
// that fits the available width, and the helper that measures how wide a line of text is.
// Members from elsewhere in the package that this part uses:
// val SkinSans: FontFamily
// @Composable fun TextAction(onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, tint: Any?, content: @Composable RowScope.() -> Unit)
// @Composable fun NText(text: String, size: Int, color: Color, ...)
// @Composable fun TouchIcon(name: String, description: String, ...)
// class NotesPalette { val sec: Color; val primary: Color }
@Composable
fun EntityPropertiesRow(
    snapshot: PropertySnapshot,
    editable: Boolean,
    palette: NotesPalette,
    showPins: Boolean = false,
    onAdd: () -> Unit,
    onEdit: (PropertyRow) -> Unit,
    onDelete: (PropertyRow) -> Unit,
    modifier: Modifier = Modifier,
    summaryOnly: Boolean = false,
) {
    // Remembered across recompositions. The chips' see-all callback sets it, and the popup's
    // dismiss request and the card's add and dismiss actions clear it.
    var expanded by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        // With pins shown, the text and fields both come from the snapshot's "retained" context.
        // Otherwise every displayed property becomes a pair of its field and its value label.
        val summaryLine = if (showPins) {
            snapshot.summaryLine(context = "retained")
        } else propertySummary(snapshot.displayAll())
        val rendered = if (showPins) snapshot.summaryFields(context = "retained")
        else snapshot.displayAll().map { it.field to propertyValueLabel(it.field, it.value) }
        val shown = rendered.size
        val hidden = max(rendered.size - shown, 0)
        val canAdd = snapshot.canAdd(showWhen = showPins)
        val summary = if (hidden > 0) {
            stringResource(R.string.property_summary_overflow, summaryLine, hidden)
        } else {
            summaryLine
        }
        // The add action is hidden once the snapshot holds propertyRequestMaxFields or more
        // fields, counting all fields rather than only the rendered ones.
        val hideAdd = snapshot.fields.size >= propertyRequestMaxFields
        PropertySummaryContent(
            summary = summary,
            fields = rendered,
            snapshot = snapshot,
            hiddenCount = hidden,
            onSeeAll = { expanded = true },
            hideAdd = hideAdd,
            onAdd = onAdd,
            palette = palette,
            onPinClick = onEdit,
        )
        if (expanded) {
            Popup(
                popupPositionProvider = ClampedPopupPositionProvider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // Adding from the card first closes the popup and then forwards to the caller, so
                // the add flow starts with the card gone.
                PropertyExpandedCard(
                    snapshot = snapshot,
                    editable = editable,
                    palette = palette,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onAdd = {
                        expanded = false
                        onAdd()
                    },
                    onDismiss = { expanded = false },
                )
            }
        }
    }
}

/**
 * Lays out chips in a single row. The receiver scope supplies maxWidth, the budget that the
 * reserve helper spends down chip by chip.
 */
@Composable
private fun BoxWithConstraintsScope.PropertySummaryContent(
    summary: String,
    fields: List<Pair<String, String>>,
    snapshot: PropertySnapshot,
    hiddenCount: Int,
    onSeeAll: () -> Unit,
    hideAdd: Boolean,
    onAdd: () -> Unit,
    palette: NotesPalette,
    onPinClick: (PropertyRow) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val fontFamly = SkinSans
    val summaryStyle = TextStyle(fontSize = 13.sp, fontFamily = fontFamly)
    val density = LocalDensity.current
    // Returns the measured text width in the 13sp summary style, converted from pixels with the
    // current density, plus 16dp.
    fun measureWidth(s: String): Dp = with(density) {
        measurer.measure(s, summaryStyle).size.width.toDp()
    } + 16.dp
    // The starting budget leaves room for the summary text and 48dp for the add control. For
    // example, with maxWidth 360dp and a summary measuring 100dp, 360 - 116 - 48 leaves 196dp. A
    // chip measuring 40dp becomes 56dp, is raised to 64dp, and leaves 132dp.
    var available = maxWidth - measureWidth(summary) - 48.dp
    // A chip is kept only while it fits in the remaining width; each one takes at least 64dp.
    fun reserve(label: String): Boolean {
        val width = measureWidth(label).coerceAtLeast(64.dp)
        val ok = available >= width
        if (ok) available -= width
        return ok
    }
    // At font scales above 1.3 no chips are built, so only the see-all link and the add control
    // can appear.
    val bigFont = LocalDensity.current.fontScale > 1.3f
    val displayedPropertyChips = if (bigFont) emptyList() else {
        // takeWhile stops at the first chip that does not fit, so a shorter chip later in the list
        // is dropped too. Property chips spend the budget before pins do.
        fields.map { (k, v) -> "$k: $v" }.takeWhile { reserve(it) }
    }
    // Pin chips are considered only when every property chip fit, and they draw on whatever budget
    // is left.
    val displayedPinChips = if (bigFont || displayedPropertyChips.size < fields.size) emptyList()
    else snapshot.pins.takeWhile { row ->
        reserve("${row.field.label}: ${row.displayValue ?: propertyValueLabel(row.field, row.value)}")
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every property chip opens the expanded card rather than editing a single field.
        displayedPropertyChips.forEach { chip ->
            TextAction(onClick = onSeeAll) {
                NText(chip, size = 13, maxLines = 1, color = palette.sec)
            }
        }
        // Each pin chip hands its own row to onPinClick, which the caller wires to onEdit.
        displayedPinChips.forEach { row ->
            TextAction(onClick = { onPinClick(row) }) {
                NText(
                    text = "${row.field.label}: ${row.displayValue ?: propertyValueLabel(row.field, row.value)}",
                    size = 13,
                    maxLines = 1,
                    color = palette.sec,
                )
            }
        }
        // The link reuses the summary text and has a 48dp minimum height. Its test tag lets UI
        // tests find it.
        if (hiddenCount > 0) {
            TextAction(
                onClick = onSeeAll,
                modifier = Modifier.heightIn(min = 48.dp).testTag("property-see-all"),
            ) {
                NText(
                    text = summary,
                    size = 13,
                    color = palette.primary,
                    maxLines = 1,
                )
            }
        }
        if (!hideAdd) {
            // With nothing hidden, the add action is a text label. Otherwise it is a 48dp icon
            // that carries the same string as its content description.
            if (hiddenCount == 0) {
                TextAction(
                    onClick = onAdd,
                ) {
                    NText(
                        text = stringResource(R.string.property_add),
                        size = 14,
                        color = palette.primary,
                    )
                }
            } else {
                TouchIcon(
                    name = "add",
                    contentDescription = stringResource(R.string.property_add),
                    size = 48,
                    onClick = onAdd,
                )
            }
        }
    }
}
