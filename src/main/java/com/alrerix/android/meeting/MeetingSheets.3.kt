/*
 * Draws the header and footer rows that frame meeting sheets. Both take colors from
 * LocalNotesPalette and spacing from WaTokens. They hold no state, and each button or slot is
 * driven only by the arguments its caller passes.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.L
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.t

// Header row of a meeting sheet: optional back button, title marked as heading, optional close button.
@Composable
private fun SheetHead(title: String, onBack: (() -> Unit)?, onClose: (() -> Unit)?) {
    val palette = LocalNotesPalette.current
    // Start padding is S8 when a back icon fills the leading slot and S20 when the title starts
    // the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = if (onBack != null) WaTokens.Space.S8 else WaTokens.Space.S20, end = WaTokens.Space.S8, top = WaTokens.Space.S2, bottom = WaTokens.Space.S4),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null callback means the button is never composed, so the row holds only the title.
        if (onBack != null) TouchIcon("arrow_back", t(L.Back), tint = palette.text, onClick = onBack)
        // Weight 1f gives the title all the leftover width, which keeps the close icon at the end.
        // Heading semantics let screen readers jump to it.
        NText(title, fontSize = 20, color = palette.text, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(vertical = WaTokens.Space.S8).semantics { heading() })
        // The test tag lets UI tests find the close button.
        if (onClose != null) TouchIcon("close", t(L.Close), modifier = Modifier.testTag("meeting-sheet-close"), tint = palette.text, onClick = onClose)
    }
}

// Footer row of a meeting sheet: optional divider, then start content and end content pushed apart.
@Composable
private fun SheetFoot(divider: Boolean = true, start: @Composable () -> Unit, end: @Composable () -> Unit) {
    val palette = LocalNotesPalette.current
    // The divider sits above the row, not inside it, so passing false removes the line and leaves
    // the row's padding as it is.
    if (divider) HorizontalDivider(thickness = 1.dp, color = palette.edge)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = WaTokens.Space.S8, end = WaTokens.Space.S20, top = WaTokens.Space.S8),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        start()
        // The weighted spacer takes up the free width, so end() is pushed to the far edge even
        // though the arrangement is Start.
        Spacer(Modifier.weight(1f))
        end()
    }
}
