/*
 * Renders one selectable tile for a flow preset: a miniature preview with one column per stage,
 * then the preset's label. The caller owns the selection state and passes it in, and pick runs
 * when the tile is tapped. The tile presents itself to accessibility services and tests as a
 * single radio option.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowPreset
import com.alrerix.android.flows.stage

/**
 * Stateless, so the selected highlight changes only when the caller recomposes with a new selected
 * value after pick.
 */
@Composable
private fun FlowStartTile(
    preset: FlowPreset,
    selected: Boolean,
    modifier: Modifier,
    pick: () -> Unit,
) {
    val c = localNotesPalette.current
    LibraryCard(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = preset.label, onClick = pick)
            .testTag("flow-start-${preset.id.ifEmpty { "blank" }}")
            .semantics(mergeDescendants = true) {
                contentDescription = preset.label
                // The receiver is required because the selected parameter shadows the semantics
                // property of the same name.
                this.selected = selected
                // The radio role with the selected flag lets screen readers announce the tile as
                // one choice among several.
                role = Role.RadioButton
            },
        padding = 12,
        selected = selected,
    ) {
        // The preview height is fixed at 34dp, and each stage column gets equal weight, so any
        // number of stages fits the tile's width.
        Row(
            Modifier.fillMaxWidth().height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One miniature column per stage: a colored header bar followed by placeholder lines.
            preset.stages.forEachIndexed { index, stage ->
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp))
                        .background(c.edge)
                        .padding(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(flowStageColor(stage.stage(), index)),
                    )
                    // The placeholder line count cycles every five stages: for example, index 1
                    // draws 3 lines and index 6 draws 3 again.
                    repeat(listOf(2, 3, 1, 2, 1)[index % 5]) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(c.raised),
                        )
                    }
                }
            }
        }
        // The label is cut to one line, so long preset names do not change the tile's height.
        NText(
            preset.label,
            size = 13,
            color = if (selected) c.primary else c.text,
            weight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
