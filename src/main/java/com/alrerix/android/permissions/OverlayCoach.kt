/*
 * Shows an animated walkthrough of the overlay permission settings for one of three screen kinds,
 * plus extra help text and actions when the grant may be unavailable or refused. A single clock
 * value t in 0..1, taken from an infinite transition, a pinned moment or a still frame, drives
 * every moving part. Beats gives each screen its own times, which span and tap turn into eased
 * progress and press pulses. Each part reads t inside graphicsLayer, so only that layer updates as
 * the clock runs and the composables are not rebuilt.
 */
package com.alrerix.android.permissions

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalReducedMotion
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TextAction
import kotlinx.coroutines.delay

// Length of one animation loop.
private const val LOOP_MS = 8_000

/**
 * Delay before scrolling, so a newly expanded layout has reached its final size before it is
 * measured for bringIntoView.
 */
private const val SETTLE_MS = 450L

/**
 * Fixed height of the pictured screen; the list scroll and the hand positions below are measured
 * against it.
 */
private val FRAME_HEIGHT = 148.dp

/**
 * BAR_HEIGHT and ROW_HEIGHT are used both for layout and in Hand's position math, so changing one
 * without the other misaligns the finger and the row.
 */
private val BAR_HEIGHT = 34.dp
private val ROW_HEIGHT = 44.dp
private val ROW_GAP = 8.dp
/**
 * Pushes the fingertip down into the target row instead of resting on its top edge.
 */
private val FINGER_DROP = 8.dp
/**
 * Extra downward offset of the hand at loop start on the LIST screen, which shrinks to zero as the
 * list scrolls up, so the hand appears to ride with the list.
 */
private val SWIPE = 70.dp

// Widths of the placeholder label pills in the pictured list.
private val BLANK_WIDTHS = listOf(88.dp, 120.dp, 72.dp, 104.dp, 64.dp)

// Eased progress of t through [from, to], clamped to 0..1.
private fun span(t: Float, from: Float, to: Float): Float =
    FastOutSlowInEasing.transform(((t - from) / (to - from)).coerceIn(0f, 1f))

// A short press-and-release pulse starting at `at`.
private fun tap(t: Float, at: Float): Float = span(t, at, .03f + at) * (1f - span(t, .05f + at, at + .09f))

/**
 * Per-screen timings as fractions of one loop. OverlayCoach and Hand read them as row, press,
 * back, hand and still, and a null row means the row highlight follows the scroll instead of its
 * own beat.
 */
private fun beats(screen: OverlayScreen): Beats = when (screen) {
    OverlayScreen.LIST -> Beats(0f, .34f, .58f, .75f, .4f)
    OverlayScreen.SAMSUNG_LIST -> Beats(.26f, null, .36f, .6f, .38f)
    OverlayScreen.APP_PAGE -> Beats(.15f, null, .3f, .52f, .26f)
}

/**
 * Maps each screen kind to its hint string resource.
 */
internal fun overlayHint(screen: OverlayScreen): Int = when (screen) {
    OverlayScreen.LIST -> R.string.permission_overlay_toast
    OverlayScreen.SAMSUNG_LIST -> R.string.permission_overlay_toast_samsung
    OverlayScreen.APP_PAGE -> R.string.permission_overlay_toast_direct
}

// Whenever key changes, waits for layout to settle and then scrolls the modified element into view.
@Composable
internal fun rememberKeptInView(key: Boolean): Modifier {
    // Remembered so the same requester stays attached to the modifier across recompositions.
    val scroller = remember { BringIntoViewRequester() }
    // Runs on first composition and again on every change of key; any wait still in progress is
    // cancelled and restarted.
    LaunchedEffect(key) {
        delay(SETTLE_MS)
        scroller.bringIntoView()
    }
    return Modifier.bringIntoViewRequester(scroller)
}

/**
 * Shows the coach animation and, only when the permissions report that overlays may be
 * unavailable, a warning line below it.
 */
@Composable
internal fun OverlayHelp(guide: PermissionGuideState, modifier: Modifier = Modifier) {
    val theme = LocalNotesPalette.current
    val permissions = guide.permissions
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OverlayCoach(permissions.overlayScreen)
        // Recomputed only when guide.revision changes, not on every recomposition.
        if (remember(guide.revision) { permissions.overlayMayBeUnavailable() }) {
            NText(stringResource(R.string.permission_overlay_low_ram), size = 13, color = theme.warn, lineHeight = 18f)
        }
    }
}

