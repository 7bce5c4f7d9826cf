/*
 * Renders a card for a capture's summary, choosing one of five views from the capture's meta JSON
 * and the queued operations: a finished view with a note, a progress view, a review view, a
 * failure view, or an offer to summarize with a credit estimate. The last "summary" operation for
 * this capture drives the running and failed states, while any active "deliver" operation flagged
 * summaryDelivery also shows progress. Every user choice leaves through action as a command string
 * such as "summary", "insert-summary" or "discard-summary". A private helper adds a report link
 * for the summary text.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.MeetingSummaryCost
import com.alrerix.android.local.CaptureOperation
import org.json.JSONObject

@Composable
fun MeetingSummaryCard(item: CaptureItem, operations: List<CaptureOperation>, onClose: (() -> Unit)? = null, steps: Boolean = false, footer: @Composable (() -> Unit)? = null, action: (String) -> Unit) {
    val palette = LocalNotesPalette.current
    val meta = item.meta
    // A dismissed flag hides the whole card only when a summary exists; with a blank summary the
    // flag is ignored and the card still renders.
    if (item.summary.isNotBlank() && meta.optBoolean("summaryDismissed")) return
    // Takes the last matching entry in the list, so an older failed request is ignored once a
    // newer one is queued.
    val query = operations.lastOrNull { it.captureId == item.row.id && it.command == "summary" }
    // No operation, an unparsable payload or a missing key all give false.
    val autoDeliver = query?.let { runCatching { JSONObject(it.payload).optBoolean("autoDeliver") }.getOrDefault(false) } ?: false
    val context: Context = LocalContext.current
    val disclose = remember(item.row.id) { autoDeliver && listOf("FILE", "LINK").contains(item.row.kind) && !AppSettings.fileSummaryDisclosed }
    LaunchedEffect(disclose) { if (disclose) AppSettings.markFileSummaryDisclosed(context) }
    // True only for a deliver operation in one of four in-progress states whose payload sets
    // summaryDelivery; a bad payload counts as false.
    val delivering = operations.any { it.captureId == item.row.id && it.command == "deliver" && listOf("pending", "sending", "retry_wait", "delivery_pending").contains(it.state) && runCatching { JSONObject(it.payload).optBoolean("summaryDelivery") }.getOrDefault(false) }
    val estimated = remember(item.text, CreditTariff.current) { MeetingSummaryCost.estimateCredits(item.text) }
    // optDouble yields NaN when the key is absent, so charged decides whether any cost line
    // appears; a null result hides it.
    val actual = MeetingSummaryCost.charged(meta.optDouble("summaryCredits"))
    // Exact wording only when billing is "settled", otherwise the approximate plural string.
    val cost = actual?.let { pluralStringResource(if (meta.optString("summaryBilling") == "settled") R.plurals.cui_summary_cost else R.plurals.cui_summary_cost_about, it, it) }
    NexusCard(Modifier.testTag("meeting-summary"), padding = PaddingValues(14.dp), shape = RoundedCornerShape(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Symbol("auto_awesome", 18, palette.ai)
                NText(ct(C.Summary), 14, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (onClose != null) TouchIcon("close", ct(C.Close), size = 20, touchSize = 44, onClick = onClose)
            }
            if (disclose) NText(stringResource(R.string.tns_auto_disclosure), 12, color = palette.ter, modifier = Modifier.testTag("summary-disclosure"))
            // An operation with an error counts as failed whatever its state, so
            // "provider_pending" plus an error reaches the failure branch.
            val failed = if (query != null && (query.error != null || query.state == "failed")) query else null
            // A request in "sending" that carries an error is not running, only failed.
            val running = query?.state in listOf("pending", "sending", "provider_pending") && query?.error == null
            val partial = item.summary.isNotBlank() && meta.has("summaryPartial")
            // A partial summary whose follow-up request is still running or has failed
            val partialActive = partial && (running || failed != null)
            val retry = @Composable {
                PrimaryButton(ct(C.Retry), "refresh", { action("summary") }, Modifier.testTag("summary-again"), 48)
            }
            // Branch order matters: a summary with a note and no running or failed follow-up shows
            // here, while a partial summary whose retry is running falls through to the progress
            // branch.
            if (!partialActive && meta.optString("summaryNote").isNotBlank() && item.summary.isNotBlank()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Symbol(if (partial) "info" else "check_circle", 18, if (partial) palette.sec else palette.ok)
                    NText(stringResource(if (partial) R.string.cui_summary_partial else R.string.cui_summary_added), 13, color = palette.sec, modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite })
                }
                cost?.let { NText(it, 12, color = palette.ter) }
                if (partial) retry()
                ReportSummary(item)
                if (steps) NextStepTasks(item, action)
            } else if (running || delivering) {
                // Delivery text wins over the working text; meetings and other kinds use different
                // working strings.
                NText(stringResource(if (delivering) R.string.cui_summary_adding else if (item.row.kind == "MEETING") R.string.cui_summary_working else R.string.tns_summary_working), 13, color = palette.sec, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = palette.ai, trackColor = palette.alt)
            } else if (!partialActive && item.summary.isNotBlank()) {
                if (partial) NText(stringResource(R.string.cui_summary_partial_here), 13, color = palette.sec, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                // Markdown headings are shown as plain text
                NText(Regex("(?m)^#{1,6}\\s+").replace(item.summary, ""), 14, lineHeight = 21.7f)
                cost?.let { NText(it, 12, color = palette.ter) }
                if (partial) retry()
                // Auto-delivered summaries get no insert or discard choice.
                if (!autoDeliver) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PrimaryButton(ct(C.Insert), onClick = { action("insert-summary") }, height = 48)
                        TextAction({ action("discard-summary") }) { NText(ct(C.Discard), 14) }
                    }
                }
                NText(ct(C.SummarySafe), 12, color = palette.ter)
                ReportSummary(item)
            } else if (failed != null) {
                val message = if (failed.state == "provider_pending") ct(C.ProviderPending) else if (failed.error == "no_credits") stringResource(R.string.cui_summary_no_credits) else stringResource(R.string.cui_summary_failed)
                NText(message, 13, color = palette.err, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                if (failed.error == "no_credits") PlayPlanWebLine()
                NText(stringResource(R.string.cui_summary_kept), 12, color = palette.ter)
                if (failed.state != "provider_pending") PrimaryButton(ct(C.Retry), "refresh", { action("summary") }, height = 48)
            } else if (estimated > 0) {
                val meeting = item.row.kind == "MEETING"
                // The short-meeting hint needs all three: a meeting, the meeting summary setting
                // on, and autoEligible returning false.
                if (meeting && AppSettings.meetingSummary && !MeetingSummaryCost.autoEligible(item.text, item.row.duration)) NText(stringResource(R.string.cui_summary_short), 12, color = palette.ter)
                PrimaryButton(stringResource(if (meeting) R.string.cui_summarize_meeting else R.string.assistant_summarize), "auto_awesome", { action("summary") }, height = 48)
                NText(pluralStringResource(R.plurals.cui_summary_estimate, estimated, estimated), 12, color = palette.ter)
            }
            // The footer renders in every state, including when no branch matched.
            if (footer != null) footer()
        }
    }
}

@Composable
private fun ReportSummary(item: CaptureItem) {
    // Remembered per item, so the same click lambda is reused while the item stays equal.
    val report = remember(item) { { FeedbackRequest.reportAi(item.summary, item.row.id, "summary") } }
    TextAction(report, Modifier.heightIn(min = 48.dp).testTag("summary-report")) { NText(ct(C.Report), 10, color = LocalNotesPalette.current.ter) }
}
