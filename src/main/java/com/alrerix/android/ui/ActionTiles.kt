/*
 * A grid of action tiles: each LibraryAction as a rounded tile with its symbol over its label,
 * [columns] to a row, the last row padded with empty cells so every tile keeps the same width. A
 * checked or active action is tinted with the accent; an action with a reason is dimmed and cannot
 * be tapped, as in OptionRow.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The [actions] as tiles, [columns] to a row, each at least [height] dp tall. [labels] shows each
 * label under its symbol (otherwise the label is only read out), [inline] puts the symbol before
 * the label instead, [framed] draws the tiles outlined instead of filled, and [wrap] lets a label
 * take two lines.
 */
@Composable
fun ActionTiles(
    actions: List<LibraryAction>,
    columns: Int = 4,
    height: Int = 76,
    labels: Boolean = true,
    inline: Boolean = false,
    framed: Boolean = false,
    wrap: Boolean = true,
) {
    val p = LocalNotesPalette.current
    val shape = RoundedCornerShape(12.dp)
    val across = columns.coerceAtLeast(1)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        actions.chunked(across).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { a ->
                    val label = a.label ?: t(a.text)
                    val reason = a.reasonLabel ?: a.reason?.let { t(it) }
                    val on = a.checked || a.active
                    val ink = a.labelColor ?: when {
                        a.destructive -> p.err
                        on -> p.primary
                        else -> p.text
                    }
                    val tile = Modifier
                        .weight(1f)
                        .heightIn(min = height.dp)
                        .clip(shape)
                        .then(
                            if (framed) Modifier.border(1.dp, if (on) p.primary else p.edge, shape)
                            else Modifier.background(if (on) p.selection else p.alt, shape),
                        )
                        .semantics {
                            if (on) selected = true
                            if (!labels) contentDescription = label
                        }
                        .clickable(enabled = reason == null, role = Role.Button, onClick = a.click)
                        .then(if (reason != null) Modifier.alpha(0.55f) else Modifier)
                        .padding(horizontal = 8.dp, vertical = 10.dp)
                    val symbol = @Composable {
                        Symbol(a.icon, 22, a.iconColor ?: if (a.destructive) p.err else if (on) p.primary else p.sec, filled = a.favorite || on)
                    }
                    val text = @Composable {
                        if (labels) NText(label, 13, ink, maxLines = if (wrap) 2 else 1, align = if (inline) TextAlign.Start else TextAlign.Center)
                    }
                    if (inline) {
                        Row(tile, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            symbol()
                            text()
                        }
                    } else {
                        Column(
                            tile,
                            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            symbol()
                            text()
                        }
                    }
                }
                repeat(across - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
