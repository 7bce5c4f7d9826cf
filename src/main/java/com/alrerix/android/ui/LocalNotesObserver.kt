/*
 * Streams a session's notes with upstream work on the IO dispatcher and feeds each list to a
 * generation-checked collector.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun observeLocalNotes(
    session: NotesRepository.Session,
    generation: Long,
    model: AppViewModel,
) {
    NotesRepository.observeNotes(session)
        .flowOn(Dispatchers.IO)
        .collect(LocalNotesCollector(generation, model))
}

/*
 * Launches concurrent collectors on the receiving scope, each copying one local-store stream into
 * the shared AppViewModel, with one sync-state collector written inline. Every collector compares
 * its fixed generation with model.noteGeneration so that a replaced session cannot overwrite newer
 * state. The try block only covers the launching itself, such as building LocalTasksStore, because
 * launch returns at once and failures inside child coroutines go to the scope instead.
 */
/** Mirrors the local store's streams into the notes view state. */
private class LocalNotesObserver(
    private val session: NotesRepository.Session,
    private val generation: Long,
    private val model: AppViewModel
) {
    fun CoroutineScope.observe() {
        try {
            launch { observeLocalNotes(session, generation, model) }
            // Built once and shared by parts 2 and 3 so both read through the same mirror.
            val mirror = LocalTasksStore(session.store)
            launch { observeTasks(mirror, generation, model) }
            launch { observeTaskHistory(mirror, session, generation, model) }
            launch { model.collectFolders(session, generation) }
            launch { model.collectConflicts(session, generation) }
            launch { model.collectOutbox(session, generation) }
            launch { observePendingOperations(session, generation, model) }
            launch { model.collectSyncState(session, generation) }
            launch {
                session.store.dao.observeSyncState().collect { rows ->
                    if (generation != model.noteGeneration) return@collect
                    // A missing row and a blank value both become null, so the model never holds a
                    // blank issue or notice.
                    model.notesSyncIssue = rows.firstOrNull { it.name == "error" }?.value
                        ?.takeIf(String::isNotBlank)
                    model.notesNotice = rows.firstOrNull { it.name == "notice" }?.value
                        ?.takeIf(String::isNotBlank)
                    // A missing avatar row reads as an empty string; decoding runs off the main
                    // thread and only when the raw value differs from the last one seen.
                    val storedAvatar = rows.firstOrNull { it.name == "avatar" }?.value.orEmpty()
                    if (storedAvatar != model.accountAvatarRaw) {
                        model.accountAvatarRaw = storedAvatar
                        model.accountPhoto = withContext(Dispatchers.Default) {
                            AvatarCodec.decode(storedAvatar)
                        }
                    }
                    // True only when a lastRefresh row exists with a non-blank value.
                    model.notesDownloaded =
                        rows.any { it.name == "lastRefresh" && it.value.isNotBlank() }
                    val profile = rows.firstOrNull { it.name == "profile" }?.value
                    // A lastRefresh value that is not numeric is passed as null rather than
                    // failing.
                    model.account = AccountIdentity.fromProfile(
                        profile,
                        model.accountPhoto,
                        rows.firstOrNull { it.name == "lastRefresh" }?.value?.toLongOrNull()
                    )
                    model.accountLabel = model.account.label
                    model.accountInitial = model.account.initial
                    // A missing or blank row gives an empty list; malformed JSON throws inside
                    // this coroutine, outside the surrounding try.
                    fun strings(name: String): List<String> {
                        val raw = rows.firstOrNull { it.name == name }?.value
                        if (raw.isNullOrBlank()) return emptyList()
                        val array = JSONArray(raw)
                        return List(array.length()) { array.getString(it) }
                    }
                    model.librarySearches = strings("librarySearches")
                    model.libraryOpened = strings("libraryOpened")
                    model.libraryPinOrder = strings("pinOrder")
                    // Converting to a set drops duplicate ids.
                    model.offlineNotes = strings("offlineNotes").toSet()
                    val rawClipboard = rows.firstOrNull { it.name == "clipboard" }?.value
                    // The count adds both arrays, so two notes and one root give 3; a missing
                    // array throws.
                    model.libraryClipboardCount = if (rawClipboard.isNullOrBlank()) 0 else {
                        val clipboard = JSONObject(rawClipboard)
                        clipboard.getJSONArray("notes").length() +
                            clipboard.getJSONArray("roots").length()
                    }
                }
            }
            launch { observeAvailability(session, generation, model) }
            launch { observeWritesWaiting(session, model) }
            launch { observeVaultFiles(session, generation, model) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            Log.e("Notes", "Local observation failed", t)
            // The error is shown only if this observer's session is still the current one.
            if (generation == model.noteGeneration) {
                model.error = model.ctx.getString(R.string.notes_local_error)
            }
        }
    }
}

/**
 * Mirrors every local-store stream of [session] into this view model until the caller is
 * cancelled; each mirror runs as a child of this call.
 */
internal suspend fun AppViewModel.observeNotes(session: NotesRepository.Session, generation: Long) =
    coroutineScope { with(LocalNotesObserver(session, generation, this@observeNotes)) { observe() } }
