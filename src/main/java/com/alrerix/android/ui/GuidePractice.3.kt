/*
 * Renders one step of a guided practice in Compose, branching on Practice.done between a completed
 * view and a numbered in-progress view, with all colors taken from the current LocalNotesPalette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// Draws a single practice step: either the finished state with a check mark and the location,
// or the pending state with the step number and the step text.
@Composable
private fun PracticeStep(steps: List<String>, practice: Practice, done: String, where: String) {
    val p = LocalNotesPalette.current
    if (practice.done) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.testTag("guide-practice-done")) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Symbol("check_circle", 20, p.ok)
                // weight(1f) gives the text the width left after the icon, so long text wraps
                // beside it.
                NText(done, 14, modifier = Modifier.weight(1f))
            }
            // The 30.dp start indent equals the 20 passed to Symbol plus the 10.dp row spacing,
            // lining this line up under the done text.
            NText("${stringResource(R.string.guide_where)}: $where", 12, color = p.ter,
                modifier = Modifier.padding(start = 30.dp))
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.testTag("guide-practice-step")) {
            // The 24.dp minimum keeps a circle for one digit, while the horizontal padding lets
            // the badge widen for numbers like 10.
            Box(Modifier.sizeIn(minWidth = 24.dp, minHeight = 24.dp).clip(CircleShape).background(p.primary).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center) {
                // practice.at is zero-based, so at = 0 shows 1.
                NText("${practice.at + 1}", 12, color = p.onPrimary, weight = FontWeight.SemiBold)
            }
            Column(Modifier.weight(1f)) {
                // With at = 2 and five steps, the format arguments are 3 and 5.
                NText(stringResource(R.string.guide_progress, practice.at + 1, steps.size), 11, color = p.ter, weight = FontWeight.Medium)
                // practice.at must lie in 0 until steps.size, or this index throws
                // IndexOutOfBoundsException.
                NText(steps[practice.at], 14, weight = FontWeight.Medium)
            }
        }
    }
}
