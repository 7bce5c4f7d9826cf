/*
 * Renders room notices as cards inside an animated slot. MeetingNoticeSlot takes the notice
 * currently shown, or null, animates between values, and passes each non-null value to
 * MeetingNoticeCard. The card gets its text from roomNoticeCopy and its accent colour from the
 * notice's error flag and kind. It builds a button list from the copy's actions plus an optional
 * entry for the other notice. Every tap (action, dismiss or next notice) becomes a RoomAct sent
 * through the single act callback, so no notice state is kept in these composables.
 */
package com.alrerix.android.meeting

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.Corner
import com.alrerix.android.ui.Motion
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.WaTokens.Elevation
import com.alrerix.android.ui.WaTokens.Space
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.touchArea
import com.alrerix.android.ui.touchHeight
import com.alrerix.android.ui.et
import com.alrerix.android.ui.localNotesPalette
import com.alrerix.android.ui.localReducedMotion
import com.alrerix.android.ui.waElevation

// Makes the card surface a pointer-input target so touches on it don't fall
// through to what lies behind it.
private val SwallowTouches = Modifier.pointerInput(Unit) {
    // The loop never returns by itself, so the handler runs until the modifier leaves composition;
    // the Unit key means it is never restarted on recomposition.
    awaitPointerEventScope {
        while (true) awaitPointerEvent()
    }
}

/**
 * Card for one room notice: icon, title, optional counter and body, action
 * buttons and a close button. In [compact] mode only the icon, title, first
 * action and close button are shown. All interaction goes through [act].
 */
@Composable
fun MeetingNoticeCard(
    shown: RoomNoticeShown,
    platform: MeetingPlatform,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val palette = localNotesPalette.current
    val notice = shown.notice
    val copy = roomNoticeCopy(notice, platform, shown.args)
    // A notice counts as OK by kind alone, so it gets the tinted background below even when the
    // accent comes from the error branch.
    val ok = notice.kind == NoticeKind.OK
    // Branch order decides ties: the error flag wins over every kind, so an OK notice with error
    // set gets palette.err rather than palette.ok.
    val accent = when {
        notice.error -> palette.err
        ok -> palette.ok
        notice.kind == NoticeKind.WARN -> palette.warn
        notice.kind == NoticeKind.DECISION -> palette.sec
        else -> palette.primary
    }
    val counter = when {
        // When several notices are queued, the index and total fill {0} and {1}; for example index
        // 2 and total 3 give "2 of 3".
        shown.total > 1 -> et("{0} de {1}", "{0} of {1}", shown.index, shown.total)
        // DOS_AVISOS shown alone still gets a fixed "1 of 2" counter.
        notice == RoomNotice.DOS_AVISOS -> et("{0} de {1}", "{0} of {1}", 1, 2)
        else -> null
    }
    // These are the same two conditions that produce a counter, so the "see the other notice"
    // button appears exactly when a counter can.
    val showOther = notice == RoomNotice.DOS_AVISOS || shown.total > 1
    val shape = Radius.card
    // Clip comes before the backgrounds so they follow the card shape. OK notices get a
    // translucent ok tint over the raised colour instead of the 1dp edge border the other kinds
    // get.
    Column(
        modifier
            .fillMaxWidth()
            .waElevation(Elevation.popover, shape, palette.dark)
            .clip(shape)
            .then(SwallowTouches)
            .background(palette.raised)
            .then(
                if (ok) Modifier.background(palette.ok.copy(alpha = 0.09f))
                else Modifier.border(1.dp, palette.edge, shape),
            )
            .semantics {
                // Error notices are announced assertively by accessibility services, interrupting
                // current speech; all others wait politely.
                liveRegion = if (notice.error) LiveRegionMode.Assertive else LiveRegionMode.Polite
            }
            .testTag("meeting-notice-${notice.key}")
            .padding(start = Space.s12, top = Space.s12, end = Space.s6, bottom = Space.s12),
    ) {
        // Compact mode packs everything into one centred row with no body, counter or extra
        // buttons.
        if (compact) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp, 20.dp), contentAlignment = Alignment.Center) { Symbol(notice.icon, 20, accent, true) }
                NText(copy.title, 14, palette.text, FontWeight.SemiBold, Modifier.weight(1f), 1, 20f)
                // Only the first action is offered, always as tonal action index 0; when the copy
                // has no actions the row shows no button.
                copy.actions.firstOrNull()?.let { label -> NoticeButton(label, true, 0) { act(RoomAct.NoticeAction(notice, 0)) } }
                // Dismiss carries the notice so the handler knows which one to close.
                TouchIcon("close", et("Cerrar aviso", "Close notice"), Modifier.touchArea(20.dp, 40.dp).testTag("meeting-notice-close"), palette.ter, 19, 40) { act(RoomAct.Dismiss(notice)) }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(22.dp, 20.dp), contentAlignment = Alignment.Center) { Symbol(notice.icon, 20, accent, true) }
                // FlowRow lets the counter wrap under a long title instead of squeezing it.
                FlowRow(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(Space.s6),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    NText(copy.title, 14, palette.text, FontWeight.SemiBold, lineHeight = 20f)
                    counter?.let { NText(it, 11, palette.ter, lineHeight = 20f, mono = true) }
                }
                TouchIcon("close", et("Cerrar aviso", "Close notice"), Modifier.touchArea(20.dp, 40.dp).testTag("meeting-notice-close"), palette.ter, 19, 40) { act(RoomAct.Dismiss(notice)) }
            }
        }
        // The 31dp start padding equals the 22dp icon box plus the 9dp row spacing, so body and
        // buttons line up with the title.
        if (!compact) {
            copy.body?.let { body ->
                NText(body, 13, palette.sec, modifier = Modifier.padding(start = 31.dp, top = Space.s4, end = Space.s6), lineHeight = 18f)
            }
        }
        // Action buttons keep their copy index for NoticeAction, and the optional next-notice
        // button is appended last. With two actions and showOther there are three buttons, with
        // indices 0, 1 and 2.
        val buttons = copy.actions.mapIndexed { index, label -> label to ({ act(RoomAct.NoticeAction(notice, index)) }) } +
            if (showOther) listOf(et("Ver el otro aviso", "See the other notice") to { act(RoomAct.NextNotice) }) else emptyList()
        // The button row appears only in full mode, because compact mode already placed the first
        // action in its row.
        if (!compact && buttons.isNotEmpty()) {
            FlowRow(
                Modifier.padding(start = 31.dp, top = Space.s6, end = Space.s6),
                horizontalArrangement = Arrangement.spacedBy(Space.s8),
            ) {
                // Only the first button is tonal; the next-notice button is first only when the
                // copy has no actions.
                buttons.forEachIndexed { index, (label, onClick) ->
                    NoticeButton(label, tonal = index == 0, index = index, onClick = onClick)
                }
            }
        }
    }
}

