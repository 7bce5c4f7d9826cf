/*
 * Draws one page thumbnail as a 48×58 dp cell. Tapping the cell scrolls the pager to that page.
 * Inside the cell, a 44×58 dp card shows the rendered page bitmap with a 1-based page number. The
 * card's border follows the pager state: it is thicker and uses the primary colour when this index
 * is the pager's current page.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.PdfBodyItemContent(
    index: Int,
    items: List<Int>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    palette: NotesPalette,
    pages: PdfPages,
    density: Density,
) {
    // Reading items[index] needs index to be within items, or the read throws.
    items[index]
    // For example, index 2 with currentPage 2 gives a 2 dp primary border, and every other index
    // gets 1 dp edge colour.
    val selected = index == pagerState.currentPage
    Box(
        Modifier
            .size(48.dp, 58.dp)
            .clickable {
                // animateScrollToPage is a suspend function, so it runs in the given scope because
                // the click handler cannot suspend.
                coroutineScope.launch { pagerState.animateScrollToPage(index) }
            }
            .semantics {
                // The label is 1-based: index 0 fills {0} with 1 in either template.
                contentDescription = tr(
                    "Página {0}",
                    "Page {0}",
                    index + 1,
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .size(44.dp, 58.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(BrandInk.white)
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) palette.primary else palette.edge,
                    RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The card width converted to whole pixels, for example 88 px at density 2.0, is the
            // size passed to PdfBitmap.
            val thumbnailPx = with(density) { 44.dp.roundToPx() }
            PdfBitmap(pages, index, thumbnailPx, Modifier.fillMaxSize())
            // This is drawn after the bitmap, so the number sits on top of it at the bottom
            // centre.
            NText(
                "${index + 1}",
                10,
                palette.ter,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 3.dp)
            )
        }
    }
}
