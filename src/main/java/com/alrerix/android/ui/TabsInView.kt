/*
 * Keeps the chosen tab of a scrolling tab strip in view. rememberTabsInView hands out one modifier
 * for the strip and one per tab; they report where each tab lies along the strip's content, and
 * whenever the selection (or a measure) changes the strip scrolls just far enough to show the
 * chosen tab whole.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Modificadores de la tira de pestañas ([strip]) y de cada pestaña ([tabs]).
 */
class TabsInView(val strip: Modifier, val tabs: List<Modifier>)

/**
 * The strip and tab modifiers for [labels]; the strip, scrolled by [scroll], brings the tab at
 * [selected] into view.
 */
@Composable
fun rememberTabsInView(labels: List<String>, selected: Int, scroll: ScrollState): TabsInView {
    var strip by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var stripWidth by remember { mutableIntStateOf(0) }
    // Each tab's start and end in the strip's scrolled content, in px; null until placed.
    val spans = remember(labels.size) { mutableStateListOf<IntRange?>().apply { repeat(labels.size) { add(null) } } }
    val chosen = spans.getOrNull(selected)
    LaunchedEffect(selected, chosen, stripWidth) {
        val span = chosen ?: return@LaunchedEffect
        val shownStart = scroll.value
        val shownEnd = scroll.value + stripWidth
        when {
            span.first < shownStart -> scroll.animateScrollTo(span.first)
            span.last > shownEnd -> scroll.animateScrollTo(span.last - stripWidth)
        }
    }
    return TabsInView(
        strip = Modifier.onGloballyPositioned {
            strip = it
            stripWidth = it.size.width
        },
        tabs = labels.indices.map { index ->
            Modifier.onGloballyPositioned { tab ->
                val frame = strip ?: return@onGloballyPositioned
                if (!frame.isAttached || !tab.isAttached) return@onGloballyPositioned
                // Where the tab sits in the visible strip, plus how far the strip has scrolled.
                val start = frame.localPositionOf(tab, Offset.Zero).x.toInt() + scroll.value
                val span = start..(start + tab.size.width)
                if (index < spans.size && spans[index] != span) spans[index] = span
            }
        },
    )
}
