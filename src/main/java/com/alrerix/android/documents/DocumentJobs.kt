/*
 * Keeps a per-account queue of document conversions that survives restarts: create copies the
 * source into a folder of its own and stores the job, run converts that copy and writes the text
 * into notes, and activity and job expose the queue to the screens. The in-memory list is the
 * working state, and each change is written back to shared preferences through put, remove or
 * expire. Callers should let load run first; create does this itself.
 */
package com.alrerix.android.documents

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.ActivityJob
import com.alrerix.android.ui.JobKind
import com.alrerix.android.ui.JobState
import java.io.File
import java.util.UUID
import org.json.JSONArray
import android.util.Log
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.delay
import org.json.JSONObject

// Queue of document conversions, kept per account and persisted in shared
// preferences, each with its own copy of the source file.

object DocumentJobs {
  private const val PREFS = "alrerix-document-jobs"
  const val PREFS_FILE = "alrerix-document-jobs"
  // Seven days after a failure is declared final.
  const val FINAL_KEEP = 7 * 24 * 3600_000L
  // Limit on the bytes the queued copies may use.
  const val MAX_BYTES = 500L * 1024 * 1024

  /**
   * Set before the stored list is read, so the read happens only once per process.
   */
  private var loaded = false
  val jobs: SnapshotStateList<DocumentJob> = mutableStateListOf()

  private fun root(context: Context) = File(context.filesDir, "document-jobs")

