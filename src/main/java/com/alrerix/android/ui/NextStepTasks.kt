/*
 * Builds an opt-in list of tasks from a session's next-step bullets. The steps come from
 * MeetingSummaryCost.steps. The list stays hidden behind one offer button until the user taps it.
 * After that, each step is rendered with the due day read by stepDay and with a button whose
 * choice depends on the "stepTasks" metadata. Button taps are not handled here: they go to the
 * caller as strings, either "step-open:<taskId>" or "step-task:<index>".
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.MeetingSummaryCost
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/* Task creation from a session's next-step bullets, offered explicitly: once
 * opened, each step shows its due day (when the summary has one) and either
 * opens the task already created for it or creates one. */

/** The due day of step [index] from the summary metadata, or null when it has none. */
fun stepDay(item: CaptureItem, index: Int): LocalDate? {
    val due = item.meta.optJSONObject("summaryDue") ?: return null
    // Due keys are one-based, so step index 0 reads key "1". A blank value or a string that
    // LocalDate.parse rejects yields null instead of throwing.
    return due.optString((index + 1).toString()).ifBlank { null }
        ?.runCatching { LocalDate.parse(this) }?.getOrNull()
}

@Composable
fun NextStepTasks(item: CaptureItem, action: (String) -> Unit) {
    // Steps are recomputed only when the summary text or the row metadata changes.
    val steps = remember(item.summary, item.row.metadata) {
        MeetingSummaryCost.steps(item.summary, item.meta)
    }
    if (steps.isEmpty()) return
    val nx = LocalNotesPalette.current
    // Keyed on the row id, so switching to another item hides the list again behind the offer
    // button.
    var asked by remember(item.row.id) { mutableStateOf(false) }
    if (!asked) {
        PrimaryButton(stringResource(R.string.nst_offer), "add_task",
            { asked = true }, Modifier.testTag("next-step-tasks-open"), 48, true, true)
        return
    }
    // Unlike "summaryDue", this object is keyed by zero-based index. When it is absent, every step
    // offers creation.
    val created = item.meta.optJSONObject("stepTasks")
    val dayFmt = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }
    Column(
        Modifier.testTag("next-step-tasks").heightIn(max = 220.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        NText(stringResource(R.string.nst_hint), 12, color = nx.ter)
        steps.forEachIndexed { i, step ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                NText(step, 14)
                stepDay(item, i)?.let {
                    NText(stringResource(R.string.nst_due, it.format(dayFmt)), 12, color = nx.ter)
                }
                // A blank id counts as no task. A step switches to the open button only after the
                // metadata carries its id.
                val taskId = created?.optString(i.toString())?.ifBlank { null }
                if (taskId != null) {
                    PrimaryButton(stringResource(R.string.nst_open), "check_circle",
                        { action("step-open:$taskId") }, Modifier, 48, true, true)
                } else {
                    PrimaryButton(stringResource(R.string.nst_create), "add_task",
                        { action("step-task:$i") }, Modifier.testTag("next-step-create-$i"), 48, true, true)
                }
            }
        }
    }
}
