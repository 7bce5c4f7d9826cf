/*
 * Renders the next-steps panel under a transcript: an inline meeting summary card while a summary
 * is in progress, otherwise a card offering Summarize (with a credit estimate) plus Ask, Export
 * and Move. Buttons emit plain command strings through a wrapper that logs each choice to
 * UsageEvents before forwarding it to act, so the caller decides what every command does.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.R
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.MeetingSummaryCost
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.net.UsageEvents

@Composable
fun TranscriptNextStepsBar(item: CaptureItem, operations: List<CaptureOperation>, act: (String) -> Unit) {
    // Logs the command, then forwards it, so every button routed through report is counted exactly
    // once per click.
    val report = { command: String ->
        UsageEvents.nextStep(command)
        act(command)
    }
    // When summarizing, the card replaces the whole panel and the early return skips the shown
    // event and the cost estimate.
    if (TranscriptNextSteps.summarizing(item, operations)) {
        // Only dismiss and the footer actions go through report; the card's own actions receive
        // act directly and are not logged as next steps here.
        MeetingSummaryCard(item, operations, onClose = { report("close") }, steps = true, footer = { NextStepActions(report) }, action = act)
        return
    }
    // Keyed on the row id, so the shown event fires once per transcript, not on every
    // recomposition, and fires again when a different item is displayed.
    LaunchedEffect(item.row.id) { UsageEvents.nextStepsShown(item.row.id) }
    val n = LocalNotesPalette.current
    // The estimate is recomputed only when the text or CreditTariff.current changes; the tariff is
    // a key even though it is not passed to estimateCredits.
    val summaryCredits = remember(item.text, CreditTariff.current) { MeetingSummaryCost.estimateCredits(item.text) }
    NexusCard(
        Modifier.testTag("transcript-next-steps"),
        padding = PaddingValues(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 14.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Symbol("auto_awesome", size = 18, color = n.ai)
                NText(stringResource(R.string.tns_title), size = 14, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TouchIcon("close", stringResource(R.string.cui_close), size = 20, hitSize = 44, onClick = { report("close") })
            }
            Column(modifier = Modifier.padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    PrimaryButton(stringResource(R.string.assistant_summarize), "summarize", onClick = { report("summary") }, height = 44)
                    // A zero estimate leaves the Summarize button on its own with no cost line.
                    if (summaryCredits > 0) {
                        // summaryCredits is passed twice: once to pick the plural form, once as
                        // the number shown.
                        NText(pluralStringResource(R.plurals.cui_summary_estimate, summaryCredits, summaryCredits), size = 12, color = n.ter)
                    }
                }
                // The same composable serves as the summary card's footer, so both states offer
                // identical actions.
                NextStepActions(report)
            }
        }
    }
}

/** Ask ⇄ Export ⇄ Move — one shelf, directly under Summarize. */
@Composable
private fun NextStepActions(report: (String) -> Unit) {
    // The command strings "ask", "export" and "move" must match what the caller's act handles.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.testTag("transcript-next-actions"),
    ) {
        PrimaryButton(stringResource(R.string.tns_ask), "auto_awesome", onClick = { report("ask") }, height = 44, secondary = true)
        PrimaryButton(stringResource(R.string.library_export), "ios_share", onClick = { report("export") }, height = 44, secondary = true)
        PrimaryButton(stringResource(R.string.tns_move), "drive_file_move", onClick = { report("move") }, height = 44, secondary = true)
    }
}
