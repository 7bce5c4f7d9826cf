/*
 * Builds the option rows for a usage filter and the chip that shows one filter. Each option is a
 * radio-style LibraryAction whose icon is checked only for the current value. Tapping an option
 * first stores the choice, through the category state or the onDays callback, and then sets the
 * shared visible counter to 0.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Usage page option lists (category and day period) and the chip that shows one usage filter.

// Category options: "All" (null) followed by the distinct spend categories of the loaded charges.
@Composable
private fun ColumnScope.UsagePageCategories(
    charges: List<CreditCharge>?,
    category: MutableState<String?>,
    visible: MutableIntState,
) {
    // weight(1f, fill = false) lets the column shrink to its rows but never take more than the
    // remaining height, so a long category list scrolls.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        // Null charges count as empty, which leaves only the "All" row; distinct keeps first-seen
        // order, so categories X, Y, X give the rows All, X, Y.
        val categories = (charges ?: emptyList()).map { spendCategory(it.action) }.distinct()
        (listOf<String?>(null) + categories).forEach { c ->
            val on = c == category.value
            // The remember keys rebuild the click lambda only when the state holders or this
            // option change.
            OptionRow(
                LibraryAction(
                    if (on) "radio_button_checked" else "radio_button_unchecked",
                    label = c?.let { creditActionLabel(it) } ?: et("Todas", "All"),
                    onClick = remember(category, c, visible) {
                        {
                            category.value = c
                            visible.intValue = 0
                        }
                    },
                ),
            )
        }
    }
}

// Day-period options; 0 means the current period.
@Composable
private fun ColumnScope.UsagePageDays(days: Int, onDays: (Int) -> Unit, visible: MutableIntState) {
    // An option is checked only when it equals days exactly; 30 is labelled "Last 30 days" by
    // filling {0}.
    listOf(0, 7, 30, 90).forEach { d ->
        val on = d == days
        OptionRow(
            LibraryAction(
                if (on) "radio_button_checked" else "radio_button_unchecked",
                label = if (d == 0) et("Este periodo", "This period") else et("Últimos {0} días", "Last {0} days", d),
                onClick = remember(onDays, d, visible) {
                    {
                        onDays(d)
                        visible.intValue = 0
                    }
                },
            ),
        )
    }
}

@Composable
private fun UsageChip(label: String, active: Boolean, icon: String, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // One colour is used for both the icon and the label, so both switch together when active
    // changes.
    val fg = if (active) p.primary else p.sec
    // The 48dp minimum height keeps the tap target usable, and selected reports active to
    // accessibility services.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .semantics { selected = active }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 19, color = fg)
        NText(label, size = 13, color = fg, weight = FontWeight.Medium, maxLines = 1)
    }
}