/**
 * After the user returns from settings and a refusal seems likely, offers a toggle that expands
 * steps and a button that opens the app info screen.
 */
@Composable
internal fun OverlayRefused(guide: PermissionGuideState, returned: Boolean) {
    val theme = LocalNotesPalette.current
    val permissions = guide.permissions
    // Throws if the composable is not hosted in an activity, and this happens even when nothing is
    // shown.
    val activity = requireNotNull(LocalActivity.current)
    // The refusal check is remembered without a key, so it is evaluated once for as long as this
    // composable stays in the composition.
    if (!returned || !remember { permissions.overlayMayBeRefused() }) return
    // Saved across configuration changes, so the expanded steps survive a rotation.
    var coached by rememberSaveable { mutableStateOf(false) }
    TextAction(
        onClick = { coached = !coached },
        modifier = rememberKeptInView(returned).heightIn(min = 48.dp).testTag("overlay-denied"),
    ) {
        NText(stringResource(R.string.permission_overlay_denied), size = 14, color = theme.primary)
    }
    if (coached) {
        NText(stringResource(R.string.permission_overlay_denied_steps), size = 14, color = theme.sec, lineHeight = 20f)
        // Keyed on coached, so expanding the steps scrolls this button into view after SETTLE_MS.
        TextAction(
            onClick = { guide.openAppInfo(activity) },
            modifier = rememberKeptInView(coached).heightIn(min = 48.dp).testTag("overlay-denied-open"),
        ) { NText(stringResource(R.string.permission_overlay_denied_open), size = 14, color = theme.primary) }
    }
}

/**
 * Animated picture of the settings screen the user has to visit: the list scrolls to this app's row, the row is
 * marked and tapped, its switch turns on, and a check appears. [moment] pins the clock to a fixed point.
 */
