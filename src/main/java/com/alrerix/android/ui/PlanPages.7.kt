/*
 * Renders the credit-usage bar list and the sentence explaining what happens when credits run out.
 * CategoryBars draws one row per action, with a label, a bar sized relative to the first entry,
 * and a rounded total. creditsOutLine picks a bilingual message based on whether a reset time is
 * known and on the edition flag. Both read composition locals, so they can only run inside
 * composition.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong

@Composable
private fun CategoryBars(list: List<Pair<String, Double>>) {
    val palette = localNotesPalette.current
    // Bars are scaled against the first row's value.
    val maxVal = list.firstOrNull()?.second?.takeIf { it > 0 } ?: 1.0
    // An empty list shows only this message, and the loop below then adds nothing.
    if (list.isEmpty()) {
        NText(
            et("Sin movimientos en estas fechas.", "No activity in these dates."),
            color = palette.ter,
            fontSize = 13,
        )
    }
    list.forEachIndexed { index, (action, value) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(
                creditActionLabel(action),
                color = palette.text,
                fontSize = 13,
                maxLines = 2,
                modifier = Modifier.width(112.dp),
            )
            Box(modifier = Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(((value / maxVal).toFloat().coerceIn(0.04f, 1f)) * 0.80f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .alpha(listOf(1f, 0.75f, 0.55f, 0.40f, 0.30f).getOrElse(index) { 0.30f })
                        .background(palette.accent2),
                )
            }
            // The total is rounded half up, so 12.5 shows as 13.
            NText(formatCredits(value.roundToLong()), color = palette.ter, fontSize = 13)
        }
    }
}


@Composable
fun creditsOutLine(reset: Long?): String {
    // The branch order matters: a known reset time takes priority over the edition flag.
    return when {
        reset != null -> et(
            "Si se acaban, tus créditos vuelven el {0}. Tus notas siguen contigo.",
            "If they run out, your credits come back on {0}. Your notes stay with you.",
            formatDay(reset, false, true),
        )
        localPlayEdition.current -> et(
            "Si se acaban, tus notas siguen contigo.",
            "If they run out, your notes stay with you.",
        )
        else -> et(
            "Si se acaban, elige un plan para seguir. Tus notas siguen contigo.",
            "If they run out, choose a plan to keep going. Your notes stay with you.",
        )
    }
}
