/*
 * Runs one local task action on the IO dispatcher, using the given session or one obtained from
 * the view model, then calls done or sets a user-facing error. Both happen only while the note
 * generation it started under is still current.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class `AppViewModelTaskAction2`(
    private val `ownedSession`: NotesRepository.Session?,
    private val `viewModel`: AppViewModel,
    private val `generation`: Long,
    private val `done`: () -> Unit,
    private val `action`: TaskAction,
) {
  suspend operator fun `invoke`() {
run {
            try {
val session = ownedSession ?: viewModel.observeLocalNotes()
// Without an owned session, a generation change during observeLocalNotes makes this throw; the
// catch below then reports nothing, because the generation no longer matches.
check(ownedSession != null || generation == viewModel.noteGeneration)
withContext(Dispatchers.IO) { viewModel.runTaskAction(session, ownedSession, generation, action) }
// A newer generation makes done get skipped silently.
if (generation == viewModel.noteGeneration) done()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it never becomes a user error.
                throw error
            } catch (error: Exception) {
// Failures from an outdated note generation are not reported.
if (generation == viewModel.noteGeneration) {
                    Log.e("Tasks", "Local task action failed", error)
// Known message codes map to string resources. Any other message gets English text when the first
// locale's language is "en", and Spanish otherwise.
viewModel.error = when (error.message) {
                        "project_deleted" -> viewModel.ctx.getString(R.string.task_project_undo_late)
                        "mirror_readonly" -> viewModel.ctx.getString(R.string.mirror_project_owner)
                        "flow_card_tasks_only" -> viewModel.ctx.getString(R.string.mirror_project_card_tasks_only)
                        else -> if (viewModel.ctx.resources.configuration.locales[0].language == "en") {
                                "The change could not be saved. Check the date or value and try again."
                            } else {
                                "No se pudo guardar el cambio. Revisa la fecha o el valor y vuelve a intentarlo."
                            }
                    }
}
            } finally {
                // This runs on success, failure and cancellation alike, and the clamp keeps the
                // counter from going below zero.
                viewModel.taskWrites = (viewModel.taskWrites - 1).coerceAtLeast(0)
            }
}
  }
}
