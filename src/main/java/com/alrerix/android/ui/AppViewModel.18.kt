/*
 * Runs library and flow-card work in viewModelScope: creating a card from a note, debounced card
 * search, server note search and note export. Results from coroutines touch UI state only after
 * checking the noteGeneration captured at launch, or through the cardSearch job that each new
 * query cancels. Every catch rethrows cancellation, so scope teardown and job replacement still
 * stop the work; other exceptions are logged and become an empty result or a report. The sign-out
 * counts come from a pure companion function that holds no view-model state.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.flows.FlowsSyncWorker
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the pending search, so a newer query cancels the older one before its debounce ends
     * and only the latest term writes librarySearchCards.
     */
    private var cardSearch: Job? = null

    /** Async results compare with it before touching state. */
    private var noteGeneration: Long = 0

    companion object {
        /** Counts the captures that are still saved locally, uploading, transcribing or failed. */
        internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState =
            SignOutState(
                changes,
                captures.count {
                    // For a list of SAVED, ERROR and one state outside this set, the count is 2.
                    it in setOf(
                        CaptureState.SAVED,
                        CaptureState.PENDING_UPLOAD,
                        CaptureState.TRANSCRIBING,
                        CaptureState.ERROR,
                    )
                },
                capturing,
            )
    }

    /** Builds a flow card from a note. */
    fun createCardFromNote(noteId: String?, flowId: String, name: String) {
        // Captured before launching, so any change to noteGeneration while the work runs marks
        // this result as stale.
        val generation = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val note = noteId?.let { withContext(Dispatchers.IO) { noteRowFor(session, it) } }
                // A null noteId builds a card with no note. A note id whose row has no remoteId
                // stops here with the pending notice, and no card is created.
                if (noteId != null && note?.remoteId == null) {
                    libraryMessage = LibraryNotice(ctx.getString(L.NotePending.res))
                    return@launch
                }
                val cardId = withContext(Dispatchers.IO) { createNoteBackedFlowCardIfAbsent(note, flowId, name) }
                // A result from an older note generation must not be shown as created.
                if (generation != noteGeneration) return@launch
                FlowsSyncWorker.schedule(ctx)
                libraryMessage = LibraryNotice(
                    ctx.getString(L.CardCreated.res),
                    ctx.getString(L.View.res),
                    {
                        // The View action closes the open note first and then sets requestedCardId
                        // to the new card.
                        closeNote()
                        requestedCardId = cardId
                    },
                )
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled launch from being logged and reported as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("Flows", "Creating a card from a note failed", e)
                // A failure from a stale generation is only logged, never shown.
                if (generation == noteGeneration) report(e)
            }
        }
    }

    /** Searches library cards after a short debounce. */
    fun searchLibraryCards(query: String) {
        cardSearch?.cancel()
        val term = query.trim()
        // An empty or blank query, or a signed-out user, clears the results at once without
        // starting a job.
        if (term.isEmpty() || !signedIn) {
            librarySearchCards = emptyList()
            return
        }
        val flowsTerms = ctx.getString(L.Flows.res)
        cardSearch = viewModelScope.launch {
            try {
                // A new query within 250 ms cancels this job here, before any repository work
                // begins.
                delay(250)
                val cardHits = withContext(Dispatchers.IO) {
                    flowCardRepo.localFlowCards().mapNotNull { card ->
                        val title = FlowsRepository.stableCardTitle(card.context, card.remoteId).value
                        // The localized Flows label is part of every blob, so a query for that
                        // word matches all cards.
                        val blob = listOf(title, card.context, flowsTerms).joinToString(" ").lowercase()
                        if (!FlowsText.matchesAll(blob, term)) return@mapNotNull null
                        LibrarySearchEntry(
                            card.id, title, card.context, flowsTerms,
                            newCardEmbedding(L.Flows.english, card.context).vector,
                        )
                    }
                }
                librarySearchCards = cardHits
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Flows", "Card search failed", e)
                librarySearchCards = emptyList()
            }
        }
    }

    /** Searches note titles and bodies on the server. */
    private suspend fun remoteNoteMatches(session: NotesRepository.Session, term: String): Map<String, String> {
        // Offline, or with fewer than two characters after trimming, the server is not queried and
        // the result is empty.
        if (!online || term.trim().length < 2) return emptyMap()
        val matches = linkedMapOf<String, String>()
        // Each target asks for the first page of at most 10 rows. The linked map keeps matches in
        // the order collectMatches adds them.
        for (target in listOf("note_inline", "note_body")) {
            val page = try {
                val rows = ConvexClient.queryObjectCancellable(
                    ctx, "connectorSearch:page",
                    JSONObject()
                        .put("target", target)
                        .put("searchText", term.trim())
                        .put("paginationOpts", JSONObject().put("numItems", 10).put("cursor", JSONObject.NULL)),
                    session.owner,
                ).optJSONArray("page")
                rows
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing search ends the lookup with the matches found so far.
                Log.e("Notes", "Server note search unavailable", e)
                // A failure on the second target still returns what the first target found.
                return matches
            }
            page?.let { withContext(Dispatchers.IO) { collectMatches(it, session, matches) } }
        }
        return matches
    }

    /**
     * Builds the export request; the chosen format is exported once the note body
     * is available.
     */
    fun noteExportRequest(id: String) = ExportRequest(
        title = ctx.getString(L.ExportNote.res),
        fileName = noteTitleOf(id),
        formats = documentFormats,
    ) { format, done ->
        withBodies(listOf(id), { noteExportFailure(done, this, it) }) {
            // Runs only once withBodies has the note body; a body failure goes to
            // noteExportFailure instead.
            viewModelScope.launch { exportNote(done, id, format) }
        }
    }

}
