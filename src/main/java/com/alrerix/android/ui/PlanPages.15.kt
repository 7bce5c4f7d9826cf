/*
 * Draws a rounded, tinted notice strip with a leading symbol, a message and, when an action label
 * is given, a trailing label with an open-in-new glyph. The caller supplies the icon tint and
 * background, while the message and action colours come from the ambient notes palette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A credits notice row with an icon, a text line and an optional tappable action.
@Composable
private fun CreditsNotice(
    icon: String,
    tone: Color,
    background: Color,
    text: String,
    action: String?,
    onAction: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // Outer padding comes before clip so the margin stays outside the rounded shape. Clickable
    // sits before heightIn and the inner padding, so the tap area covers the whole padded strip,
    // which is at least 48dp tall.
    Row(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .then(if (action != null) Modifier.clickable(onClick = onAction) else Modifier)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 19, tone)
        // Weight gives the message all the width left over, which pushes the action to the far
        // end.
        NText(text, 13, color = p.text, modifier = Modifier.weight(1f))
        // With a null action, the label is not drawn and onAction can never fire.
        if (action != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A single line keeps the label from wrapping while the message beside it may
                // wrap.
                NText(action, 13, color = p.primary, weight = FontWeight.SemiBold, maxLines = 1)
                Symbol("open_in_new", 15, color = p.primary)
            }
        }
    }
}