@Composable
internal fun OverlayCoach(
    screen: OverlayScreen,
    modifier: Modifier = Modifier,
    moment: Float? = null,
) {
    val theme = LocalNotesPalette.current
    val reducedMotion = LocalReducedMotion.current
    val beat = remember(screen) { beats(screen) }
    // With a pinned moment or reduced motion, no transition is created and motion stays null. The
    // StartOffset fast-forwards 120 ms, which is 0.015 of the 8 s loop, so the first loop starts
    // past the fade-in and is fully visible.
    val motion: State<Float>? = if (moment == null && !reducedMotion) {
        rememberInfiniteTransition(label = "overlay-coach").animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(LOOP_MS, easing = LinearEasing),
                initialStartOffset = StartOffset(120, StartOffsetType.FastForward),
            ),
            label = "overlay-coach-clock",
        )
    } else {
        null
    }
    // Priority order: pinned moment, then the live clock, then the screen's still frame.
    val t = { moment ?: motion?.value ?: beat.still }
    // Becomes true 0.04 after the press beat, which is the middle of the tap pulse: with press at
    // p, the pulse rises over p..p+.03, holds until p+.05 and is released by p+.09. The remember
    // keys cover everything t depends on.
    val pressed by remember(motion, screen, moment) { derivedStateOf { t() > beat.press + .04f } }
    val appPage = screen == OverlayScreen.APP_PAGE
    // False only on the SAMSUNG_LIST screen, which puts the switch directly in the list row and
    // skips the sliding app page.
    val stockList = screen != OverlayScreen.SAMSUNG_LIST
    Column(
        modifier = modifier.fillMaxWidth().testTag("overlay-coach"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Semantics are cleared so screen readers skip the picture; the steps text below describes
        // the same actions.
        BoxWithConstraints(Modifier.fillMaxWidth().height(FRAME_HEIGHT).clip(RoundedCornerShape(16.dp)).background(theme.raised).border(1.dp, theme.edge, RoundedCornerShape(16.dp)).clearAndSetSemantics {}) {
            val width = maxWidth
            // Forced left-to-right so the pixel offsets in Hand and the slide direction match the
            // drawn layout in every locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Fades the whole picture in at the start of a loop and out at its end.
                Box(Modifier.fillMaxSize().graphicsLayer { val s = t(); alpha = (if (s == 0f) 1f else span(s, 0f, .015f)) * (1f - span(s, .960f, 1f)) }) {
                    // For APP_PAGE the list is never drawn; the app page is shown at once instead.
                    if (!appPage) Column(Modifier.fillMaxSize()) {
                        // Title text only on the LIST screen; the Samsung list shows a placeholder
                        // pill.
                        Bar(stringResource(R.string.permission_overlay_title).takeIf { screen == OverlayScreen.LIST })
                        // Scrolls up by 5 × 44 − 8 = 212 dp over t .04..23 (320 ms to 1840 ms).
                        // This leaves the marked sixth row, whose top is at 220 dp, 8 dp below the
                        // bar, where Hand's y of 42 dp plus FINGER_DROP expects it.
                        Column(
                            Modifier.fillMaxSize().clipToBounds().wrapContentHeight(Alignment.Top, unbounded = true)
                                .graphicsLayer { translationY = -(ROW_HEIGHT * BLANK_WIDTHS.size - ROW_GAP).toPx() * span(t(), .04f, .23f) },
                        ) {
                            BLANK_WIDTHS.forEach { width -> BlankRow(width) }
                            // Without a row beat, the highlight fades in over .21..27, just as the
                            // scroll settles at .23.
                            Marked(strength = { beat.row?.let { span(t(), .01f + it, it + .04f) } ?: span(t(), .21f, .27f) }) {
                                // Chevron in the stock list, which leads to the app page; a
                                // disabled switch tied to pressed on the Samsung list.
                                AppRow { if (stockList) Symbol("chevron_right", size = 20, color = theme.ter) else LibrarySwitch(pressed, {}, enabled = false) }
                            }
                            // Trailing rows so that blank space is not visible below the marked
                            // row after the scroll.
                            BlankRow(BLANK_WIDTHS[0])
                            BlankRow(BLANK_WIDTHS[2])
                        }
                    }
                    // The app's own permission page, sliding in over the list unless it is the pictured screen.
                    if (stockList) Column(
                        Modifier.fillMaxSize().graphicsLayer { if (!appPage) translationX = size.width * (1f - span(t(), .43f, .51f)) }.background(theme.raised),
                    ) {
                        // The highlight is fully shown from the start, since this page exists only
                        // to show the switch being tapped.
                        Bar(stringResource(R.string.app_name))
                        Marked(strength = { 1f }) {
                            Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                NText(stringResource(R.string.permission_overlay_title), size = 13, weight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 2, lineHeight = 16f)
                                Spacer(Modifier.width(8.dp))
                                // Disabled and with an empty callback, so it only reflects the
                                // pressed animation and never reacts to touches.
                                LibrarySwitch(pressed, {}, enabled = false)
                            }
                        }
                    }
                    // Check mark fades in over back+.05..back+.11 and grows from 60 % to full
                    // size, starting as the hand fades out.
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp).graphicsLayer { val cue = span(t(), beat.back + .05f, beat.back + .11f); alpha = cue; scaleX = .6f + cue * .4f; scaleY = scaleX }.clip(CircleShape).background(theme.raised)) { Symbol("check_circle", size = 44, color = theme.ok, filled = true) }
                    // Drawn last so the hand stays above both the list and the sliding page.
                    Hand(t, beat, width, screen)
                }
            }
        }
        NText(
            stringResource(
                when (screen) {
                    OverlayScreen.LIST -> R.string.permission_overlay_steps
                    OverlayScreen.SAMSUNG_LIST -> R.string.permission_overlay_steps_samsung
                    OverlayScreen.APP_PAGE -> R.string.permission_overlay_steps_direct
                },
            ),
            size = 14,
            color = theme.text,
            weight = FontWeight.Medium,
            lineHeight = 20f,
        )
        // The warning is shown for both list screens but not for the direct app page.
        if (!appPage) NText(stringResource(R.string.permission_overlay_warning), size = 13, color = theme.warn, lineHeight = 18f)
    }
}

/**
 * Top bar with a back arrow; Hand's final beat moves the finger to this arrow.
 */
@Composable
private fun Bar(title: String?) {
    val theme = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().height(BAR_HEIGHT).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("arrow_back", size = 16, color = theme.sec)
        if (title != null) {
            NText(title, size = 12, color = theme.sec, weight = FontWeight.SemiBold, maxLines = 1)
        } else {
            // Placeholder pill in place of a title.
            Box(Modifier.size(width = 96.dp, height = 9.dp).clip(CircleShape).background(theme.edge))
        }
    }
}

