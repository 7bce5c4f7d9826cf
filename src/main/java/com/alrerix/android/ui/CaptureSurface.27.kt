/*
 * Turns capture-list interactions into plain string commands such as "remove:<id>" or
 * "retry-file:<id>", passed to one onAction callback, so the screen owner decides what each does.
 * The same callback backs the speakers option row added to a lazy list. The batch cost line and
 * the shortfall check read the same ambient account usage and credit freshness, and both trust the
 * balance only while it is fresh. That way the warning colour, the shortfall message and the
 * upgrade line always agree.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem

/**
 * Only forwards the request built by textExportRequest from the format, text and title, with no
 * command prefix added here.
 */
private fun exportText(onAction: (String) -> Unit, format: String, text: String, title: String) {
    onAction(textExportRequest(format, text, title))
}

private fun selectChecked(onAction: (String) -> Unit, item: CaptureItem, checked: Boolean) {
    onAction("select:${item.row.id}")
}

private fun cancelFile(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("cancel-file:${item.row.id}")
}

private fun retryFile(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("retry-file:${item.row.id}")
}

private fun openNote(onAction: (String) -> Unit, noteId: String) {
    onAction("open-note:$noteId")
}

private fun removeItem(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("remove:${item.row.id}")
}

private fun selectItem(onAction: (String) -> Unit, item: CaptureItem) {
    onAction("select:${item.row.id}")
}

/**
 * Adds a single lazy-list item whose value text comes from the speaker setting and the speaker
 * time computed over the snapshot's items; tapping it sends the bare "speakers" command.
 */
private fun LazyListScope.speakersRow(state: CaptureViewState, model: CaptureSurfaceModel, onAction: (String) -> Unit) {
    item {
        CaptureRowOption(
            "groups",
            C.Speakers,
            speakersValue(
                speakersShown(state, speakersMillis(state, model.snapshot.items)),
                state.speakers,
            ),
        ) { onAction("speakers") }
    }
}

@Composable
fun batchShortfall(credits: Int): Long? {
    // Without fresh usage there is no definite shortfall.
    val remaining = LocalAccountUsage.current?.remaining
        ?.takeIf { LocalCreditsFreshness.current.current } ?: return null
    // Positive differences only: needing 50 credits with 30 remaining gives 20, while 60 remaining
    // gives -10, which becomes null.
    return (credits - remaining).takeIf { it > 0 }
}

@Composable
fun BatchCostLine(files: Int, credits: Int, modifier: Modifier = Modifier) {
    val colors = LocalNotesPalette.current
    val usage = LocalAccountUsage.current
    val freshness = LocalCreditsFreshness.current
    // The remaining balance is shown only while the cached usage is fresh.
    val remaining = usage?.remaining?.takeIf { freshness.current }
    val shortfall = batchShortfall(credits) // exact, from fresh usage — null when not provably short
    val creditsText = creditsLabel(credits)
    val remainingText = remaining?.let {
        et("te quedan {0}", "{0} left", formatCredits(it))
    }
    // Empty parts are dropped before joining, so zero credits or a stale balance shortens the
    // line, for example to "3 selected".
    val summary = listOfNotNull(
        et("{0} seleccionados", "{0} selected", files),
        creditsText.takeIf { credits > 0 },
        remainingText,
    ).joinToString(" · ")
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .testTag("batch-cost"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon turns to the warning colour exactly when the shortfall message below is
            // shown.
            Symbol("bolt", 15, if (shortfall != null) colors.warn else colors.primary)
            NText(summary, 12, colors.sec, modifier = Modifier.weight(1f, fill = false), maxLines = 2)
        }
        // Without any cached usage nothing is said about staleness. Only usage that exists but is
        // no longer fresh gets the note.
        if (usage != null && !freshness.current) {
            staleCreditsText(freshness)?.let { NText(it, 12, colors.ter) }
        }
        if (shortfall != null) {
            NText(
                et(
                    "Te faltan {0} créditos para todo el lote",
                    "You need {0} more credits for the whole batch",
                    formatCredits(shortfall),
                ),
                12,
                colors.warn,
                modifier = Modifier.testTag("batch-short"),
            )
            // Offered only alongside the shortfall, as a way to cover the missing credits.
            PlayPlanWebLine()
        }
    }
}
