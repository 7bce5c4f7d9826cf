/*
 * Draws a horizontal stepper for the meeting entry flow: one equal-width column per label, each
 * with a circular marker between two half-connector lines and the label below it. Steps before
 * activeIdx count as done, the step at activeIdx is active, and a FAILED entry step turns that
 * active marker into an error. The available width is measured first so stepLabelsFit can pick the
 * label text size and whether labels stay on one line.
 */
package com.alrerix.android.meeting

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalReducedMotion
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens

// Lays out the entry step labels with their progress markers and a pulsing indicator on the active step.
@Composable
private fun EntrySteps(
    steps: List<String>,
    currentStep: EntryStep,
    activeIdx: Int,
    p: NotesPalette,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is the full row width from BoxWithConstraints, so the fit decision is made once
        // for all labels and every label shares the same size and line mode.
        val fit = stepLabelsFit(steps, maxWidth)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            val reducedMotion = LocalReducedMotion.current
            // The pulse only animates when motion is allowed and the entry has not failed.
            val pulse = if (!reducedMotion && currentStep != EntryStep.FAILED) {
                // The alpha runs from 1 to 0.55 over 900 ms and reverses, so the active dot fades
                // out and back every 1.8 s; reading the delegated value here recomposes on each
                // frame.
                val infinite by rememberInfiniteTransition(label = "entry-step").animateFloat(
                    initialValue = 1f,
                    targetValue = 0.55f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(900),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "entry-step-pulse",
                )
                infinite
            } else {
                // A constant full alpha keeps the active dot solid when the pulse is off.
                1f
            }
            // Each column has weight 1f, so with 4 steps every column gets a quarter of the width,
            // whatever the label length.
            steps.forEachIndexed { i, label ->
                val isActive = i == activeIdx
                // If activeIdx equals steps.size, every step is done and none is active; a
                // negative activeIdx leaves every step pending.
                val isDone = i < activeIdx
                // Only the active step can show an error; steps already done keep their check mark
                // even after a failure.
                val isError = currentStep == EntryStep.FAILED && isActive
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(22.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The left and right connectors both have weight 1f, so the 22 dp marker
                        // stays centred in its column and the halves of neighbouring columns meet
                        // in one continuous line.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(2.dp)
                                .background(
                                    when {
                                        // The first step has nothing to its left, so its left
                                        // half-line is hidden; the last step's right half is
                                        // hidden the same way.
                                        i == 0 -> Color.Transparent
                                        // The left half of step i and the right half of step i-1
                                        // both light up once activeIdx reaches i. For example,
                                        // with activeIdx 2 the lines are coloured up to the left
                                        // of the third marker, and everything to its right stays
                                        // edge-coloured.
                                        i <= activeIdx -> p.primary
                                        else -> p.edge
                                    },
                                ),
                        )
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        isError -> p.err
                                        isDone -> p.primary
                                        else -> p.canvas
                                    },
                                )
                                .border(
                                    2.dp,
                                    when {
                                        isError -> p.err
                                        // The active marker keeps a primary ring with a canvas
                                        // fill, so the pulsing dot inside shows against the
                                        // background.
                                        isDone || isActive -> p.primary
                                        else -> p.ter
                                    },
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Pending steps fall through every branch and show an empty ring.
                            when {
                                isError -> Symbol("close", 14, p.onPrimary)
                                isDone -> Symbol("check", 14, p.onPrimary)
                                // The pulse is applied through graphicsLayer alpha, so only the
                                // dot's opacity changes and its size and layout stay fixed.
                                isActive -> Box(
                                    Modifier
                                        .size(10.dp)
                                        .graphicsLayer { alpha = pulse }
                                        .clip(CircleShape)
                                        .background(p.primary),
                                )
                            }
                        }
                        Box(
                            Modifier
                                .weight(1f)
                                .height(2.dp)
                                .background(
                                    when {
                                        i == steps.lastIndex -> Color.Transparent
                                        // A strict less-than here pairs with the
                                        // less-than-or-equal on the left half, so the active
                                        // step's outgoing line stays unlit.
                                        i < activeIdx -> p.primary
                                        else -> p.edge
                                    },
                                ),
                        )
                    }
                    // Unbounded wrapContentWidth in one-line mode lets a label measure wider than
                    // its column and stay centred instead of wrapping; otherwise it wraps to at
                    // most two lines within the column.
                    NText(
                        label,
                        size = fit.size,
                        color = when {
                            isError -> p.err
                            isDone || isActive -> p.text
                            else -> p.ter
                        },
                        weight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = if (fit.oneLine) 1 else 2,
                        textAlign = TextAlign.Center,
                        modifier = if (fit.oneLine) Modifier.wrapContentWidth(unbounded = true) else Modifier,
                    )
                }
            }
        }
    }
}