  fun load(context: Context) {
    synchronized(this) {
      if (loaded) return
      loaded = true
      // A missing entry reads as an empty array, so the first start begins with no jobs.
      val array = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("jobs", "[]"))
      // Jobs whose copied file no longer exists are dropped, because run would have nothing to
      // convert.
      jobs.addAll((0 until array.length()).map { DocumentJob.of(array.getJSONObject(it)) }.filter { File(it.path).exists() })
      expire(context)
    }
  }

  // A failure declared final is kept as a record until FINAL_KEEP after that
  // moment; then the job and its folder are removed. Without a timestamp it is
  // kept: its age is unknown.
  @Synchronized
  fun expire(context: Context, now: Long = System.currentTimeMillis()) {
    // Matches are collected into a new list before any removal, so the state list is not changed
    // while it is being filtered.
    jobs.filter { job ->
      val at = job.finalAt ?: return@filter false
      // The test is strict. With a FINAL_KEEP of 604,800,000 ms, a job finalized at t is kept at
      // exactly t + 604,800,000 and removed one millisecond later.
      now - at > FINAL_KEEP
    }.forEach { job ->
      File(job.path).parentFile?.deleteRecursively()
      jobs.remove(job)
    }
    save(context)
  }

  @Synchronized
  private fun save(context: Context) {
    // commit writes synchronously, so the stored list matches memory once save returns.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("jobs", JSONArray(jobs.map { it.json() }).toString()).commit()
  }

  /**
   * Replaces the job that has the same id and keeps its position; otherwise the job is appended.
   */
  private fun put(context: Context, job: DocumentJob) {
    val index = jobs.indexOfFirst { it.id == job.id }
    if (index >= 0) jobs[index] = job else jobs += job
    save(context)
  }

  fun remove(context: Context, id: String) {
    // The parent is the job's own folder under root/account/id, so only that job's copy is
    // deleted.
    jobs.firstOrNull { it.id == id }?.let { File(it.path).parentFile?.deleteRecursively() }
    jobs.removeAll { it.id == id }
    save(context)
  }

  // Clears everything written for the account: first its jobs, then its whole
  // folder, including files no job points to.
  fun clear(context: Context, owner: String) {
    val account = accountTag(owner)
    jobs.filter { it.account == account }.forEach { remove(context, it.id) }
    File(root(context), account).deleteRecursively()
  }

  /**
   * Counts every file under the root for all accounts, not just the caller's account.
   */
  private fun used(context: Context) = root(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }

  fun create(
    context: Context, owner: String, source: File, name: String, mime: String?, pages: Int, force: Boolean,
    requestId: String, totalPages: Int, intoNote: String?, folderId: String?,
    maxBytes: Long = MAX_BYTES
  ): DocumentJob {
    load(context)
    val account = accountTag(owner)
    // Same request and account = same job: the file is not queued twice.
    jobs.firstOrNull { it.requestId == requestId && it.account == account }?.let { return it }
    // Expired folders are deleted before the size is measured, so they do not count toward the
    // limit.
    expire(context)
    // For example, 480 MiB already in use plus a 30 MiB source is 510 MiB, which is over the 500
    // MiB limit and fails with StorageFull.
    if (used(context) + source.length() > maxBytes) throw ConvertException(ConvertFailure.StorageFull)
    val id = UUID.randomUUID().toString()
    val copy = File(root(context), "$account/$id").also { it.mkdirs() }.resolve(source.name)
    source.copyTo(copy, overwrite = true)
    return DocumentJob(id, name, mime, copy.absolutePath, pages, force, requestId, totalPages, intoNote, folderId, System.currentTimeMillis(), account = account).also { put(context, it) }
  }

  // Converts the queued copy and writes the result into notes; on success the
  // job leaves the queue.
  suspend fun run(context: Context, job: DocumentJob): CommitOutcome {
    val owner = CaptureRuntime.owner(context)
    // This check runs before the try, so a signed-out attempt leaves the stored job unchanged.
    if (owner == null || accountTag(owner) != job.account) throw ConvertException(ConvertFailure.SignedOut)
    // The running flag and the cleared error are saved before the conversion starts.
    put(context, job.copy(error = null, running = true))
    try {
      // Running out of memory while converting counts as a file too large.
      val result = try {
        // Reads the queued copy, never the original source.
        DocumentConverter.convert(context, File(job.path), job.name, job.mime, "commit", job.pages, job.requestId, job.force, DocumentConverter.COMMIT_TIMEOUT_SECONDS)
      } catch (_: OutOfMemoryError) {
        throw ConvertException(ConvertFailure.TooLarge)
      }
      val text = ServiceMarkdown.of(result.text, result.richHtml)
      if (text.isBlank()) throw ConvertException(ConvertFailure.Empty)
      // "report.pdf" gives "report", and ".pdf" gives an empty string, so the full name is used
      // instead.
      val title = job.name.substringBeforeLast('.').ifBlank { job.name }
      val saved = writeResult(context, title, text, job.folderId, job.intoNote, "job:${job.id}")
      remove(context, job.id)
      // With 10 total pages, 3 recognized pages count as partial. A result of 0 or 10 recognized
      // pages does not.
      val partial = result.ocrPages in 1 until job.totalPages
      // Pages left out by recognition and pages that failed to convert are
      // reported apart; the second only when none were left out.
      val notice = listOfNotNull(
        if (partial) tr("Se reconocieron {1} de {0} páginas. Las demás no entraron a la nota.", "{1} of {0} pages were recognized. The others did not enter the note.", job.totalPages, result.ocrPages) else null,
        if (!partial && result.warning != null) tr("Algunas páginas no se pudieron convertir. Se conservaron las demás.", "Some pages could not be converted. The others were kept.") else null,
        if (saved.noteIds.size > 1) tr("El resultado no cabía en una nota y quedó en {0} notas.", "The result did not fit in one note and is in {0} notes.", saved.noteIds.size) else null,
        if (saved.fallback) tr("La nota abierta no pudo recibirlo y quedó en una nota nueva.", "The open note could not take it and it is in a new note.") else null
      ).joinToString(" ").ifBlank { null }
      // The notice is null when no part applies.
      return CommitOutcome(saved, notice)
    } catch (error: ConvertException) {
      // On a conflict the stored operation for this request id is forgotten,
      // so the next attempt starts fresh.
      if (error.failure == ConvertFailure.Conflict) DocumentOperations.forget(context, job.requestId)
      // ConvertExceptions thrown inside the try, such as Empty and TooLarge, are stored here too.
      // Only a final failure gets finalAt, which starts the expiry clock in expire.
      put(context, job.copy(error = error.text(job.requestId), running = false, finalAt = if (error.final) System.currentTimeMillis() else null))
      throw error
    } catch (error: Exception) {
      // The exception text is not shown to the user; a generic message is stored.
      put(context, job.copy(error = ConvertFailure.Failed.message, running = false))
      throw error
    }
  }

  fun activity(owner: String?): List<ActivityJob> {
    val account = owner?.let(::accountTag)
    // A null owner gives an empty list.
    return (account?.let { key -> jobs.filter { it.account == key } } ?: emptyList())
      .map { job ->
        ActivityJob(
          id = "doc:${job.id}",
          kind = JobKind.DOCUMENT,
          name = job.name,
          // A running job shows as running, any other as failed.
          state = if (job.running) JobState.RUNNING else JobState.FAILED,
          at = job.at,
          total = job.pages,
          error = job.error,
          operationIds = listOf(job.requestId),
        )
      }
  }

  fun job(activityId: String, owner: String?): DocumentJob? {
    val account = owner?.let(::accountTag) ?: return null
    // Accepts only the "doc:" ids that activity builds, and only for the caller's account.
    return jobs.firstOrNull { "doc:${it.id}" == activityId && it.account == account }
  }
}

