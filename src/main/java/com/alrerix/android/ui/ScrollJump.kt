/*
 * Scroll jump direction: none, up or down.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

enum class ScrollJump { None, Up, Down }

/*
 * Builds three scroll aids for Compose screens: a jump button that sends a lazy list to its top or
 * bottom, a follow-tail mechanism that keeps a growing ScrollState pinned to its end, and a fading
 * scroll thumb. Pure functions make each decision, so their thresholds can be tested without
 * Compose, while the composables feed them live state through derivedStateOf and snapshotFlow.
 * FollowTailButton reads and writes the `following` flag of a FollowTail made by
 * rememberFollowTail, so that tail must be created first. Both buttons render through JumpButton.
 */
/**
 * Which way the jump points, given the list's scroll position. Pure so the thresholds are
 * testable without a Compose harness: an empty or short list needs nothing, from the top you can
 * only move down, and once you are meaningfully into the list you can always move toward the top.
 */
fun scrollJump(first: Int, total: Int, canScrollForward: Boolean): ScrollJump = when {
    // Up takes priority whatever the list length: first=10 with total=12 gives Up.
    first >= 8 -> ScrollJump.Up
    // Down needs at least 30 items and room below. For example, first=3, total=30 with
    // canScrollForward gives Down, but total=29 gives None.
    total >= 30 && first < 8 && canScrollForward -> ScrollJump.Down
    else -> ScrollJump.None
}

// --- Follow tail (meeting transcript) ---------------------------------------------------------
//
// A live transcript grows at the bottom: every part that lands moves the maximum while you are
// reading. The two obvious behaviours are both wrong - "always follow" rips the text out from
// under you, and "never follow" (a plain State ScrollState) strands you above the live words.
// Rule: follow while you are AT the bottom; the moment you drag away, stop; a button returns you.

/** How close to the end still counts as being at the end, so layout jitter does not unfollow. */
const val FOLLOW_TAIL_SLACK_DP = 24

@Composable
fun ScrollJumpButton(state: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // derivedStateOf recomposes only when the computed direction changes, not on every scrolled
    // pixel, and it is rebuilt when the state changes.
    val jump by remember(state) {
        derivedStateOf {
            scrollJump(
                state.firstVisibleItemIndex,
                state.layoutInfo.totalItemsCount,
                state.canScrollForward,
            )
        }
    }
    // Returning early leaves nothing in the composition, so no hidden button can take taps or
    // focus.
    if (jump == ScrollJump.None) return
    val up = jump == ScrollJump.Up
    JumpButton(
        up = up,
        modifier = modifier.testTag("scroll-jump"),
    ) {
        scope.launch {
            // The last index is total-1, and coerceAtLeast keeps an empty list at 0 instead of -1.
            if (up) state.animateScrollToItem(0)
            else state.animateScrollToItem((state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
        }
    }
}

/** The round button both jumps use, so Conversation and Meeting read as the same control. */
@Composable
private fun JumpButton(up: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // A box anchored top-start that carries the caller's modifier around the icon.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        TouchIcon(
            name = if (up) "arrow_upward" else "arrow_downward",
            // The accessibility label doubles as the element's name.
            contentDescription = if (up) et("Ir arriba", "Go to top") else et("Ir abajo", "Go to bottom"),
            modifier = Modifier
                .waElevation(WaTokens.Elevation.cardHover, CircleShape, p.dark)
                .clip(CircleShape)
                .background(p.raised)
                .border(1.dp, p.edge, CircleShape),
            tint = p.text,
            padding = 22,
            onClick = onClick,
        )
    }
}

@Composable
internal fun rememberFollowTail(state: ScrollState): FollowTail {
    val tail = remember(state) { FollowTail(state) }
    // ScrollState positions are in pixels, so the slack is converted to match: 24dp at density 2
    // becomes 48px.
    val slackPx = with(LocalDensity.current) { FOLLOW_TAIL_SLACK_DP.dp.roundToPx() }
    // The drag flag is a State, so the snapshotFlow below also re-emits when a drag starts or
    // stops.
    val dragging by state.interactionSource.collectIsDraggedAsState()
    // Follow growth when it happens and we are following. Growth can arrive without a
    // recomposition, so watch the maximum as a flow.
    LaunchedEffect(state) {
        // Growth can arrive without a recomposition, so this flow reacts to new maxima. It skips
        // while a scroll is in progress so it never fights a user fling or an animation, and it
        // skips when the value already equals the maximum.
        snapshotFlow { state.maxValue }.collect { max ->
            if (tail.following && !state.isScrollInProgress && state.value != max) {
                // scrollTo suspends, so it runs in a child coroutine and collection of later
                // maxima continues.
                launch { state.scrollTo(max) }
            }
        }
    }
    // Decide on every change to position, extent, or an in-progress drag. A drag only ever
    // unfollows; a change in the end's distance re-engages it once the user has scrolled back.
    LaunchedEffect(state, slackPx) {
        // Any change to value, maximum or dragging re-evaluates following. For example, with
        // following=true, value=100, max=500, drag=true and slack 48, it becomes false.
        snapshotFlow { Triple(state.value, state.maxValue, dragging) }.collect { (value, max, drag) ->
            tail.following = followsTail(tail.following, value, max, drag, slackPx)
        }
    }
    return tail
}

