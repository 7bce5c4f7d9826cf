/*
 * Card-level pieces the library-style screens draw with: LibraryCard (a raised card stacking its
 * content), LibrarySection (a section heading with an optional action at its end), Pill (a small
 * label tinted in a colour), OutlinedFlatChip (a flat selectable chip in the caller's colours and
 * border), PlusIcon (the add mark) and DragHandle (the grip at the top of a sheet).
 */
package com.alrerix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A raised card with a hairline edge, its [content] stacked with small gaps inside [padding] dp;
 * a [selected] card is edged and tinted with the accent.
 */
@Composable
fun LibraryCard(
    modifier: Modifier = Modifier,
    padding: Int = 12,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalNotesPalette.current
    Column(
        modifier
            .clip(Radius.card)
            .background(if (selected) p.selection else p.raised, Radius.card)
            .border(if (selected) 2.dp else 1.dp, if (selected) p.primary else p.edge, Radius.card)
            .padding(padding.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

/**
 * A section's [title], read out as a heading when [heading], with the [action] text at its end
 * calling [onAction].
 */
@Composable
fun LibrarySection(
    title: String,
    action: String? = null,
    heading: Boolean = true,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    Row(
        modifier.fillMaxWidth().heightIn(min = 40.dp).padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NText(
            title,
            15,
            p.text,
            FontWeight.SemiBold,
            Modifier.weight(1f).then(if (heading) Modifier.semantics { heading() } else Modifier),
            maxLines = 1,
        )
        if (action != null) {
            NText(
                action,
                13,
                p.primary,
                FontWeight.Medium,
                Modifier
                    .touchArea(36.dp)
                    .clickable(role = Role.Button, onClick = onAction)
                    .padding(horizontal = 12.dp),
                maxLines = 1,
            )
        }
    }
}

/** A small [label] in [color] on a wash of the same colour. */
@Composable
fun Pill(label: String, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(Radius.pill)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        NText(label, 12, color, FontWeight.Medium, maxLines = 1)
    }
}

/** A flat (unraised) filter chip showing [label], in the caller's [colors] and [border]. */
@Composable
fun OutlinedFlatChip(
    onClick: () -> Unit,
    selected: Boolean,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors(),
    border: BorderStroke? = null,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        colors = colors,
        elevation = null,
        border = border,
    )
}

/** The add mark, in the accent. */
@Composable
fun PlusIcon() = Symbol("add", 20, LocalNotesPalette.current.primary)

/** The grip at the top of a sheet: a short rounded bar. */
@Composable
fun DragHandle(modifier: Modifier = Modifier) {
    Box(
        modifier
            .padding(vertical = 8.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(Radius.pill)
            .background(LocalNotesPalette.current.edge2),
    )
}
