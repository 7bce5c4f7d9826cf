/*
 * On each outbox emission, updates the pending count, then reads stuck note summaries and stuck
 * changes on the IO dispatcher and copies them into the view model. Both steps check the note
 * generation, so a collector from an older session leaves the view model untouched.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class OutboxCollector(
    private val session: NotesRepository.Session,
    private val generation: Long,
    private val viewModel: AppViewModel,
) : FlowCollector<List<OutboxOperation>> {
    override suspend fun emit(value: List<OutboxOperation>) {
        if (generation == viewModel.noteGeneration)
            viewModel.notesPending = pendingCount(value)
        val (pending, changes) = try {
                withContext(Dispatchers.IO) {
                        session.store.stuckSummaries() to session.store.stuckChanges()
                }
        } catch (failure: CancellationException) {
                throw failure
        } catch (failure: Exception) {
                // Other failures are reported and treated as no stuck items, so both lists end up
                // empty.
                viewModel.report(failure)
                emptyList<StuckNote>() to emptyList<StuckChange>()
        }
        // Checked again because the generation may have changed while the IO read was suspended.
        if (generation != viewModel.noteGeneration) return
            viewModel.stuckNotes.clear()
            viewModel.stuckNotes.addAll(pending)
            viewModel.stuckChanges.clear()
            viewModel.stuckChanges.addAll(changes)
    }
}
