/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * RadioButton is a ring that shows a filled dot when selected.
 */
package zed.rainxch.rikkaui.components.ui.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** A 18 dp ring showing [selected]; a tap calls [onClick]. */
@Composable
fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = RikkaTheme.colors
    val full = RikkaTheme.shapes.full
    Box(
        modifier
            .selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .size(18.dp)
            .border(1.dp, if (selected) colors.primary else colors.edge2, full)
            .then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(8.dp).background(colors.primary, full))
    }
}
