/*
 * Draws a full-size panel with a raised background and a 1dp top border in the palette's alt
 * color, then optionally places a header row above the caller's content in the same Column. The
 * header shows the title, marked as a heading, and a tappable keyboard row that calls onKeyboard.
 * The title is also set as the pane title, so accessibility services can announce the panel as a
 * unit.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

/**
 * The caller's modifier comes first in the chain, so its own constraints and padding apply before
 * fillMaxSize, background and the border.
 */
@Composable
fun KeyboardPanel(
    title: String,
    onKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
    header: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val p = LocalNotesPalette.current
    // Ambos strings tiñen el a11y: resueltos en el cuerpo @Composable.
    val titleStr = title
    // keyboardDesc feeds both the click label and the content description, so both announce the
    // same text.
    val keyboardDesc = tr("Volver al teclado", "Back to the keyboard")
    Column(
        modifier
            .fillMaxSize()
            .background(p.raised)
            .drawBehind {
                // Borde superior de 1dp del panel.
                drawLine(
                    p.alt,
                    Offset.Zero,
                    Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx()
                )
            }
            .semantics(mergeDescendants = false) { paneTitle = titleStr },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With header = false, only the background, the border, the pane title and the content
        // remain.
        if (header) {
            // The 48dp minimum height gives a usable touch target, and the end padding is small
            // because the keyboard row adds its own 12dp horizontal padding.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 20.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all space left after the keyboard row, which pushes
                // that row to the end.
                NText(titleStr, 15, weight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                        .semantics(mergeDescendants = false) { heading() })
                // "Teclado" — vuelta al teclado.
                Row(
                    Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = keyboardDesc) { onKeyboard() }
                        .semantics(mergeDescendants = true) {
                            // mergeDescendants = true gathers the icon and label into one button
                            // node, described by keyboardDesc.
                            contentDescription = keyboardDesc
                            role = Role.Button
                        }.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Symbol("keyboard", 20, tint = p.primary)
                    NText(
                        tr("Teclado", "Keyboard"), 14, color = p.primary,
                        weight = FontWeight.SemiBold, maxLines = 1
                    )
                }
            }
        }
        // Content runs in this ColumnScope after the header, so with Arrangement.Top it stacks
        // directly beneath it.
        content()
    }
}
