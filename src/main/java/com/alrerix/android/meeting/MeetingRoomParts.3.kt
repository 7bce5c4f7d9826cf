/*
 * RoomControl draws one RoomButton as a tappable column with a coloured circle, an optional count
 * badge and an optional label. The button's look decides the circle size, fill, glyph colour and
 * label colour. The enabled flag dims the whole control and switches its click handling and
 * accessibility state together. A tap runs button.onClick only while enabled is true.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens

// A round control button with an optional badge and label.
@Composable
fun RoomControl(
    button: RoomButton,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    words: Boolean = true,
    circle: Dp = 52.dp,
) {
    val p = LocalNotesPalette.current
    // STOP and LEAVE count as danger. Their circle grows by 6dp (the default 52dp becomes 58dp),
    // and their symbol is drawn at 26 instead of 22.
    val danger = button.look == ControlLook.STOP || button.look == ControlLook.LEAVE
    val diameter = if (danger) circle + 6.dp else circle
    // Each of these three when blocks maps every look with no else branch, so a new ControlLook
    // needs a colour chosen in all three.
    val circleBg =
        when (button.look) {
            ControlLook.ON -> p.tint
            ControlLook.DECIDED -> p.warn.copy(alpha = 0.14f)
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> p.err
            // A QUIET circle has no fill, so only the edge-coloured border added below makes it
            // visible.
            ControlLook.QUIET -> Color.Transparent
        }
    val glyph =
        when (button.look) {
            ControlLook.ON -> p.primary
            ControlLook.DECIDED -> p.warn
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> BrandInk.White
            ControlLook.QUIET -> p.sec
        }
    val labelColor =
        when (button.look) {
            ControlLook.ON -> p.primary
            ControlLook.DECIDED -> p.warn
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> p.text
            ControlLook.QUIET -> p.sec
        }
    Column(
        modifier =
            modifier
                .alpha(if (enabled) 1f else 0.36f)
                .testTag(button.tag)
                .clickable(
                    enabled = enabled,
                    onClickLabel = button.label,
                    role = Role.Button,
                    onClick = { button.onClick() },
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = button.description
                    if (!enabled) disabled()
                },
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S4),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Headroom around the circle for the badge.
        Box(
            Modifier.size(4.dp + diameter),
            contentAlignment = Alignment.Center,
        ) {
            // The inner circle sits centred in a box 4dp larger than its diameter, which leaves
            // room for the badge.
            Box(
                Modifier
                    .size(diameter)
                    .clip(CircleShape)
                    .background(circleBg)
                    .then(
                        if (button.look == ControlLook.QUIET) Modifier.border(1.dp, p.edge, CircleShape)
                        else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // For STOP, button.icon is ignored and a fixed 18dp white rounded square is drawn
                // instead.
                if (button.look == ControlLook.STOP) {
                    // Stop draws a white square instead of a symbol.
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(RoundedCornerShape(WaTokens.Radius.R6))
                            .background(BrandInk.White),
                    )
                } else {
                    Symbol(button.icon, if (danger) 26 else 22, glyph, button.look != ControlLook.QUIET)
                }
            }
            // The badge appears only for counts above zero, so zero or a negative count shows
            // nothing.
            if (button.badge > 0) {
                // The badge is anchored at the top centre, and a start padding of half the
                // diameter plus 2dp pushes it rightwards, for example 28dp for the default 52dp
                // circle. The 18dp minimum width keeps a single digit round, and the inner
                // horizontal padding lets longer counts stretch the pill.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = diameter / 2f + 2.dp)
                        .defaultMinSize(minWidth = 18.dp)
                        .height(18.dp)
                        .clip(CircleShape)
                        .background(p.primary)
                        .padding(horizontal = WaTokens.Space.S4),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tabular digits keep each figure the same width, so the badge width depends
                    // only on the digit count.
                    NText(
                        button.badge.toString(),
                        11,
                        p.onPrimary,
                        FontWeight.SemiBold,
                        maxLines = 1,
                        tabular = true,
                    )
                }
            }
        }
        // Even when words is false, the label still reaches accessibility through onClickLabel.
        // Every look except QUIET gets a semibold label.
        if (words) {
            // Label text, shrunk through the listed sizes to fit.
            FitLine(
                button.label,
                listOf(12f, 11f, 10f),
                labelColor,
                if (danger || button.look != ControlLook.QUIET) FontWeight.SemiBold
                else FontWeight.Normal,
            )
        }
    }
}
