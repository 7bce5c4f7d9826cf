/*
 * Renders a single skin preview tile for the settings pages. The tile is a miniature mock-up drawn
 * in the tile skin's own palette, matched to the current dark setting. Its frame and label react
 * to the selection state, while tapping is left to the caller's onClick.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws one selectable skin tile: a framed swatch with colour bars and the skin's label beneath it.
@Composable
private fun SkinTile(
    skin: Skin,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Only the skin comes from the tile, while dark comes from the live palette, so every preview
    // follows the screen's current light or dark mode.
    val tilePalette = notesPalette(skin = skin, dark = palette.dark)
    // The same label is used for the screen-reader description and for the caption under the
    // swatch.
    val label = skinNames.getValue(skin)
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .semantics {
                // Screen readers then announce which tile is the current choice, not just its
                // name.
                selected = active
                contentDescription = label
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border uses the app palette rather than the tile palette, so the selection highlight
        // looks the same on every tile. Children of this Box stack at its top-start corner, so
        // each shape is placed by its start and top padding.
        Box(
            modifier = Modifier
                .size(width = 78.dp, height = 56.dp)
                .clip(Radius.row)
                .background(tilePalette.canvas)
                .border(
                    width = if (active) 2.dp else 1.dp,
                    color = if (active) palette.primary else palette.edge,
                    shape = Radius.row,
                ),
        ) {
            // The three top bars span x 8–38, 42–54 and 58–70 with 4dp gaps. That leaves an 8dp
            // right margin inside the 78dp frame.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp)
                    .size(width = 30.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.primary),
            )
            Box(
                modifier = Modifier
                    .padding(start = 42.dp, top = 8.dp)
                    .size(width = 12.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.accent2),
            )
            Box(
                modifier = Modifier
                    .padding(start = 58.dp, top = 8.dp)
                    .size(width = 12.dp, height = 5.dp)
                    .clip(Radius.pill)
                    .background(tilePalette.accent3),
            )
            // The card runs from x 8 to 70, in line with the bars, and from y 20 to 48, leaving
            // 8dp below it in the 56dp frame.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 20.dp)
                    .size(width = 62.dp, height = 28.dp)
                    .clip(RoundedCornerShape(WaTokens.Radius.r6))
                    .background(tilePalette.raised)
                    .border(1.dp, tilePalette.edge, RoundedCornerShape(WaTokens.Radius.r6)),
            ) {
                // The two text lines, 34dp and 24dp wide, sit 8dp apart inside the card and show
                // the skin's main and tertiary text colours.
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 6.dp)
                        .size(width = 34.dp, height = 4.dp)
                        .clip(Radius.pill)
                        .background(tilePalette.text),
                )
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 14.dp)
                        .size(width = 24.dp, height = 4.dp)
                        .clip(Radius.pill)
                        .background(tilePalette.ter),
                )
            }
        }
        // maxLines = 1 keeps every tile the same height whatever the skin name's length.
        NText(
            text = label,
            size = 12,
            weight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
