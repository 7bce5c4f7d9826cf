/*
 * Shows a PDF as a strip of page thumbnails and a full-width page pager, both drawn from one
 * PdfPages source, with an action bar laid over the bottom. The pager state holds the current page
 * for everything else. Tapping a thumbnail moves the pager, and each pager change scrolls the
 * strip and re-highlights the matching thumbnail and counter. Each bitmap comes from
 * pages.bitmapOrNull by index, sized to the thumbnail width in the strip and to the measured width
 * in the pager. The bar passes the whole DocView, not a page index, to the view model's actions.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.Symbol
import kotlinx.coroutines.launch

// PDF body: a strip of page thumbnails with a page counter, the page pager,
// and a bottom bar of actions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PdfBody(
    docs: DocumentsViewModel,
    view: DocView,
    pages: PdfPages,
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    // The page count is passed as a lambda, so the pager reads pages.count when it needs it rather
    // than keeping the value from the first composition.
    val pagerState = rememberPagerState(pageCount = { pages.count })
    val stripState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Keep the current page's thumbnail in view.
    LaunchedEffect(pagerState.currentPage) {
        // The effect restarts on every page change and scrolls the strip so that two earlier
        // thumbnails stay visible. For example, page index 4 scrolls to item 2, and indices 0 and
        // 1 are clamped to item 0.
        stripState.animateScrollToItem((pagerState.currentPage - 2).coerceAtLeast(0))
    }

    // Box stacks its children, so the action column below is drawn over the lower part of the page
    // content instead of being placed after it.
    Box(modifier.fillMaxWidth()) {
    Column(Modifier.fillMaxSize()) {
        // ── Thumbnail strip ─────────────────────────────────────────────
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets the strip shrink to its content but keeps it from
            // pushing the page counter out of the row.
            LazyRow(
                state = stripState,
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The items are just the indices 0 until pages.count, and that list is rebuilt on
                // each recomposition.
                itemsIndexed(List(pages.count) { it }) { _, i ->
                    val shape = RoundedCornerShape(8.dp)
                    // animateScrollToPage suspends, so the tap launches it in the composition's
                    // scope. The pager change that follows also fires the strip-scroll effect
                    // above.
                    Column(
                        modifier = Modifier
                            .width(70.dp)
                            .clickable { scope.launch { pagerState.animateScrollToPage(i) } },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Only the current page gets the 2dp amber border. Every other thumbnail
                        // gets the 1dp line border, so the highlight follows the pager while it
                        // moves.
                        Box(
                            Modifier
                                .height(90.dp)
                                .weight(1f)
                                .fillMaxWidth()
                                .clip(shape)
                                .background(p.inputTint, shape)
                                .then(
                                    if (i == pagerState.currentPage)
                                        Modifier.border(2.dp, p.amber, shape)
                                    else
                                        Modifier.border(1.dp, BrandInk.line, shape),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The thumbnail render width is 70dp in pixels, for example 210px at
                            // density 3. It matches the Column width that holds it.
                            PdfPageView(
                                bitmap = pages.bitmapOrNull(i),
                                widthPx = with(density) { 70.dp.toPx() }.toInt(),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // The label is 1-based, and it is tinted amber on the same condition as
                        // the border.
                        NText("${i + 1}", size = 11, color = if (i == pagerState.currentPage) p.amber else p.ter)
                    }
                }
            }
            // The total is passed first and the 1-based current page second, filling the {0} and
            // {1} slots. So index 2 of 10 pages reads "3 of 10".
            NText(
                tr("{1} de {0}", "{1} of {0}", pages.count, pagerState.currentPage + 1),
                size = 12,
                color = p.ter,
                modifier = Modifier.padding(horizontal = 8.dp),
                maxLines = 1,
            )
        }

        // ── Single page ─────────────────────────────────────────────────
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The page render width comes from the measured space. For example, 360dp at density
            // 2.75 gives 990px, so the pages are drawn to fit the screen width.
            val pageWidthPx = with(density) { maxWidth.toPx() }.toInt()
            // Each page sits in its own vertical scroll, so a page taller than the space can still
            // be read while horizontal swipes change pages.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                Box(
                    Modifier.fillMaxSize().background(p.canvas).verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center,
                ) {
                    // The accessibility description is only the 1-based page number.
                    PdfPageView(
                        bitmap = pages.bitmapOrNull(index),
                        widthPx = pageWidthPx,
                        modifier = Modifier.padding(12.dp),
                        contentDescription = "${index + 1}",
                    )
                }
            }
        }
    }
    // ── Actions ──────────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar has a fixed height of 56dp and is clipped to the panel radius before its
        // background is drawn, so the corners stay rounded.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(Radius.panel)
                .background(BrandInk.snack),
            verticalAlignment = Alignment.Top,
        ) {
            // Each action is an icon name, a localized label and a callback. Equal weights split
            // the bar evenly, and both callbacks receive the same view.
            listOf(
                Triple("text_snippet", tr("A nota", "To note")) { docs.addToNotes(view) },
                Triple("document_scanner", tr("Reconocer texto", "Recognize text")) {
                    docs.recognizePdf(
                        view
                    )
                },
            ).forEach { (icon, label, action) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { action() }
                        .semantics { contentDescription = label },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label is also set as the semantics description of the whole tappable
                    // column, so the icon and text are announced as one control.
                    Symbol(icon, size = 20, tint = BrandInk.snackInk)
                    NText(label, size = 11, color = BrandInk.snackInk, maxLines = 1)
                }
            }
        }
    }
}
}