/*
 * Turns converted document markdown into notes. writeResult resolves the signed-in owner's store
 * and always schedules a sync afterwards. writeInto either inserts the text into a target note or
 * creates new notes, and splitMarkdown keeps each note body within a UTF-8 byte limit. create
 * derives note ids deterministically from the delivery id and part index, so repeating a delivery
 * gives the same ids. Attachment sizes are stored as metadata on created notes, or merged
 * afterwards into a note that received an insert.
 */
internal fun accountTag(owner: String): String = BodyCodec.hash(owner)

/** Codepoint-aligned split at blank-line paragraphs (else hard), each part at
 *  most [limit] UTF-8 bytes. One part = returned whole. */
internal fun splitMarkdown(markdown: String, limit: Int = 4194304): List<String> {
    // Input within the limit comes back unchanged as one part, even if it contains blank lines.
    if (markdown.toByteArray(Charsets.UTF_8).size <= limit) return listOf(markdown)
    val parts = mutableListOf<String>()
    val buffer = StringBuilder(); var bytes = 0
    fun push() { if (buffer.isNotEmpty()) parts += buffer.toString(); buffer.clear(); bytes = 0 }
    for (paragraph in markdown.split("\n\n")) {
        var rest = paragraph
        while (rest.isNotEmpty()) {
            // The cost of appending is the byte size plus 2 for the "\n\n" separator when the
            // buffer already has text. For example, with limit 10 and a 3-byte buffer, a 5-byte
            // paragraph costs 7, reaching 10, so it still fits.
            val rb = rest.toByteArray(Charsets.UTF_8).size + if (buffer.isEmpty()) 0 else 2
            if (bytes + rb <= limit) {
                if (buffer.isNotEmpty()) buffer.append("\n\n")
                buffer.append(rest); bytes += rb; rest = ""
            } else if (buffer.isNotEmpty()) push() else {
                // A paragraph that alone exceeds the limit is hard-cut at the last whole codepoint
                // that fits. With limit 4 and "aé€" (1+2+3 bytes), the cut falls after "é". Pieces
                // go straight into parts, bypassing the buffer.
                var cut = 0; var count = 0
                while (cut < rest.length) {
                    val cp = rest.codePointAt(cut)
                    val enc = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
                    if (count + enc > limit) break
                    count += enc; cut += Character.charCount(cp)
                }
                parts += rest.substring(0, cut); rest = rest.substring(cut)
            }
        }
    }
    // Flushes the trailing buffer; push ignores an empty buffer.
    push(); return parts
}

/** Writes a converted document into the routed target note or the notes list
 *  as manual notes, then schedules a notes sync. Oversized markdown splits. */
suspend fun writeResult(
    context: Context, title: String, markdown: String,
    folderId: String?, intoNote: String?, deliveryId: String?,
    mediaSizes: org.json.JSONObject? = null, place: NotePlace? = null,
): Written {
    // A signed-out user fails here, before the try block, so no sync is scheduled.
    val owner = CaptureRuntime.owner(context) ?: throw ConvertException(ConvertFailure.SignedOut)
    try {
        val store = NotesRepository.session(context, owner).store
        return writeInto(store, title, markdown, folderId, intoNote, deliveryId,
            mediaSizes, place = place)
    } finally {
        // Runs whether writeInto returns or throws.
        NotesSyncWorker.schedule(context)
    }
}

