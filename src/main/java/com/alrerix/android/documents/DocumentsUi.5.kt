/*
 * Renders one selectable choice as a rounded card row with an icon, a title, an optional detail
 * line and a radio-style ring at the end. A nullable reason both disables the card and replaces
 * the subtitle as its detail text. The selected styling is applied only while the card is enabled.
 * All colors come from the palette provided through LocalNotesPalette.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol

@Composable
fun ChoiceCard(
    icon: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    reason: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalNotesPalette.current
    // A non-null reason means the choice is unavailable
    val disabled = reason != null
    val shape = RoundedCornerShape(12.dp)
    // Reason text is appended to the title for accessibility, so title "Cloud" with reason
    // "Offline" is announced as "Cloud. Offline", and a null reason gives just "Cloud".
    val stateDescription = reason?.let { "$title. $it" } ?: title
    // Remembering the semantics block keeps the same lambda across recompositions until disabled,
    // title or reason changes, and those keys cover every input of stateDescription.
    val description = remember<SemanticsPropertyReceiver.() -> Unit>(disabled, title, reason) {
        {
            contentDescription = stateDescription
            if (disabled) {
                this.disabled()
            }
        }
    }
    // A card that is selected but disabled is drawn with the unselected background, border, weight
    // and ring.
    val activeSelection = selected && !disabled
    // The reason takes precedence over the subtitle, and blank text becomes null, so a null reason
    // with an empty subtitle shows no second line.
    val detail = (reason ?: subtitle).takeIf { it.isNotBlank() }

    // The clip comes before the background so the fill follows the 12dp corners, and the padding
    // comes last so clicks and the border cover the whole card, including its padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (activeSelection) c.tint else c.raised)
            .border(
                width = if (activeSelection) 1.5.dp else 1.dp,
                color = if (activeSelection) c.primary else c.edge,
                shape = shape,
            )
            .clickable(enabled = !disabled, onClick = onClick)
            .semantics(mergeDescendants = false, properties = description)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(
            name = icon,
            size = 21,
            color = when {
                // Disabled is checked before selected, so a selected but unavailable card still
                // gets the dimmed icon.
                disabled -> c.ter.copy(alpha = 0.6f)
                selected -> c.primary
                else -> c.sec
            },
        )
        // The weight lets the text column take the remaining width, which pushes the ring to the
        // trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            NText(
                title,
                size = 15,
                color = if (disabled) c.ter else c.text,
                weight = if (activeSelection) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (detail != null) {
                NText(detail, size = 12, color = c.ter)
            }
        }
        // When the card is active, the 6dp border on the 20dp circle leaves an 8dp hollow centre
        // (20 − 2×6), which reads as a filled radio button. Otherwise a 2dp outline is drawn.
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    width = if (activeSelection) 6.dp else 2.dp,
                    color = if (activeSelection) c.primary else c.edge2,
                    shape = CircleShape,
                ),
        )
    }
}
