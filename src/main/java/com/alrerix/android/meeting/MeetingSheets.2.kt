/*
 * Builds the body of a meeting room sheet as a composable lambda for the caller's column, instead
 * of composing it directly. The header comes first, then a scrollable content area, then the
 * footer. The scroll area and its fade overlay share one ScrollState, so the fade tracks the
 * content's scroll position.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.WaTokens

// Body of a room sheet: a custom header or a titled head, the scrolling content with its
// bottom fade, and an optional footer below the scroll area.
private fun roomSheetContent(
    sheetKey: String,
    headerContent: (@Composable () -> Unit)?,
    title: String?,
    showMore: Boolean,
    onAction: (RoomAct) -> Unit,
    showClose: Boolean,
    onClose: (() -> Unit)?,
    footer: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
): @Composable ColumnScope.() -> Unit =
    {
        Column(Modifier.testTag("meeting-sheet-$sheetKey")) {
            // A custom header wins over the title; when both are null, no head is drawn.
            if (headerContent != null) {
                headerContent()
            } else if (title != null) {
                SheetHead(
                    title = title,
                    onMore = if (showMore) remember(onAction) {
                        { onAction(RoomAct.Open(RoomSheet.MORE)) }
                    } else {
                        null
                    },
                    onClose = if (showClose) onClose else null
                )
            }
            // The scroll state is created here so the scrolling Column and ScrollFade read the
            // same position.
            val scroll = rememberScrollState()
            // With weight(1f, fill = false), the box gets the height left over after the
            // unweighted header and footer are measured, and it may be shorter when content is
            // small. This keeps the footer on screen while long content scrolls.
            Box(Modifier.weight(1f, fill = false)) {
                Column(
                    modifier = Modifier.verticalScroll(scroll),
                    content = content
                )
                // ScrollFade is placed after the Column in the Box, so it draws on top of the
                // content's bottom edge.
                ScrollFade(scroll)
            }
            // The footer sits outside the scrolling Box, so it stays fixed below the content.
            footer?.invoke()
        }
    }

/** Bottom fade revealed only while content overflows. */
@Composable
private fun BoxScope.ScrollFade(scroll: ScrollState) {
    val palette = LocalNotesPalette.current
    // canScrollForward is false when the content fits or is scrolled to the end, so the fade then
    // disappears.
    if (scroll.canScrollForward) {
        // The gradient runs from a fully transparent copy of the raised colour to the opaque
        // colour, so content fades into the sheet background.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(WaTokens.Space.s24)
                .background(
                    Brush.verticalGradient(
                        listOf(palette.raised.copy(alpha = 0f), palette.raised)
                    )
                )
                .testTag("meeting-sheet-more-below")
        )
    }
}
