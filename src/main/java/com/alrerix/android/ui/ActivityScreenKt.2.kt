/*
 * Builds day labels for activity timestamps and renders the trash tab, which narrows the model's
 * trash list by a type pill and the search query. TrashTab reads items from the model but writes
 * its choices into the shared ActivityState (trashType, purgeAll, sheet), so pill selection and
 * the purge sheet react through that state rather than callbacks.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import java.time.Instant
import java.time.ZoneId

// Today and yesterday get a word label (lowercase unless the clock time follows); other days use formatDay.
@Composable
fun activityDay(at: Long, now: Long, time: Boolean = false): String {
    // Both instants use the device zone so days are compared as calendar dates, not 24-hour spans:
    // at 23:50 yesterday seen at 00:10 today yields "yesterday".
    val zone = ZoneId.systemDefault()
    val instant = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // The suffix is also appended in the else branch, so other days read like formatDay output
    // plus " 09:05".
    val suffix = if (time) " ${"%02d:%02d".format(instant.hour, instant.minute)}" else ""
    val date = instant.toLocalDate()
    return when (date) {
        today ->
            et("Hoy", "Today").let { if (time) it + suffix else it.lowercase() }
        today.minusDays(1) ->
            et("Ayer", "Yesterday").let {
                if (time) it + suffix
                else it.lowercase()
            }
        else -> formatDay(at, false) + suffix
    }
}
@Composable
private fun TrashTab(model: ActivityScreenModel, state: ActivityState, actions: ActivityActions) {
    val p = LocalNotesPalette.current
    val labels =
        mapOf(
            TrashType.NOTE to et("Notas", "Notes"),
            TrashType.TASK to et("Tareas", "Tasks"),
            TrashType.CARD to et("Tarjetas", "Cards"),
            TrashType.FLOW to et("Flujos", "Flows"),
            TrashType.FOLDER to et("Carpetas", "Folders"),
            TrashType.RECORDING to et("Grabaciones", "Recordings"),
        )
    // Trimming makes a whitespace-only query blank, so it matches everything; matching on title or
    // context ignores case.
    val q = state.filter.query.trim()
    val items =
        model.trash.filter {
            (state.trashType == null || it.type == state.trashType) &&
                (q.isBlank() ||
                    it.title.contains(q, true) ||
                    it.context.contains(q, true))
        }
    // The null key comes first and stands for the All pill, so pill index 0 means no type filter.
    val keys = listOf<TrashType?>(null) + TrashType.entries
    PillTabs(
        labels = keys.map { k -> if (k == null) et("Todo", "All") else "${labels.getValue(k)} · ${model.trash.count { it.type == k }}" },
        selected = keys.indexOf(state.trashType).coerceAtLeast(0),
        onSelect = { state.trashType = keys[it] },
    )
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        model.flowsFailed?.let { detail ->
            item {
                LoadFailure(
                    et(
                        "Flujos y tarjetas no cargaron: {0}",
                        "Flows and cards did not load: {0}",
                        detail,
                    ),
                    actions.retry,
                )
            }
        }
        // Keys combine type and id so items of different types sharing an id stay distinct rows.
        itemsIndexed(items, key = { _, it -> "${it.type}:${it.id}" }) { _, item ->
            TrashTabItem(item, model, actions, state)
        }
        // The purge row shows only for two or more visible items and hands exactly the filtered
        // list to the Purge sheet; its label says "all" only when neither type nor query narrows
        // it, otherwise it gives the count.
        if (items.size > 1) {
            item(key = "purge-all") {
                TextAction(
                    { state.purgeAll = items; state.sheet = ActivitySheet.Purge },
                    Modifier.padding(horizontal = 8.dp).heightIn(min = 48.dp).testTag("trash-purge-all"),
                ) {
                    NText(
                        if (state.trashType == null && q.isBlank()) stringResource(R.string.trash_purge_all) else stringResource(R.string.trash_purge_shown, items.size),
                        14,
                        p.err,
                        FontWeight.Medium,
                    )
                }
            }
        }
        item {
            NText(
                if (items.isEmpty() && !model.flowsLoading) {
                    et("La Papelera está vacía.", "The trash is empty.")
                } else {
                    et(
                        "Lo que está en la Papelera se queda hasta que lo elimines tú.",
                        "What is in the trash stays until you delete it.",
                    )
                },
                12,
                p.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}
