/*
 * Draws two pieces of a guide screen in Compose: a heading block with a title and secondary body
 * text, and a bordered card that lists numbered steps styled by progress. Both take their colors
 * from the current LocalNotesPalette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SceneHead(title: String, body: String) {
    val p = LocalNotesPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading semantics let screen readers treat the title as a section heading.
        NText(title, size = 20, weight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() })
        NText(body, size = 14, color = p.sec)
    }
}

@Composable
private fun SceneSteps(steps: List<String>, done: Int = 0) {
    val p = LocalNotesPalette.current
    Column(
        Modifier.fillMaxWidth()
            .clip(Radius.card).background(p.raised).border(1.dp, p.edge, Radius.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        steps.forEachIndexed { i, s ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    i < done -> Symbol("check_circle", size = 22, color = p.ok)
                    else -> Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .background(if (i == done) p.primary else p.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        // Labels are one-based, so index 0 reads "1".
                        NText("${i + 1}", size = 12,
                            weight = FontWeight.SemiBold,
                            color = if (i == done) p.onPrimary else p.sec)
                    }
                }
                // Weight gives the text the row's leftover width beside the 22 dp marker.
                NText(s, size = 14,
                    color = if (i < done) p.ter else p.text,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}
