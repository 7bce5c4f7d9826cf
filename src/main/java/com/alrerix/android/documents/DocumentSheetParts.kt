/*
 * Small pieces the document sheets are built from: a statement row with a status icon, a full-width
 * button, a compact sheet with a heading and an explanation, and a read-only grid that previews a
 * table with its header row. Colours come from the palette provided through LocalNotesPalette.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.GeistSans
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.InterSans
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.Symbol

/** Heading face of the table sheet. */
internal val Grotesk = GeistSans

/** Face of the table sheet's small print. */
internal val TommySoft = InterSans

/** Soft text on the dark table sheet. */
internal val TextSoft = Color(0xFFC9C3E6)

/** Yellow accent of the known-limit heading. */
internal val AccentYellow = Color(0xFFF5C24B)

/** Muted secondary line. */
internal val TextMuted = Color(0xFF8E8A9E)

/**
 * One statement of a sheet: an icon for its kind ("warn", "ok", "doc", "sparkle"), a title and the
 * sentence that explains it.
 */
@Composable
internal fun Stat(kind: String, title: String, body: String) {
    val p = LocalNotesPalette.current
    val (icon, color) = when (kind) {
        "warn" -> "warning" to p.warn
        "ok" -> "check_circle" to p.ok
        "doc" -> "description" to p.primary
        "sparkle" -> "auto_awesome" to p.ai
        else -> kind to p.sec
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Symbol(icon, 20, color)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NText(title, 14, weight = FontWeight.SemiBold)
            NText(body, 13, color = p.sec, lineHeight = 19f)
        }
    }
}

/** A full-width 48 dp button: filled when [primary], outlined otherwise; dimmed when disabled. */
@Composable
internal fun Btn(label: String, onClick: () -> Unit, enabled: Boolean = true, primary: Boolean = true) {
    val p = LocalNotesPalette.current
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(if (primary) (if (enabled) p.primary else p.edge) else p.raised)
            .then(if (primary) Modifier else Modifier.border(1.dp, p.edge, shape))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        NText(
            label, 14,
            color = if (primary) p.onPrimary else if (enabled) p.text else p.ter,
            weight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** A half sheet with a [title], the [description] under it, and the caller's content. */
@Composable
internal fun CompactSheet(
    title: String,
    description: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalNotesPalette.current
    HalfSheet(title = title, onDismiss = onDismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NText(description, 14, color = p.sec, lineHeight = 20f)
            content()
        }
    }
}

/**
 * A read-only preview of a table: the [header] row in semibold on the surface colour, then the
 * [body] rows, each separated by a hairline. Short rows are padded with empty cells.
 */
@Composable
internal fun TableGrid(body: List<List<String>>, header: List<String>, palette: NotesPalette) {
    val columns = (listOf(header) + body).maxOfOrNull { it.size } ?: 0
    if (columns == 0) return
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth().clip(shape).border(1.dp, palette.edge, shape)) {
        (listOf(header) + body).forEachIndexed { index, row ->
            if (index > 0) HorizontalDivider(color = palette.alt)
            Row(
                Modifier.fillMaxWidth()
                    .background(if (index == 0) palette.surface else Color.Transparent)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (column in 0 until columns) {
                    NText(
                        row.getOrElse(column) { "" }, 12,
                        weight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