/**
 * The outer box provides the touch height and click target, while the inner box draws a visible
 * pill at least 36dp tall; the index only feeds the test tag.
 */
@Composable
private fun NoticeButton(label: String, tonal: Boolean, index: Int, onClick: () -> Unit) {
    val palette = localNotesPalette.current
    // The corner is 2dp tighter than Corner.row.
    val shape = RoundedCornerShape(Corner.row - 2.dp)
    Box(
        Modifier
            .touchHeight()
            .clip(shape)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .testTag("meeting-notice-action-$index"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .heightIn(min = 36.dp)
                .clip(shape)
                .background(if (tonal) palette.tint else Color.Transparent)
                .padding(horizontal = if (tonal) 13.dp else Space.s6, vertical = Space.s8),
            contentAlignment = Alignment.Center,
        ) {
            // Labels may wrap to two lines rather than being cut at one.
            NText(label, 13, if (tonal) palette.primary else palette.sec, FontWeight.SemiBold, maxLines = 2, lineHeight = 17f)
        }
    }
}

/**
 * Animates between the notices shown; when [shown] is null it shows an empty
 * spacer. Button routing goes through the single [act] callback.
 */
@Composable
fun MeetingNoticeSlot(
    shown: RoomNoticeShown?,
    platform: MeetingPlatform,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // With reduced motion the slides are dropped and only the fades remain.
    val reducedMotion = localReducedMotion.current
    // The content key is notice, args and index, so a change in total alone updates the card in
    // place without replaying the transition.
    AnimatedContent(
        shown,
        modifier,
        transitionSpec = {
            val enter = if (reducedMotion) {
                fadeIn(Motion.effects())
            } else {
                // The entering card starts a third of its height above its final place; a 90px
                // card starts at -30px.
                fadeIn(Motion.effects()) + slideInVertically(Motion.spatial(IntOffset.VisibilityThreshold)) { -it / 3 }
            }
            val exit = if (reducedMotion) {
                fadeOut(Motion.effectsFast())
            } else {
                // Exit slides up a quarter of the height. A null target gets no enter animation
                // and a null initial state gets no exit, so the empty spacer never fades.
                // SizeTransform without clipping animates the slot height, letting the shadow show
                // during the resize.
                fadeOut(Motion.effectsFast()) + slideOutVertically(Motion.spatialFast(IntOffset.VisibilityThreshold)) { -it / 4 }
            }
            (if (targetState == null) EnterTransition.None else enter) togetherWith
                (if (initialState == null) ExitTransition.None else exit) using
                SizeTransform(clip = false) { _, _ -> Motion.spatial(IntSize.VisibilityThreshold) }
        },
        label = "meeting-notice",
        contentKey = { if (it != null) Triple(it.notice, it.args, it.index) else null },
    ) { now ->
        if (now == null) Spacer(Modifier.width(0.dp).height(0.dp)) else MeetingNoticeCard(
            shown = now,
            platform = platform,
            act = act,
            modifier = Modifier.padding(horizontal = Space.s8, vertical = Space.s8),
            compact = compact,
        )
    }
}
