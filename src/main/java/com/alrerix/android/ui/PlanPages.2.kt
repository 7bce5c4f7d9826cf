/*
 * Renders a credits meter: the remaining credit count, the total with an optional renewal day, a
 * track bar filled to usage.fraction, and a pace note. When creditBags returns a value, the filled
 * bar splits into two weighted segments and a CreditBagsDetail block follows it. The pace note is
 * picked from runsOutOn(now), daysShort(usage, now) and the withShortfall flag. The remaining
 * number is drawn dimmed whenever failed is set or the freshness local reports stale.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import kotlin.math.roundToLong

/**
 * The remaining-credits block.
 *
 * It reads in the user's own terms: how much is left to spend and when that
 * runs out at their pace.
 */
@Composable
fun PlanMeter(
    usage: AccountUsage,
    now: Long,
    withShortfall: Boolean,
    failed: Boolean = false,
) {
    val p = LocalNotesPalette.current
    // The total is rounded after adding limit and bonus. For example, limit 100.0 and bonus 20.6
    // give 121, and if remaining were 130 the total shows 130.
    val total = (usage.limit + usage.bonus).roundToLong()
        // The total never reads smaller than what is still left.
        .coerceAtLeast(usage.remaining)
    // A failed load forces the stale look even when the freshness local says current. The number
    // then switches from p.text to p.ter.
    val fresh = !failed && LocalCreditsFreshness.current.current
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NText(
                text = formatCredits(usage.remaining),
                size = 30,
                color = if (fresh) p.text else p.ter,
                weight = FontWeight.SemiBold,
                modifier = Modifier.testTag("plan-credits-number"),
            )
            // The monthly total, followed by the renewal day when there is one.
            val renewal = if (usage.nextResetAt > 0) {
                // The renewal suffix appears only for a positive nextResetAt. Zero or a negative
                // value leaves an empty suffix, so only the total is shown.
                et(
                    " · se renuevan el {0}",
                    " · renew on {0}",
                    formatDay(usage.nextResetAt, false, true),
                )
            } else {
                ""
            }
            // weight(1f) gives this text the row width left after the large number, and longer
            // translations wrap to at most two lines.
            NText(
                text = et("de {0} créditos", "of {0} credits", formatCredits(total)) + renewal,
                size = 13,
                color = p.ter,
                modifier = Modifier.weight(1f).padding(bottom = 3.dp),
                maxLines = 2,
            )
        }
        // With credit bags the bar is split into an extra segment and a plan segment.
        val bags = creditBags(usage)
        Box(
            modifier = Modifier.fillMaxWidth().height(6.dp)
                .clip(Radius.pill).background(p.track),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bags == null) {
                // Without bags, a single segment covers usage.fraction of the track's width.
                Box(
                    Modifier.fillMaxWidth(usage.fraction).height(6.dp)
                        .clip(Radius.pill).background(p.accent2),
                )
            } else {
                // Extra first, plan bar after; each segment is a part of the filled width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(usage.fraction)
                        .height(6.dp)
                        .testTag("plan-bags-bar"),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Weights are relative, so extra 30 with plan 70 gives the extra segment about
                    // 30% of the filled width, less the 2dp gap.
                    Box(
                        Modifier.weight(bags.extra.toFloat()).height(6.dp)
                            .clip(Radius.pill).background(p.primary),
                    )
                    // No plan segment when the plan part is empty.
                    if (bags.plan > 0) {
                        Box(
                            Modifier.weight(bags.plan.toFloat()).height(6.dp)
                                .clip(Radius.pill).background(p.accent2),
                        )
                    }
                }
            }
        }
        if (bags != null) {
            // Trial accounts get no reset day.
            val reset = usage.nextResetAt.takeIf { it > 0 && usage.fairUse?.trial != true }
            CreditBagsDetail(bags, reset)
        }
        val runsOut = usage.runsOutOn(now)
        val days = daysShort(usage, now)
        // With a shortfall the note also tells how many days before renewal the credits run out.
        val pace = when {
            // Branch order matters. This one needs a run-out date, the shortfall flag and a day
            // count. Otherwise a run-out date alone gives the plain date sentence.
            runsOut != null && withShortfall && days != null ->
                et(
                    "A tu ritmo alcanzan hasta el ${formatDay(runsOut, false)}, " +
                        if (days == 1) {
                            // A gap of exactly one day uses the singular wording and passes no
                            // count.
                            tr("1 día antes de renovar", "1 day before renewal")
                        } else {
                            tr("{0} días antes de renovar", "{0} days before renewal", days)
                        },
                    "At your pace they last until ${formatDay(runsOut, false)}, " +
                        if (days == 1) {
                            "1 day before renewal"
                        } else {
                            "$days days before renewal"
                        },
                )
            runsOut != null ->
                et("A tu ritmo alcanzan hasta el {0}", "At your pace they last until {0}", formatDay(runsOut, false))
            // With no run-out date, the generic sentence shows only when a reset is scheduled and
            // some credit has been used. Otherwise there is no note.
            usage.nextResetAt > 0 && usage.used > 0.0 ->
                et("A tu ritmo alcanzan hasta que se renuevan", "At your pace they last until they renew")
            else -> null
        }
        // A null pace adds nothing below the bar.
        if (pace != null) NText(text = pace, size = 12, color = p.sec)
    }
}
