/*
 * Builds the item content for a lazy list of activity jobs, casting the item at each index to
 * ActivityJob. The background animates to palette.selection while tinted holds that job's id, else
 * palette.raised, and segment gets the index and visible's size.
 */
package com.alrerix.android.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

fun ActivitySurfaceItem(
    items: List<Any>,
    palette: NotesPalette,
    visible: List<Any>,
    state: ActivityState,
    actions: ActivityActions,
    tinted: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val job = items[index] as ActivityJob
    val tint by animateColorAsState(
        if (tinted.value == job.id) palette.selection else palette.raised,
        label = "job-reveal",
    )
    val modifier = Modifier.animateItem().segment(index, visible.size, tint)
    val open = remember(state, job) {
        {
            // Sets the detail id before switching to the Detail sheet.
            state.detail = job.id
            state.sheet = ActivitySheet.Detail
        }
    }
    JobRow(job, modifier, state, actions, open)
}