// A placeholder list row: an icon dot and a label pill of the given width.
@Composable
private fun BlankRow(width: Dp) {
    val theme = LocalNotesPalette.current
    Row(Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).clip(CircleShape).background(theme.edge))
        Box(Modifier.size(width, 9.dp).clip(CircleShape).background(theme.edge))
    }
}

// A row with a highlight behind it whose opacity follows strength.
@Composable
private fun Marked(strength: () -> Float, row: @Composable () -> Unit) {
    val theme = LocalNotesPalette.current
    Box(Modifier.padding(horizontal = 6.dp).fillMaxWidth().height(ROW_HEIGHT)) {
        Box(Modifier.matchParentSize().graphicsLayer { alpha = strength() }.clip(RoundedCornerShape(12.dp)).background(theme.tint).border(2.dp, theme.primary, RoundedCornerShape(12.dp)))
        row()
    }
}

@Composable
private fun AppRow(end: @Composable () -> Unit) {
    val context = LocalContext.current
    // The app icon is drawn once per context into an 84×84 bitmap, then shown at 28 dp.
    val icon = remember(context) {
        val drawable = context.applicationInfo.loadIcon(context.packageManager)
        Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888).also {
            drawable.setBounds(0, 0, 84, 84)
            drawable.draw(Canvas(it))
        }.asImageBitmap()
    }
    Row(Modifier.fillMaxSize().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(icon, null, Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
        NText(stringResource(R.string.app_name), size = 14, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
        end()
    }
}

// The pointing hand: follows the list scroll, moves to the switch, then to the back arrow, pressing at each beat.
@Composable
private fun Hand(t: () -> Float, beat: Beats, width: Dp, screen: OverlayScreen) {
    // All motion lives in the graphicsLayer block, so only this layer updates on each frame.
    val theme = LocalNotesPalette.current
    Box(
        Modifier.size(44.dp).graphicsLayer {
            val s = t()
            // Horizontal travel from the list row to the switch on the app page. It runs over
            // .43..51 for LIST, in step with the page slide, and is fixed at the end for APP_PAGE
            // and at the start for SAMSUNG_LIST.
            val travel = when (screen) {
                OverlayScreen.LIST -> span(s, .43f, .51f)
                OverlayScreen.APP_PAGE -> 1f
                OverlayScreen.SAMSUNG_LIST -> 0f
            }
            val scrolled = if (screen == OverlayScreen.LIST) 1f - span(s, .04f, .23f) else 0f
            // Blends the position toward (−2 dp, 9 dp), the top-left back arrow, over
            // back−.09..back−.01, so the finger arrives just before the back tap.
            val canary = span(s, beat.back - .09f, beat.back - .01f)
            // Takes the strongest of the three press pulses and shrinks the hand by up to 22 %,
            // down to 0.78 scale at full press.
            val p = 1f - maxOf(beat.row?.let { tap(s, it) } ?: 0f, tap(s, beat.press), tap(s, beat.back)) * .22f
            // Fades in over hand..hand+.04 and out over back+.05..back+.09.
            alpha = span(s, beat.hand, beat.hand + .04f) * (1f - span(s, beat.back + .05f, beat.back + .09f))
            val scroll = SWIPE.toPx() * scrolled
            // Starts 85 dp from the right edge on LIST, over the chevron row, or 54 dp on other
            // screens, over the switch, and ends 60 dp from the right, over the app page switch.
            translationX = androidx.compose.ui.util.lerp((width - if (screen == OverlayScreen.LIST) 85.dp else 54.dp).toPx(), (width - 60.dp).toPx(), travel)
            // Rows sit at 42 dp (bar plus gap) and the app page switch row at 34 dp; the 8 dp drop
            // and the scroll offset are added on top of either.
            translationY = androidx.compose.ui.util.lerp((ROW_GAP + BAR_HEIGHT).toPx(), BAR_HEIGHT.toPx(), travel) + FINGER_DROP.toPx() + scroll
            translationX = androidx.compose.ui.util.lerp(translationX, (-2).dp.toPx(), canary)
            translationY = androidx.compose.ui.util.lerp(translationY, 9.dp.toPx(), canary)
            scaleX = p
            scaleY = p
        }.clip(CircleShape).background(theme.primary.copy(alpha = .16f)),
        contentAlignment = Alignment.Center,
    ) { Symbol("touch_app", size = 30, color = theme.primary, filled = true) }
}
