/*
 * Keeps companion processes on disk as one properties file per id under root, with every call
 * serialized by a mutex and all file work run on the io dispatcher. save checks that an update
 * keeps the same owner and tool and does not lose progress, writes it stamped with the clock, then
 * prunes expired entries at most once a day. load always prunes, then returns the remaining
 * entries for one owner, oldest first. Every entry passes through withoutReadingText before it is
 * written or returned, and failures on single entries go to onError, which rethrows by default.
 */
package com.alrerix.android.overlay

import com.alrerix.android.capture.DurableFiles
import java.io.File
import java.util.Properties
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CompanionJournal(
    private val root: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    /**
     * Time of the last prune, shared by save and load and guarded by mutex; null until the first
     * prune, so the first save always prunes.
     */
    private var lastPrunedAt: Long? = null

    suspend fun save(
        process: CompanionProcess,
        onError: (Exception) -> Unit = { throw it },
    ): Set<String> = mutex.withLock {
    withContext(io) {
        // The id becomes the file name, so only letters, digits and hyphens are allowed, which
        // keeps it a single name inside root.
        require(process.id.matches(Regex("[A-Za-z0-9-]+")))
        val file = File(root, "${process.id}.properties")
        // Stored files hold the sanitized form, so the comparisons below use the sanitized update.
        val stored = process.withoutReadingText()
        if (file.exists()) {
        val current = read(file)
        require(current.owner == stored.owner && current.tool == stored.tool)
        // A failed check throws IllegalStateException instead of going to onError.
        check(stored.preservesResult(current))
        // Once an insertion has been attempted, the flag can never go back to false.
        check(!current.insertionAttempted || stored.insertionAttempted)
        // The copied flag may be cleared only together with a new result text. For example, if
        // current has result "a" and is copied, storing "a" uncopied fails, while storing "b"
        // uncopied passes.
        check(!current.resultCopied || stored.resultCopied || current.result != stored.result)
        }
        val now = clock()
        write(file, stored, now)
        // Expired entries are pruned at most once a day.
        if (lastPrunedAt != null && now - requireNotNull(lastPrunedAt) < 24L * 60 * 60 * 1000) {
            // For example, with a last prune at 0, a save at 86_399_999 skips pruning and returns
            // an empty set, while a save at 86_400_000 prunes.
            return@withContext emptySet()
        }
        pruneEntries(entries(onError), onError).also { lastPrunedAt = now }
    }
    }

    suspend fun load(
        owner: String,
        onError: (Exception) -> Unit = { throw it },
    ): List<CompanionProcess> = mutex.withLock {
    withContext(io) {
        val entries = entries(onError)
        val expired = pruneEntries(entries, onError)
        // Resets the daily timer so a save soon after a load does not prune again.
        lastPrunedAt = clock()
        entries
            .filterNot { (file, _) -> file.nameWithoutExtension in expired }
            .map { it.second }
            .filter { it.owner == owner }
            .sortedBy { it.createdAt }
    }
    }

    // Text produced by the read tool is not kept on disk.
    private fun CompanionProcess.withoutReadingText(): CompanionProcess =
        if (tool != CompanionTool.READ) this else copy(
            stage = if (stage == CompanionStage.RESULT_READY) CompanionStage.FINISHED else stage,
            result = null,
            action = when {
                // Actions other than COPY are kept as they are.
                action != CompanionAction.COPY -> action
                // The copy action is removed because the text is gone; error and unsupported
                // stages get OPEN_APP instead.
                stage in setOf(CompanionStage.ERROR, CompanionStage.UNSUPPORTED) -> CompanionAction.OPEN_APP
                else -> null
            },
            truncated = false,
            continuationSource = null,
            continuationInstruction = null,
            resultCopied = false,
        )

    private fun entries(onError: (Exception) -> Unit): List<Pair<File, CompanionProcess>> {
        if (!root.exists()) return emptyList()
        // A directory that cannot be listed throws here and is not passed to onError.
        val files = checkNotNull(root.listFiles()) { "Could not read companion journal" }
        return files.filter { it.extension == "properties" }.mapNotNull { file ->
            try {
                val stored = read(file)
                val sanitized = stored.withoutReadingText()
                // Rewriting keeps the old update time, so sanitizing does not extend retention.
                if (sanitized != stored) write(file, sanitized, updatedAt(file))
                file to sanitized
            } catch (e: Exception) {
                // An unreadable entry is skipped, and because of that it is never pruned either.
                onError(e)
                null
            }
        }
    }

    private fun pruneEntries(entries: List<Pair<File, CompanionProcess>>, onError: (Exception) -> Unit): Set<String> {
        val cutoff = clock() - RETENTION_MS
        return entries.mapNotNull { (file, process) ->
            try {
                // An entry is kept whatever its age if it has an uncopied, uninserted result, is
                // in an active stage, or has a capture still waiting for a result.
                val pendingResult = process.result != null && !process.resultCopied &&
                    process.stage != CompanionStage.INSERTED
                val active = process.stage in
                    setOf(CompanionStage.IDLE, CompanionStage.LISTENING, CompanionStage.PROCESSING)
                val value = process.captureId != null && process.result == null
                if (!pendingResult && !active && !value && updatedAt(file) < cutoff) {
                    // A failed delete is reported through onError, and its id is left out of the
                    // result.
                    check(file.delete()) { "Could not remove expired companion entry" }
                    process.id
                } else null
            } catch (e: Exception) {
                onError(e)
                null
            }
        }.toSet()
    }

    /**
     * Uses the stored time and falls back to the file's modification time when the key is missing;
     * a non-numeric value throws.
     */
    private fun updatedAt(file: File): Long =
        DurableFiles.read(file).getProperty("updatedAt")?.toLong() ?: file.lastModified()

    /**
     * Null fields are left out, so read gets null back for them.
     */
    private fun write(file: File, process: CompanionProcess, updatedAt: Long) {
        val properties = Properties().apply {
            setProperty("id", process.id)
            setProperty("owner", process.owner)
            setProperty("tool", process.tool.name)
            setProperty("createdAt", process.createdAt.toString())
            setProperty("updatedAt", updatedAt.toString())
            setProperty("stage", process.stage.name)
            setProperty("attempted", process.insertionAttempted.toString())
            setProperty("copied", process.resultCopied.toString())
            setProperty("truncated", process.truncated.toString())
            process.captureId?.let { setProperty("capture", it) }
            process.result?.let { setProperty("result", it) }
            process.message?.let { setProperty("message", it) }
            process.action?.let { setProperty("action", it.name) }
            process.continuationSource?.let { setProperty("continuationSource", it) }
            process.continuationInstruction?.let { setProperty("continuationInstruction", it) }
            process.detected?.let { setProperty("detected", it) }
            process.explanation?.let { setProperty("explanation", it) }
            process.mode?.let { setProperty("mode", it) }
            setProperty("dismissed", process.dismissed.toString())
        }
        DurableFiles.write(file, properties)
    }

    /**
     * Unknown enum names make valueOf throw; inside entries that error goes to onError.
     */
    private fun read(file: File): CompanionProcess {
        val properties = DurableFiles.read(file)
        return CompanionProcess(
            id = properties.getProperty("id"),
            owner = properties.getProperty("owner"),
            tool = CompanionTool.valueOf(properties.getProperty("tool")),
            createdAt = properties.getProperty("createdAt").toLong(),
            stage = CompanionStage.valueOf(properties.getProperty("stage")),
            captureId = properties.getProperty("capture"),
            result = properties.getProperty("result"),
            message = properties.getProperty("message"),
            action = properties.getProperty("action")?.let { CompanionAction.valueOf(it) },
            insertionAttempted = properties.getProperty("attempted").toBoolean(),
            truncated = properties.getProperty("truncated").toBoolean(),
            continuationSource = properties.getProperty("continuationSource"),
            continuationInstruction = properties.getProperty("continuationInstruction"),
            resultCopied = properties.getProperty("copied").toBoolean(),
            detected = properties.getProperty("detected"),
            explanation = properties.getProperty("explanation"),
            mode = properties.getProperty("mode"),
            dismissed = properties.getProperty("dismissed").toBoolean(),
        )
    }

    companion object {
        /**
         * 30 days, which is 2_592_000_000 ms.
         */
        const val RETENTION_MS = 30L * 24L * 60L * 60L * 1000L
    }
}
