/*
 * Builds the meeting-start card for pending checks. Each check is shortened, the short forms are
 * joined into one capitalised caption, and the whole row acts as a single button that always opens
 * "meeting-review".
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.MeetingChecks
import java.util.Locale

// Pending-checks row: summarises the listed checks into one line, picks the
// singular or plural caption, and draws the tappable card.
@Composable
private fun PendingRow(pending: List<MeetingChecks.Check>, onOpen: (String) -> Unit) {
    val p = LocalNotesPalette.current
    // The list must not be empty, because shorts.last() below throws on an empty list.
    val shorts = pending.map { checkShort(it) }
    // Example with shorts a, b, c: dropLast gives "a, b", then the final separator and c are
    // appended, so the English pair yields "a, b and c"; two checks give "a and b".
    val joined = when {
        shorts.size == 1 -> shorts[0]
        else -> {
            val last = et(" y ", " and ")
            shorts.dropLast(1).joinToString(", ") + last + shorts.last()
        }
    }
    // Only an empty joined string skips capitalisation; Locale.ROOT makes the uppercasing
    // independent of the device locale.
    val caption = if (joined.isEmpty()) "" else {
        joined.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
    // mergeDescendants makes the icon and texts one button node for accessibility, and the 48dp
    // minimum height keeps the tap target usable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Radius.row)
            .border(1.dp, p.edge, Radius.row)
            .clickable { onOpen("meeting-review") }
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = WaTokens.Space.s12, vertical = WaTokens.Space.s8)
            .testTag("meeting-pending"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("error", 18, p.warn)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // One check uses the fixed singular phrase; any other count passes pending.size with
            // the {0} template.
            val title =
                if (pending.size == 1) et("1 cosa por revisar", "1 thing to check")
                else et(
                    "{0} cosas por revisar",
                    "{0} things to check",
                    pending.size,
                )
            NText(title, 13, p.text, FontWeight.SemiBold)
            NText(caption, 13, p.ter, lineLimit = 2)
        }
        Symbol("chevron_right", 20, p.ter)
    }
}
