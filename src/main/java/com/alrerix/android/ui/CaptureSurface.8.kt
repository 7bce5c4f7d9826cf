/*
 * Draws one full-width row that switches speaker separation on or off: an icon, the label `s`,
 * optional credit costs and a trailing switch. When durations are given, the costs come from
 * TranscribeCredits, with and without speaker separation. They are either summed over the
 * recording's fragments or shown as a one-hour rate. Both the row and the trailing switch call the
 * same `toggle` callback, so the caller owns the `on` state.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.TranscribeCredits

// The speakers switch: its label, the cost lines for the speakers recording, and the toggle row.
@Composable
private fun SpeakersSwitch(
    on: Boolean,
    millis: List<Long>?,
    toggle: () -> Unit,
) {
    val p = localNotesPalette.current
    val s = ct(C.Separate)
    // The whole row is toggleable with Role.Switch and merges its children's semantics, so
    // accessibility services see one switch. The minimum height of 48dp keeps the touch target
    // from shrinking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = on, role = Role.Switch, onValueChange = { toggle() })
            .semantics(mergeDescendants = true) {}
            .testTag("speakers-switch")
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.height(24.dp), contentAlignment = Alignment.Center) {
            // The icon takes the primary tint only while `on` is true, which mirrors the switch
            // state.
            Symbol("groups", 21, tint = if (on) p.primary else p.sec)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.heightIn(min = 24.dp), contentAlignment = Alignment.CenterStart) {
                NText(s, 14, color = p.text)
            }
            // A null list hides both cost lines and the note below them. An empty list still shows
            // them, as per-hour estimates.
            if (millis != null) {
                // Exact costs only when every fragment has a positive duration; otherwise
                // per-hour estimates are shown.
                val summed = millis.isNotEmpty() && millis.all { it > 0 }
                // With millis = [60000, 120000], each fragment is converted on its own and then
                // added. With [60000, 0], one duration is not positive, so both totals fall back
                // to forSeconds(3600.0).
                val withCredits = if (summed) {
                    millis.sumOf { TranscribeCredits.forMillis(it, separateSpeakers = true) }
                } else {
                    TranscribeCredits.forSeconds(3600.0, separateSpeakers = true)
                }
                val withoutCredits = if (summed) {
                    millis.sumOf { TranscribeCredits.forMillis(it) }
                } else {
                    TranscribeCredits.forSeconds(3600.0)
                }
                // One cost line with and one without speaker separation.
                Column(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each plural resource is paired with its own total, so the order here fixes
                    // which line comes first.
                    listOf(
                        R.plurals.speakers_cost_with to withCredits,
                        R.plurals.speakers_cost_without to withoutCredits,
                    ).forEach { (res, credits) ->
                        NText(
                            text = if (summed) {
                                // `credits` is both the plural quantity and the format argument.
                                pluralStringResource(res, credits, credits)
                            } else {
                                pluralStringResource(
                                    when (res) {
                                        // Only the "with" resource maps to its per-hour variant.
                                        // Any other resource gets the "without" per-hour string.
                                        R.plurals.speakers_cost_with -> R.plurals.speakers_cost_with_per_hour
                                        else -> R.plurals.speakers_cost_without_per_hour
                                    },
                                    credits,
                                    credits,
                                )
                            },
                            size = 12,
                            color = p.sec,
                            weight = FontWeight.Medium,
                            lineHeight = 17f,
                        )
                    }
                }
                // This note appears only when durations were passed.
                NText(
                    stringResource(R.string.speakers_same_text),
                    size = 12,
                    color = p.ter,
                    lineHeight = 17f,
                )
            }
        }
        // The trailing switch shows the same `on` state and forwards to `toggle`, so it stays in
        // step with the row.
        LibrarySwitch(on, { toggle() }, s, false)
    }
}