@Composable
internal fun FollowTailButton(tail: FollowTail, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val reduce = LocalReducedMotion.current
    // Show only when there is somewhere to follow and we are not following.
    if (tail.following || tail.state.maxValue == 0) return
    // The button appears only when the content overflows (maxValue above 0) and the view is not
    // following.
    JumpButton(
        up = false,
        modifier = modifier.testTag("meeting-follow-tail"),
    ) {
        // Following is set before the scroll starts. During the scroll there is no drag, so
        // followsTail keeps it true even while the view is still far from the end.
        tail.following = true
        scope.launch {
            // Reduced motion jumps straight to the end instead of animating.
            if (reduce) tail.state.scrollTo(tail.state.maxValue) else tail.state.animateScrollTo(tail.state.maxValue)
        }
    }
}

/** Unfollow on a user drag; re-follow once back within slack of the end. At rest, keep as is. */
fun followsTail(following: Boolean, value: Int, max: Int, dragging: Boolean, slack: Int): Boolean =
    if (max - value <= slack) true else if (dragging) false else following

// --- Scroll position indication -------------------------------------------------------------
//
// A slim thumb in the lowest-chroma text token, drawn while you scroll and fading out when you
// stop.

/** Where the thumb's top sits along the track, given scroll [progress] in 0..1. Pure. */
fun scrollThumbTop(progress: Float, track: Float, thumb: Float): Float =
    (track - thumb).coerceAtLeast(0f) * progress.coerceIn(0f, 1f)

/**
 * The scrolled fraction of a LazyColumn, from the first visible item's OWN height - a fixed item
 * height here would put the thumb in a different place than the content actually occupies.
 */
fun lazyScrollProgress(first: Int, firstOffset: Int, firstSize: Int, visible: Int, total: Int): Float {
    // When every item is visible there is no scrollable range, so the result is 0 and there is no
    // division by zero or a negative number.
    val scrollable = (total - visible).takeIf { it > 0 } ?: return 0f
    // This is the share of the first item already scrolled out of view. A size of 0 is treated as
    // no partial scroll.
    val within = if (firstSize > 0) firstOffset.toFloat() / firstSize else 0f
    // For example, first=5, offset 50, size 100, visible 10, total 30 gives (5 + 0.5) / 20 =
    // 0.275.
    return ((first + within) / scrollable).coerceIn(0f, 1f)
}

/**
 * The lambdas are read at draw time, so the thumb tracks the latest layout without the caller
 * recomposing.
 */
fun Modifier.scrollThumb(state: LazyListState, always: Boolean = false): Modifier = thumb(
    scrolling = { always || state.isScrollInProgress },
    scrollable = { state.canScrollForward || state.canScrollBackward },
) {
    val info = state.layoutInfo
    lazyScrollProgress(
        first = state.firstVisibleItemIndex,
        firstOffset = state.firstVisibleItemScrollOffset,
        firstSize = info.visibleItemsInfo.firstOrNull()?.size ?: 0,
        visible = info.visibleItemsInfo.size,
        total = info.totalItemsCount,
    )
}

/** For content in a plain [ScrollState]. */
fun Modifier.scrollThumb(state: ScrollState, always: Boolean = false): Modifier = thumb(
    scrolling = { always || state.isScrollInProgress },
    scrollable = { state.maxValue > 0 },
) {
    when {
        // An empty range maps to 0 so the ratio below never divides by zero.
        state.maxValue == 0 -> 0f
        // ScrollState.value is in PIXELS and maxValue is its pixel range, so this is a ratio.
        else -> state.value.toFloat() / state.maxValue
    }
}

/**
 * composed gives each modified element its own holding flag and fade animation.
 */
private fun Modifier.thumb(
    scrolling: () -> Boolean,
    scrollable: () -> Boolean,
    progress: () -> Float,
): Modifier = composed {
    val p = LocalNotesPalette.current
    val reduce = LocalReducedMotion.current
    var holding by remember { mutableStateOf(false) }
    // Reading scrolling() during composition makes the effect below restart whenever it flips.
    val moving = scrolling()
    // Hold the cue briefly after the scroll settles, so a finished fling does not snap it off.
    LaunchedEffect(moving) {
        // If scrolling resumes within 800 ms, the restarted effect cancels the pending delay, so
        // holding stays true.
        if (moving) holding = true else { delay(800); holding = false }
    }
    val alpha by animateFloatAsState(
        if (holding) 1f else 0f, motionSpec(reduce, Motion.effects()), label = "scroll-thumb",
    )
    drawWithContent {
        drawContent()
        // Nothing is drawn while fully faded or when the content cannot scroll.
        if (alpha <= 0f || !scrollable()) return@drawWithContent
        val w = 4.dp.toPx()
        val h = 56.dp.toPx()
        // For example, a 1000px track, a 56dp thumb at density 2 (112px) and progress 0.5 give a
        // top of 444px.
        val top = scrollThumbTop(progress(), size.height, h)
        // The thumb sits 3dp in from the right edge, and its alpha is scaled by the fade.
        drawRoundRect(
            color = p.ter.copy(alpha = 0.45f * alpha),
            topLeft = Offset(size.width - 3.dp.toPx() - w, top),
            size = Size(w, h),
            cornerRadius = CornerRadius(w / 2f),
        )
    }
}