/** Store-level core. A single-part markdown with a target note is delivered
 *  through NoteInsertChannel, retried while the editor is opening; otherwise
 *  (or once retries run out) each part is created as its own note. */
internal suspend fun writeInto(
    store: LocalNotesStore, title: String, markdown: String,
    folderId: String?, intoNote: String?, deliveryId: String?,
    mediaSizes: org.json.JSONObject? = null,
    limit: Int = 4194304, wait: Long = 1500L,
    place: NotePlace? = null,
): Written {
    // This wrapped copy only travels with newly created notes; an insert into an existing note
    // uses mergeMediaSizes instead.
    val meta = mediaSizes?.let { org.json.JSONObject().apply { put("mediaSizes", it) } }
    val parts = splitMarkdown(markdown, limit)
    // Multi-part content never goes through the channel; each part becomes its own note.
    if (intoNote != null && parts.size == 1) {
        var attempts = 0
        while (attempts < 5) {
            try {
                // Hands the channel a creator for part 0 as well. The result type, InNote or
                // NewNote, sets the matching flag in Written.
                val result = NoteInsertChannel.deliver(store, NoteInsertion(
                    deliveryId = "$deliveryId", noteId = intoNote,
                    text = markdown, anchor = place?.anchor,
                    baseHash = place?.baseHash,
                    slot = place?.slot,
                    markdown = true,
                ), { create(store, parts, title, folderId, deliveryId, meta, 0) })
                if (result is NoteInsertResult.InNote && mediaSizes != null) {
                    mergeMediaSizes(store, result.noteId, mediaSizes)
                }
                return Written(
                    listOf(result.noteId),
                    result is NoteInsertResult.InNote,
                    result is NoteInsertResult.NewNote,
                )
            } catch (e: NoteInsertChannel.EditorOpening) {
                // Waits and retries. After 5 attempts (about 7.5 s at the default wait), the loop
                // falls through to creating notes.
                delay(wait)
            }
            attempts++
        }
    }
    val ids = parts.indices.map {
        create(store, parts, title, folderId, deliveryId, meta, it)
    }.map { it.id }
    return Written(ids, false)
}

/** Creates part [index] as a manual note whose stable id is derived from the
 *  delivery id and the part index. */
private fun create(
    store: LocalNotesStore, parts: List<String>, title: String,
    folderId: String?, deliveryId: String?,
    meta: org.json.JSONObject?, index: Int,
): NoteRow {
    // A lone part keeps the plain title. Otherwise the placeholders take title, index+1 and the
    // part count.
    val label = if (parts.size == 1) title
    else tr("{2} ({1} de {0})", "{2} ({1} of {0})",
        parts.size, index + 1, title)
    // Name-based UUID of "deliveryId:index". A null deliveryId becomes "null:index", so all such
    // calls share ids.
    val stable = UUID.nameUUIDFromBytes(
        "$deliveryId:$index".toByteArray(Charsets.UTF_8)).toString()
    return store.createNote(label, parts[index], "manual", folderId, stable, meta)
}

/** Merges attachment sizes entry-wise into the note's metadata. Failures are
 *  only logged: the insert already exists and the sizes are supplementary. */
internal fun mergeMediaSizes(
    store: LocalNotesStore, noteId: String, sizes: org.json.JSONObject,
) {
    try {
        store.db.durable {
            // A missing or archived note is skipped silently.
            val live = store.dao.note(noteId) ?: return@durable
            if (live.archived) return@durable
            val existing = org.json.JSONObject(live.metadata).optJSONObject("mediaSizes")
                ?: org.json.JSONObject()
            // Incoming keys overwrite matching keys; other existing entries are kept.
            sizes.keys().forEach { key -> existing.put(key, sizes.get(key)) }
            store.editMetadata(noteId, org.json.JSONObject().put("mediaSizes", existing))
        }
    } catch (e: Exception) {
        // Logged, not rethrown.
        Log.e("Documents", "Attachment sizes were not recorded", e)
    }
}
