/*
 * Builds the trial notices. Two text helpers turn the days left on a TrialInfo into a meter label
 * or an ending notice, and a date formatter renders the trial end for the start sheet.
 * TrialStartSheet and TrialEndedSheet share one layout: a header row with a close icon, a
 * scrolling body, then a TrialActions button row. TrialStartSheet calls shown once per notice, and
 * the Play edition flag decides which buttons appear. All navigation is left to the callbacks the
 * caller passes in.
 */
package com.alrerix.android.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/// Days-left trial meter label, null when no trial day is left.

@Composable
fun trialMeterLabel(trial: TrialInfo?, now: Long): String? {
    // A null trial counts as zero days, so there is no label both without a trial and once
    // daysLeft reaches zero or goes negative.
    val days = trial?.daysLeft(now) ?: 0
    if (days <= 0) return null
    // With 1 day left the singular string is used; with 5 days left, 5 fills the plural-format
    // string.
    return if (days == 1) stringResource(R.string.trial_meter_one_day)
    else stringResource(R.string.trial_meter_days, days)
}

/// "Last day" / "2 days left" notice, null when nothing applies.
@Composable
fun trialEndingNotice(trial: TrialInfo?, now: Long): String? =
    when (trial?.daysLeft(now)) {
        // Only exactly one or two days left give a notice; a null trial, 0, or 3 and more give
        // null. Each notice adds the trial_after text, filled with the current tariff's free
        // credits.
        1 -> "${stringResource(R.string.trial_last_day)} ${stringResource(R.string.trial_after, CreditTariff.current.freeCredits)}"
        2 -> "${stringResource(R.string.trial_two_days)} ${stringResource(R.string.trial_after, CreditTariff.current.freeCredits)}"
        else -> null
    }

/// Weekday, day and month of the given time; any comma the locale inserts is
/// removed.
fun trialDay(
    at: Long,
    locale: Locale,
): String {
    // The skeleton asks for the full weekday, day of month and full month name, and the platform
    // chooses the order and separators for the locale.
    val pattern = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM")
    // SimpleDateFormat uses the default time zone here, so the shown day is the device's local day
    // for endsAt.
    return SimpleDateFormat(pattern, locale).format(Date(at)).replace(",", "")
}

/**
 * Whole values print with no decimals, so 3.0 gives "3". Other values are rounded to one decimal
 * in the default locale, so 1.5 gives "1.5" or "1,5". This uses Locale.getDefault(), not the
 * configuration locale that trialDay gets.
 */
