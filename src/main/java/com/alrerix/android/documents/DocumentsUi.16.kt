/*
 * Shows PDF pages in a horizontal pager, with each pager slot holding one page inside a vertically
 * scrollable column. The pixel width is worked out once from the enclosing box's constraints and
 * passed to PdfBitmap together with the pages source and slot index. Each page is drawn as a
 * rounded, elevated paper card.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.waElevation

// Content of the PDF body's BoxWithConstraints: one scrollable page per pager slot.
@Composable
private fun pdfBodyBoxContent(
    density: Density,
    state: PagerState,
    pages: PdfPages,
    palette: NotesPalette,
    scope: BoxWithConstraintsScope,
) {
    // Subtracts 32dp to match the 16dp horizontal padding on each side of the card, so the bitmap
    // width equals the card's drawn width. For example, 392dp at density 2.75 gives 360dp, or 990
    // px.
    val roundToPx = density.run { (scope.maxWidth - 32.dp).roundToPx() }
    // The pager slot index is passed as the page index. The bottom content padding leaves 124dp of
    // empty space under every page.
    HorizontalPager(
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 124.dp),
    ) { index ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The elevation comes before background and clip, so the shadow is drawn outside the
            // clipped shape. The heightIn keeps every card at least 200dp tall.
            PdfBitmap(
                pages,
                index,
                roundToPx,
                Modifier
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .waElevation(
                        WaTokens.Elevation.Soft,
                        RoundedCornerShape(4.dp),
                        palette.dark,
                    )
                    .background(BrandInk.paper, RoundedCornerShape(4.dp))
                    .clip(RoundedCornerShape(4.dp))
                    .heightIn(min = 200.dp)
                    .semantics(mergeDescendants = false) {
                        // The count comes before the 1-based index, so {0} is the total and {1} is
                        // the page. With index 0 of 5 this reads "Page 1 of 5".
                        contentDescription =
                            tr("Página {1} de {0}", "Page {1} of {0}", pages.count, index + 1)
                    },
            )
        }
    }
}
