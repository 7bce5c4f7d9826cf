/*
 * Renders a pill-shaped dropdown selector that shows the current option with an expand icon and
 * opens a menu of every option when tapped. Whether the menu is open is local state. The selected
 * index belongs to the caller: choosing an item closes the menu and reports its index through
 * onSelect. The active flag only switches colors, and accessibility semantics merge the selector
 * into one dropdown-list node.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

/**
 * Never stores the chosen index itself, so the shown value changes only when the caller recomposes
 * with a new selected.
 */
@Composable
private fun GraphSelect(
    name: String,
    options: List<String>,
    selected: Int,
    active: Boolean,
    onSelect: (Int) -> Unit,
) {
    val p = LocalNotesPalette.current
    // Remembered across recompositions; false keeps the menu hidden until the box is clicked.
    var open by remember { mutableStateOf(false) }
    // selected must be a valid index into options; an empty list or an out-of-range index throws
    // here.
    val value = options[selected]
    // The label and the chevron share this color, so both follow the active state together.
    val textColor = if (active) p.primary else p.sec
    // The outer box keeps a 48dp minimum touch target, while the visible pill inside is only 36dp
    // tall.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(
                onClickLabel = tr("Cambiar {0}", "Change {0}", name.lowercase()),
                onClick = { open = true },
            )
            .semantics(mergeDescendants = true) {
                role = Role.DropdownList
                // Together with mergeDescendants, the text and icon are read as one node, so a
                // name "Range" with value "Week" is announced as "Range, Week".
                contentDescription = "$name, $value"
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(36.dp)
                .clip(Radius.pill)
                .background(if (active) p.tint else p.raised)
                .border(
                    1.dp,
                    if (active) p.primary.copy(alpha = 0.3f) else p.edge,
                    Radius.pill,
                )
                .padding(start = 12.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(value, 13, textColor, weight = FontWeight.Medium, maxLines = 1)
            Symbol("expand_more", 17, textColor)
        }
        // Anchored inside the box so the menu opens at the selector
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = p.raised,
        ) {
            // The menu reports an index rather than the option text, so duplicate option strings
            // can still be told apart.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = {
                        NText(
                            option,
                            14,
                            if (index == selected) p.primary else p.text,
                            weight = if (index == selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                        open = false
                        onSelect(index)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    trailingIcon = if (index == selected) {
                        { Symbol("check", 18, p.primary) }
                    } else {
                        // Only the selected row gets a check icon; the other rows pass null and
                        // draw no trailing icon.
                        null
                    },
                )
            }
        }
    }
}