private fun hours(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(Locale.getDefault(), value)

/// The trial start sheet, shown when the trial opens.
@Composable
fun TrialStartSheet(
    notice: TrialStart,
    shown: () -> Unit,
    dismiss: () -> Unit,
    plans: () -> Unit,
    dictate: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // The first configured locale drives the end-date text, so it follows the app configuration
    // and not the JVM default.
    val locale = LocalConfiguration.current.locales[0]

    // Fires once per notice when the sheet appears.
    LaunchedEffect(notice) { shown() }

    // The sheet opens expanded, and its title argument is the same eyebrow string the header row
    // draws.
    HalfSheet(onDismiss = dismiss, title = stringResource(R.string.trial_start_eyebrow), expanded = true) {
        Row(
            modifier = Modifier
                .padding(start = 20.dp, end = 8.dp, top = 4.dp)
                .testTag("trial-start-sheet"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted box takes all spare width, which pushes the close icon to the end of
            // the row.
            Box(Modifier.weight(1f)) {
                Eyebrow(stringResource(R.string.trial_start_eyebrow), palette.primary)
            }
            TouchIcon("close", stringResource(R.string.trial_close), tint = palette.text, onClick = dismiss)
        }

        // With weight(1f, fill = false) the body shrinks and scrolls when the content is too tall,
        // so the buttons and fine print below stay on screen. A short body is not stretched.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The end date is formatted through trialDay, with the configuration locale.
            NText(stringResource(R.string.trial_start_title, trialDay(notice.endsAt, locale)), size = 20, weight = FontWeight.SemiBold, heading = true)
            NText(stringResource(R.string.trial_start_lead), color = palette.sec, size = 14)

            // Only the credits perk passes a more line; the credit amount goes through
            // formatCredits.
            TrialPerk(
                icon = "auto_awesome",
                tint = palette.accent3Tint,
                ink = palette.accent3,
                label = stringResource(R.string.trial_perk_credits),
                amount = stringResource(R.string.trial_perk_credits_amount, formatCredits(notice.credits)),
                more = stringResource(R.string.trial_perk_credits_more),
            )
            // The meeting and dictation amounts go through hours(), so whole hours show no ".0".
            TrialPerk(
                icon = "groups",
                tint = palette.accent2Tint,
                ink = palette.accent2,
                label = stringResource(R.string.trial_perk_meetings),
                amount = stringResource(R.string.trial_perk_hours, hours(notice.meetingHours)),
            )
            TrialPerk(
                icon = "mic",
                tint = palette.tint,
                ink = palette.primary,
                label = stringResource(R.string.trial_perk_dictation),
                amount = stringResource(R.string.trial_perk_hours, hours(notice.dictationHours)),
            )
        }

        // The plans button is left out in the Play edition.
        TrialActions(
            secondary = stringResource(R.string.trial_see_plans).takeUnless { LocalPlayEdition.current },
            onSecondary = plans,
            primary = stringResource(R.string.trial_try_dictation),
            onPrimary = dictate,
            symbol = "mic",
        )
        // The fine print sits outside the scrolling column, so it always shows under the buttons.
        NText(
            stringResource(R.string.trial_start_fine),
            color = palette.ter,
            size = 12,
            align = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
        )
    }
}

/// The trial-ended sheet.
@Composable
fun TrialEndedSheet(
    dismiss: () -> Unit,
    plans: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // No expanded argument is passed, so HalfSheet's default applies, unlike the start sheet.
    HalfSheet(onDismiss = dismiss, title = stringResource(R.string.trial_ended_title)) {
        Row(
            modifier = Modifier
                .padding(start = 20.dp, end = 8.dp, top = 4.dp)
                .testTag("trial-ended-sheet"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The ended sheet reuses the trial_start_eyebrow string for its header.
                Eyebrow(stringResource(R.string.trial_start_eyebrow), palette.primary)
            }
            TouchIcon("close", stringResource(R.string.trial_close), tint = palette.text, onClick = dismiss)
        }
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NText(stringResource(R.string.trial_ended_title), size = 20, weight = FontWeight.SemiBold, heading = true)
            // The same trial_after text as the ending notice, filled with the current tariff's
            // free credits.
            NText(stringResource(R.string.trial_after, CreditTariff.current.freeCredits), color = palette.sec, size = 14)

            PlayPlanWebLine(size = 14, color = palette.sec)
        }

        // In the Play edition there is one close button and plans is never called. Otherwise close
        // is the secondary button and see plans is the primary.
        if (LocalPlayEdition.current) {
            TrialActions(
                secondary = null,
                onSecondary = dismiss,
                primary = stringResource(R.string.trial_close),
                onPrimary = dismiss,
                symbol = null,
            )
        } else {
            TrialActions(
                secondary = stringResource(R.string.trial_close),
                onSecondary = dismiss,
                primary = stringResource(R.string.trial_see_plans),
                onPrimary = plans,
                symbol = null,
            )
        }
    }
}

/// One row of what the trial holds.
@Composable
private fun TrialPerk(
    icon: String,
    tint: Color,
    ink: Color,
    label: String,
    amount: String,
    more: String? = null,
) {
    // Each row is an icon chip, a weighted label column, and the amount at the end in tabular
    // digits so the figures line up.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(Radius.control)
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            Symbol(icon, size = 18, tint = ink)
        }
        Column(Modifier.weight(1f)) {
            NText(label, size = 14)
            // The second line appears only when more is given.
            if (more != null) {
                NText(more, color = LocalNotesPalette.current.ter, size = 12)
            }
        }
        NText(amount, color = LocalNotesPalette.current.ter, size = 12, tabular = true)
    }
}

/// The sheets' two buttons, shared by both trial sheets.
@Composable
private fun TrialActions(
    secondary: String?,
    onSecondary: () -> Unit,
    primary: String,
    onPrimary: () -> Unit,
    symbol: String?,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null secondary leaves out its box, and onSecondary goes unused. The primary button,
        // weighted 1f, then fills the row alone; with both buttons, they split the width evenly.
        if (secondary != null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(Radius.control)
                    .background(palette.raised)
                    .border(1.dp, palette.edge, Radius.control)
                    .clickable(onClick = onSecondary)
                    .padding(horizontal = 8.dp)
                    .testTag("trial-secondary"),
                contentAlignment = Alignment.Center,
            ) {
                NText(secondary, size = 14, align = TextAlign.Center)
            }
        }
        // Height 48 matches the secondary button's 48dp minimum. The secondary can grow taller
        // with wrapped text, and Alignment.Top keeps the tops of both buttons level.
        PrimaryButton(
            label = primary,
            icon = symbol,
            onClick = onPrimary,
            modifier = Modifier.weight(1f).testTag("trial-primary"),
            height = 48,
        )
    }
}
