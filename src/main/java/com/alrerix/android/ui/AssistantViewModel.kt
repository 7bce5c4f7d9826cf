/*
 * Backs the assistant chat screen. It opens an account repository once, copies each snapshot that
 * repository emits into Compose state, and passes user actions on to it. Every action goes through
 * local, which runs on the IO dispatcher under one mutex so repository calls never overlap, and
 * turns any exception into the error string. change also schedules AssistantWorker after each
 * successful mutation. open has to run first, because almost every action calls requireNotNull on
 * the repository or threadId and otherwise only sets error. Values the UI reads back are computed
 * under the lock, then passed to callbacks through a new viewModelScope coroutine on the main
 * thread.
 */
package com.alrerix.android.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.assistant.AssistantContext
import com.alrerix.android.assistant.AssistantFailures
import com.alrerix.android.assistant.AssistantImages
import com.alrerix.android.assistant.AssistantJob
import com.alrerix.android.assistant.AssistantMeeting
import com.alrerix.android.assistant.AssistantOperation
import com.alrerix.android.assistant.AssistantRepository
import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.assistant.AssistantWorker
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.documents.ConvertException
import com.alrerix.android.documents.ConvertFailure
import com.alrerix.android.documents.DocumentConverter
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.LocalTasksStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

class AssistantViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stays null until the first open, which sets it inside the lock, so later actions see it set.
     */
    internal var repository: AssistantRepository? = null
    /**
     * The collector started in open replaces this wholesale, and thread, messages and operations
     * filter it by the current threadId.
     */
    var snapshot by mutableStateOf(AssistantSnapshot())
        internal set
    var threadId by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Goes up by one only after repo.send returns without throwing, so observers can react to each
     * completed send.
     */
    var sent by mutableLongStateOf(0)
        private set
    var prompts by mutableStateOf(JSONArray())
        private set
    /**
     * select clears this only when the thread being selected is the one it names.
     */
    var completedElsewhere by mutableStateOf<String?>(null)
        internal set
    /**
     * Shared by every local action, so reads and writes of repository and threadId inside them
     * happen one at a time.
     */
    internal val lock = Mutex()
    private var collection: Job? = null

    // Runs the action on the IO dispatcher, one at a time, and reports failures as the error state.
    fun local(action: () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { lock.withLock { action() } }
            } catch (exception: Exception) {
                fail(exception)
            }
        }
    }

    /**
     * IOException becomes a no_connection string, for example IOException("timeout") gives
     * "no_connection: timeout". With no message it uses the class name instead. AssistantFailures
     * maps every other exception.
     */
    private fun fail(exception: Exception) {
        error = if (exception is IOException) {
            "no_connection: ${exception.message ?: exception.javaClass.simpleName}"
        } else {
            AssistantFailures.failure(exception)
        }
    }

    /**
     * If open never ran, requireNotNull throws and fail reports it. The worker is scheduled only
     * when the action returns normally.
     */
    private fun change(action: (AssistantRepository) -> Unit) = local {
        action(requireNotNull(repository))
        AssistantWorker.schedule(getApplication())
    }

    fun open(noteId: String?, title: String, force: Boolean = false, thread: String? = null, meeting: String? = null) = local {
        attach()
        // An explicit thread wins, then a meeting, then the note-based open with force.
        threadId = thread ?: meeting?.let { requireNotNull(repository).openMeeting(it, title) } ?: requireNotNull(repository).open(noteId, title, force)
        prompts = requireNotNull(repository).prompts()
        AssistantWorker.schedule(getApplication())
    }

    /** Follows the account's chats without opening one, so the activity ledger lists their turns. */
    fun follow() = local { attach() }

    private fun attach() {
        // This check runs under the lock, so concurrent open calls create only one repository and
        // one collector.
        if (repository == null) {
            repository = AssistantRepository.account(getApplication())
            // The flow is collected from the IO context, so each value is moved to Main before it
            // is written to Compose state.
            collection = viewModelScope.launch { repository!!.snapshot.collect { next -> withContext(Dispatchers.Main) { applySnapshot(next) } } }
        }
    }

    /**
     * Runs directly on the caller's thread, not through local.
     */
    fun select(id: String) { threadId = id; if (completedElsewhere == id) completedElsewhere = null }
    val thread get() = snapshot.threads.firstOrNull { it.id == threadId }
    val messages get() = snapshot.messages.filter { it.row.threadId == threadId && !it.row.deleted }
    val operations get() = snapshot.operations.filter { it.threadId == threadId }

    fun draft(value: String) = local { threadId?.let { repository?.draft(it, value) } }
    /**
     * With no thread selected this does nothing. Otherwise it keeps the current draft text, read
     * from the store when draftRef is set and from the inline draft when it is not, and saves it
     * again with the new chips serialized.
     */
    fun chips(chips: JSONArray) = local { val id = threadId ?: return@local
        repository?.store?.dao?.thread(id)?.let { current -> repository?.draft(id, current.draftRef?.let { repository?.store?.text(it) } ?: current.draft, chips.toString()) } }
    fun attach(uri: Uri) = change { repo ->
        val resolver = getApplication<Application>().contentResolver
        // The name falls back to "text.txt" when the query returns null or an empty cursor.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "text.txt"
        val mime = resolver.getType(uri).orEmpty()
        if (mime.startsWith("image/")) {
            val current = requireNotNull(repo.store.dao.thread(requireNotNull(threadId)))
            val model = AssistantContext.engine(current.engine)
            val settings = JSONObject(current.settings)
            // Only an explicit vision false for the thread's engine rejects the image. A missing
            // catalog, model entry or flag all count as vision-capable. error throws
            // IllegalStateException, which ends in fail.
            if (!(settings.optJSONObject("catalog")?.optJSONObject(model)?.optBoolean("vision", true) ?: true)) error("image_needs_vision")
            repo.attachImage(current.id, name, AssistantImages.dataUrl { requireNotNull(resolver.openInputStream(uri)) })
            return@change
        }
        // The limit is checked before each write, so the buffer never passes 8_000_000 bytes. For
        // example, 7_999_000 bytes already read plus an 8192-byte chunk gives 8_007_192, which
        // throws.
        val bytes = requireNotNull(resolver.openInputStream(uri)).use { source -> ByteArrayOutputStream().use { out ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = source.read(buffer)
                if (count < 0) break
                if (out.size() + count > 8_000_000) error("attachment_too_large")
                out.write(buffer, 0, count)
            }
            out.toByteArray()
        } }
        // A file counts as a PDF when either the MIME type or the extension says so.
        if (mime != "application/pdf" && !name.endsWith(".pdf", ignoreCase = true)) {
            // The strict UTF-8 decoder throws on malformed bytes, and windows-1252 is used only
            // then. A NUL character after decoding marks the content as binary, which is rejected.
            val content = try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString() }
            catch (_: CharacterCodingException) { String(bytes, Charset.forName("windows-1252")) }
            if (content.contains('\u0000')) error("text_attachment_required")
            repo.attach(requireNotNull(threadId), name, content)
            return@change
        }
        // The converter takes a File, so the bytes go into a cache temp file, and finally deletes
        // it whether conversion succeeds or fails.
        val input = File.createTempFile("assistant-", ".pdf", getApplication<Application>().cacheDir)
        try {
            input.writeBytes(bytes)
            val converted = try {
                DocumentConverter.convert(getApplication(), input, name, "application/pdf", "estimate")
            } catch (conversion: ConvertException) {
                // An offline failure is rethrown as IOException so fail reports no_connection. Any
                // other conversion failure becomes pdf_unreadable.
                if (conversion.failure == ConvertFailure.Offline) throw IOException(conversion.message, conversion)
                error("pdf_unreadable")
            }
            // A result that needs OCR or has only blank text is rejected, not attached empty.
            if (converted.needsOcr || converted.text.isBlank()) error("pdf_needs_ocr")
            repo.attach(requireNotNull(threadId), name, converted.text)
        } finally {
            input.delete()
        }
    }

    fun tierNoticeShown() = local { threadId?.let { repository?.tierNoticeShown(it) } }

    fun configure(engine: String, permission: String) = change { repo -> repo.configure(requireNotNull(threadId), engine, permission) }
    fun send(text: String, title: String, body: String, selection: String, days: Int = 0, folder: String? = null, noteId: String? = null,
             alsoOpen: List<String> = emptyList(), visible: String? = null, meeting: AssistantMeeting? = null) = change { repo ->
        repo.send(requireNotNull(threadId), text, title, body, selection, days, folder, noteId, alsoOpen, visible, resume = null, meeting = meeting)
        sent += 1
    }

    /**
     * range must hold document, from and to. A missing key makes getString or getInt throw
     * JSONException, which shows up as error.
     */
    fun transform(noteId: String, label: String, instruction: String, range: JSONObject) = change { repo ->
        repo.transform(requireNotNull(threadId), noteId, label, instruction, range.getString("document"), range.getInt("from"), range.getInt("to"))
    }

    fun ackNavigation(id: String) = change { repo -> repo.ackNavigation(id) }

    fun stop() = change { repo -> repo.stop(requireNotNull(threadId)) }
    fun retry(id: String) = change { repo -> repo.retry(id) }
    fun continueTurn(title: String, body: String, selection: String, visible: String, noteId: String?, meeting: AssistantMeeting? = null) = change { repo ->
        repo.continueTurn(requireNotNull(threadId), title, body, selection, visible, noteId, meeting)
    }
    fun approve(id: String, call: String?, value: Boolean, edited: String? = null) = change { repo -> repo.approve(id, call, value, edited) }
    fun approveAll(id: String, value: Boolean, call: String?, index: Int?, edited: String?) =
        change { repo -> repo.approveAllWithReview(id, value, call, index, edited) }
    fun newTitle() = change { repo -> repo.title(requireNotNull(threadId)) }
    fun undo(ids: List<String>) = change { repo -> repo.undo(ids) }
    fun review(id: String, call: String, index: Int, accept: Boolean, edited: String? = null) =
        change { repo -> repo.reviewHunk(id, call, index, accept, edited) }

    fun rename(title: String) = change { repo -> repo.rename(requireNotNull(threadId), title) }
    fun pin(pinned: Boolean) = change { repo -> repo.pin(requireNotNull(threadId), pinned) }
    fun trash(ids: List<String>, archived: Boolean = true) = change { repo -> ids.forEach { repo.trash(it, archived) } }
    fun deleteMessage(id: String, deleted: Boolean = true) = change { repo -> repo.deleteMessage(id, deleted) }
    /**
     * By default the branch is taken at Long.MAX_VALUE, and the view switches to the thread id the
     * repository returns.
     */
    fun branch(sequence: Long = Long.MAX_VALUE) = change { repo -> threadId = repo.branch(requireNotNull(threadId), sequence) }
    fun merge(ids: List<String>, title: String) = change { repo -> threadId = repo.merge(ids, title) }
    /**
     * Uses local, not change, so refreshing history never schedules the worker.
     */
    fun refresh(firstPage: Boolean = false) = local { requireNotNull(repository).refreshHistory(firstPage); prompts = requireNotNull(repository).prompts() }
    fun pull(id: String) = change { repo -> repo.openChat(id) }
    fun catalog() = change { repo -> repo.refreshCatalog(requireNotNull(threadId)) }
    fun compact() = change { repo -> repo.queueCompact(requireNotNull(threadId)) }

    fun bring(noteId: String?) = change { repo -> repo.bring(requireNotNull(threadId), noteId) }
    fun purge(ids: List<String>) = change { repo -> ids.forEach { repo.purge(it) } }
    fun prompt(id: String?, name: String, text: String, delete: Boolean = false) = change { repo ->
        repo.savePrompt(requireNotNull(threadId), id, name, text, delete)
        // Reloaded after every save or delete so the list matches what the repository now holds.
        prompts = repo.prompts()
    }
    fun clearError() { error = null }

    /**
     * Empty ids means the current thread only. Each thread becomes a "## title" section, using
     * assistant_new when the title is missing, and sections are joined by a blank line, for
     * example "## A\n\n<A>\n\n## B\n\n<B>".
     */
    fun export(ids: List<String> = emptyList(), onText: (String) -> Unit) = local {
        val selected = ids.ifEmpty { listOf(requireNotNull(threadId)) }.joinToString("\n\n") {
            "## ${AssistantContext.shownTitle(repository?.store?.dao?.thread(it)?.title, getApplication<Application>().getString(R.string.assistant_new))}\n\n${requireNotNull(repository).export(it)}"
        }
        viewModelScope.launch { onText(selected) }
    }
    var savingNote by mutableStateOf(false)
        private set

    /**
     * Bypasses local, so it is not serialized by the lock. With no thread, or a save already
     * running, only onEnd is called and onNote never is.
     */
    fun saveNote(onEnd: () -> Unit = {}, onNote: (AssistantRepository.SavedChat) -> Unit) {
        val id = threadId ?: run {
            onEnd()
            return
        }
        if (savingNote) {
            onEnd()
            return
        }
        savingNote = true
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { repository!!.saveAsNote(id) }
                AssistantWorker.schedule(getApplication())
                onNote(saved)
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so it is not reported as an error. finally still clears
                // savingNote and calls onEnd, which runs after onNote on success.
                throw exception
            } catch (exception: Exception) {
                fail(exception)
            } finally {
                savingNote = false
                onEnd()
            }
        }
    }

    fun envelope(op: AssistantOperation, callback: (JSONObject) -> Unit) = local {
        // With no resultRef the callback gets an empty JSONObject.
        val result = op.resultRef?.let { JSONObject(requireNotNull(repository).store.text(it)) } ?: JSONObject()
        viewModelScope.launch { callback(result) }
    }

    fun openReference(uri: String, callback: (String, String) -> Unit) = local {
        val parsed = Uri.parse(uri)
        val target = parsed.lastPathSegment
        val local = requireNotNull(repository).notes.dao
        // The second path segment picks the kind, and the last segment is matched against both
        // local and remote ids. For "/x/folder/abc", abc is looked up among folders that are not
        // archived. Notes are matched whether archived or not, and an unmatched target sets error.
        val result = if (parsed.pathSegments.getOrNull(1) == "folder") {
            "folder" to (local.folders().firstOrNull { !it.archived && target in setOf(it.id, it.remoteId) }?.id ?: error("folder_unavailable"))
        } else {
            "note" to (local.notes().firstOrNull { target in setOf(it.id, it.remoteId) }?.id ?: error("note_unavailable"))
        }
        viewModelScope.launch { callback(result.first, result.second) }
    }

    fun job(processId: String, callback: (AssistantJob?) -> Unit) = local {
        // A failed job lookup is logged and passed on as null, so it never sets error.
        val result = try {
            assistantJobs(getApplication(), requireNotNull(repository).notes).firstOrNull { it.id == processId }
        } catch (exception: Exception) {
            TechLog.e("assistant", "jobs unreadable for Reintentar", exception)
            null
        }
        viewModelScope.launch { callback(result) }
    }

    fun retryJob(processId: String, done: (Boolean) -> Unit) = local {
        // ok is true only when a retryable job with this id exists and retryJob reports more than
        // zero operations.
        val job = assistantJobs(getApplication(), requireNotNull(repository).notes).firstOrNull { it.id == processId && it.retryable }
        val ok = job != null && retryJob(CaptureUiRepository.open(getApplication()), job.operationIds) > 0
        viewModelScope.launch { done(ok) }
    }

    fun mentionChoices(callback: (List<MentionChoice>) -> Unit) = local {
        // Pinned notes come first because sortedByDescending puts true before false. After notes
        // come folders, then tasks, whose title is "" when the JSON has none.
        val staticChoices = requireNotNull(repository).notes.let { notes ->
            notes.dao.notes().filter { !it.archived }.sortedByDescending { it.pinned }.map { MentionChoice("note", it.id, it.title) } +
                notes.dao.folders().filter { !it.archived }.map { MentionChoice("folder", it.id, it.name) } +
                LocalTasksStore(notes).dao.tasks().filter { !it.archived }.map { MentionChoice("task", it.id, JSONObject(it.json).optString("title")) }
        }
        // Cards are optional: an unavailable flows store just yields no card choices.
        val cards = (runCatching { FlowsRepository.session(getApplication()).store.dao.live("card") }.getOrNull() ?: emptyList())
            .map { MentionChoice("card", it.id, JSONObject(it.json).optString("name")) }
        // Card choices always come last, after notes, folders and tasks.
        val choices = staticChoices + cards
        viewModelScope.launch { callback(choices) }
    }
}
