/*
 * Builds the bottom call-to-action bar of a capture screen and the credit-cost texts shown next to
 * it. CaptureCta draws a divider over a row whose trailing primary button sends the fixed command
 * string to the action callback. The slot to the button's left takes weight 1, so the button stays
 * at the row's end. costLabel and linkRate both get a credit count from TranscribeCredits and turn
 * it into display text.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.TranscribeCredits

@Composable
fun CaptureCta(
    label: String,
    command: String,
    action: (String) -> Unit,
    enabled: Boolean = true,
    cost: String? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
) {
    // Palette comes from the composition local, so colors follow whatever the enclosing theme
    // provides.
    val palette = LocalNotesPalette.current
    HorizontalDivider(color = palette.alt)
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cost hint takes the leading slot when given; otherwise the caller's
        // leading content, otherwise an empty spacer keeps the button at the end.
        if (cost != null) {
            Symbol("bolt", 15, palette.primary)
            NText(
                cost,
                12,
                palette.ter,
                modifier = Modifier.weight(1f).testTag("capture-cost"),
            )
        } else if (leading != null) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading()
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The button receives the enabled flag and is also faded to 45% alpha when disabled. Each
        // tap passes the same command string to action.
        PrimaryButton(
            label,
            null,
            { action(command) },
            Modifier
                .testTag("capture-cta")
                .graphicsLayer { alpha = if (enabled) 1f else 0.45f },
            48,
            enabled = enabled,
        )
    }
}

@Composable
private fun costLabel(
    millis: Long,
    diarization: Boolean,
): String? {
    // A count of zero or less yields null, so no cost hint is shown and CaptureCta falls back to
    // the leading content or the spacer.
    val credits = TranscribeCredits.forMillis(millis, diarization)
    return if (credits <= 0) null else creditsLabel(credits)
}

@Composable
fun linkRate(diarization: Boolean): String {
    // 3,600 seconds is one hour. The credit count both selects the plural form and fills the
    // format argument.
    val credits = TranscribeCredits.forSeconds(3_600.0, diarization)
    return pluralStringResource(R.plurals.link_cost_per_hour, credits, credits)
}
