/*
 * Draws the header of a step-by-step guide: a top row with a back control, a part label and a skip
 * action, then a segmented progress bar. Everything shown comes from GuideProgress, and taps are
 * passed on to the callbacks in GuideActions. Nothing here changes state, so the caller must
 * supply a new progress for the header to change after back or leave.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

@Composable
private fun GuideTop(progress: GuideProgress, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back appears only after the first scene and before the guide finishes. Otherwise a
            // 16 dp spacer keeps the label off the edge.
            if (progress.index > 0 && !progress.finished) {
                TouchIcon(
                    name = "arrow_back",
                    contentDescription = stringResource(R.string.guide_back),
                    tint = palette.text,
                    onTap = actions.back,
                )
            } else {
                Spacer(Modifier.width(16.dp))
            }
            // The weighted box takes all width left over by the side controls, so the label keeps
            // its place even when back or skip is absent.
            Box(Modifier.weight(1f)) {
                val scene = progress.scene
                val inPart = progress.inPart
                // The label shows only when both scene and inPart are known. inPart.first and
                // inPart.second follow the part name as format arguments.
                if (scene != null && inPart != null) {
                    Eyebrow(
                        stringResource(R.string.guide_part_progress, partName(scene.part), inPart.first, inPart.second),
                    )
                }
            }
            // Skip is hidden once finished. The 48 dp minimum keeps a usable touch target, and the
            // tag lets UI tests find it.
            if (!progress.finished) {
                TextAction(
                    onClick = actions.leave,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("guide-skip"),
                ) {
                    NText(
                        stringResource(R.string.guide_skip),
                        14,
                        palette.primary,
                        FontWeight.Medium,
                    )
                }
            }
        }

        // One segment per scene, filled up to the current one.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Segment i is filled when i <= index, so index 2 of five scenes fills the first three
            // segments and leaves two in the edge colour.
            progress.scenes.forEachIndexed { i, _ ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(Radius.pill)
                        .background(if (i <= progress.index) palette.primary else palette.edge),
                )
            }
        }
    }
}
