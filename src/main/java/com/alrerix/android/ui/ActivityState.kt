/*
 * Holds the activity screen's Compose state: the selected tab, search and filter settings, the
 * open sheet and the items picked for detail, reveal, purge or confirmation. run routes job
 * actions: REPEAT and FINISH are parked in confirm, and the Confirm sheet is opened over the
 * current one; every other action goes straight to ActivityActions. Saver keeps only tab and
 * trashType, as one "tab|name" string, so all other fields return to their defaults after restore.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import kotlin.collections.emptyList

/** Screen state of the activity view; tab and trash type survive via [Saver]. */
class ActivityState(tab: Int = 0) {
    var tab by mutableIntStateOf(tab)
    var searching by mutableStateOf(false)
    var filter by mutableStateOf(JobFilter())
    var trashType by mutableStateOf<TrashType?>(null)
    var sheet by mutableStateOf(ActivitySheet.None)
    var filterTab by mutableIntStateOf(1)
    var detail by mutableStateOf<String?>(null)
    var reveal by mutableStateOf<String?>(null)
    var purge by mutableStateOf<TrashEntry?>(null)
    var purgeAll by mutableStateOf<List<TrashEntry>>(emptyList())
    var confirm by mutableStateOf<Pair<String, JobAction>?>(null)
    var under by mutableStateOf(ActivitySheet.None)

    fun run(job: ActivityJob, action: JobAction, actions: ActivityActions) {
        // Repeating or finishing a job asks for confirmation first.
        if (action in setOf(JobAction.REPEAT, JobAction.FINISH)) {
            confirm = job.id to action
            // The sheet being replaced is remembered in under so the screen can return to it once
            // the confirmation is handled.
            under = sheet
            sheet = ActivitySheet.Confirm
        } else {
            actions.job(job, action)
        }
    }

    companion object {
        val Saver = androidx.compose.runtime.saveable.Saver<ActivityState, String>(
            save = { "${it.tab}|${it.trashType?.name.orEmpty()}" },
            restore = { raw ->
                val parts = raw.split('|')
                ActivityState(parts[0].toInt()).apply {
                    // A null trash type was saved as an empty name, so "2|" restores tab 2 with
                    // trashType null; a non-empty name must match a TrashType constant or valueOf
                    // throws.
                    trashType = parts.getOrNull(1)?.ifBlank { null }?.let(TrashType::valueOf)
                }
            },
        )
    }
}
