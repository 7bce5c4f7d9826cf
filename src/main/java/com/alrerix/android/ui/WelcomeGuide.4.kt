/*
 * Draws the welcome step of a guide: a brand badge, a heading and body, then a question with one
 * selectable row per GuideIntent entry. Which row is selected comes only from progress.intent, and
 * tapping a row only calls actions.choose, so the highlight moves only when the caller passes in
 * updated progress. Each row switches its background, border, icon tile and icon tint together on
 * the same selected flag.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

@Composable
private fun WelcomeScene(progress: GuideProgress, actions: GuideActions) {
    val p = LocalNotesPalette.current
    Box(
        Modifier
            .size(56.dp)
            .clip(Radius.control)
            .background(p.tint),
        contentAlignment = Alignment.Center,
    ) { BrandSymbol(size = 30) }
    SceneHead(
        stringResource(R.string.guide_welcome_title),
        stringResource(R.string.guide_welcome_body),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NText(
            stringResource(R.string.guide_welcome_question),
            size = 15,
            weight = FontWeight.SemiBold,
        )
        // Rows follow the enum's declaration order, and if progress.intent matches no entry no row
        // is selected; test tags are "guide-intent-" plus intent.id, so they are distinct only if
        // the ids are.
        GuideIntent.entries.forEach { intent ->
            val selected = progress.intent == intent
            val (title, sub) = intentText(intent)
            // Clip precedes background and border so both follow the row shape, and padding
            // follows selectable so the whole padded area takes the tap; heightIn keeps rows at
            // least 56dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.row)
                    .background(if (selected) p.tint else p.raised)
                    .border(
                        if (selected) 1.5.dp else 1.dp,
                        if (selected) p.primary else p.edge,
                        Radius.row,
                    )
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { actions.choose(intent) },
                    )
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("guide-intent-${intent.id}"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(Radius.control)
                        .background(if (selected) p.primary else p.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Symbol(
                        intent.icon,
                        size = 20,
                        tint = if (selected) p.onPrimary else p.primary,
                    )
                }
                // Weight 1f gives the texts all width left after the icon tile and check, keeping
                // the check at the row's end.
                Column(Modifier.weight(1f)) {
                    NText(title, size = 15, weight = FontWeight.SemiBold)
                    NText(sub, size = 12, tint = p.ter)
                }
                // Unselected rows omit the check, so their text column gets that extra width.
                if (selected) {
                    Symbol("check", size = 20, tint = p.primary)
                }
            }
        }
    }
}
