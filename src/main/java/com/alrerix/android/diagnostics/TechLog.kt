/*
 * Keeps a bounded on-disk error journal alongside logcat. e, w and i all go through write, which
 * scrubs the message, adds a failure locator from describe, mirrors the entry to logcat and
 * appends one formatted line. Nothing reaches the file until init or useFile sets the shared file
 * reference. lines reads entries back through parse, which accepts only the format Line.text
 * produces, so the two must change together.
 */
package com.alrerix.android.diagnostics

import android.content.Context
import android.util.Log
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import java.io.File
import java.time.Instant

/**
 * Local technical error journal: `noBackupFilesDir/diagnostics/error.log`.
 *
 * Each entry is the scrubbed message plus, when a failure is attached, its exception classes,
 * SDK codes and the first app-side stack frame. Structured bodies are cut whole and quoted spans
 * are neutralized before anything is written.
 *
 * `noBackupFilesDir` excludes the journal from device backups. File size is bounded by a single
 * rotation (`error.log.1`).
 */
object TechLog {
    /** Rotate once the active file passes this size. */
    private const val LIMIT = 512 * 1024L

    const val COPY_CHARS = 100_000

    enum class Level(val code: Char) { ERROR('E'), WARN('W'), INFO('I') }

    /**
     * text() yields an ISO-8601 instant, the level letter, the tag and a colon; for example at=0,
     * ERROR, tag "Net" and message "x" give "1970-01-01T00:00:00Z E Net: x".
     */
    data class Line(val at: Long, val level: Level, val tag: String, val message: String) {
        fun text(): String =
            "${Instant.ofEpochMilli(at)} ${level.code} $tag: $message"

        /** The written message without the failure locator that write joins on with " | ". */
        val text: String get() = message.substringBeforeLast(" | ")

        /** The failure locator (exception classes, codes, frame), or null when none was written. */
        val machine: String? get() = message.substringAfterLast(" | ", "").ifBlank { null }

        /** The row's main line: the tag and the written message. */
        val display: String get() = "$tag: $text"
    }

    /** One entry in the journal's line format, as [text] writes every entry. */
    fun lineText(line: Line): String = line.text()

    /**
     * Volatile so a path set on one thread is seen by writers on others; while it is null, entries
     * go to logcat only.
     */
    @Volatile private var file: File? = null

    fun init(context: Context) {
        // The first init wins and later calls keep the existing path, but useFile can still
        // replace it.
        if (file != null) return
        file = File(context.applicationContext.noBackupFilesDir, "diagnostics/error.log")
    }

    /** Points the journal at [target]. */
    internal fun useFile(target: File?) {
        file = target
    }

    fun e(tag: String, message: String, error: Throwable? = null) = write(Level.ERROR, tag, message, error)

    fun w(tag: String, message: String, error: Throwable? = null) = write(Level.WARN, tag, message, error)

    fun i(tag: String, message: String) = write(Level.INFO, tag, message, null)

    @Synchronized
    fun write(level: Level, tag: String, message: String, error: Throwable?, at: Long = System.currentTimeMillis()) {
        // The message is scrubbed again here; the failure, if any, is reduced to its locator.
        val safeMessage = listOf(scrub(message).ifBlank { null }, error?.let { describe(it) })
            .filterNotNull()
            .joinToString(" | ")
        // Whitespace in the tag becomes underscores so the single-space separators that parse
        // relies on still split the line. The 600-character cap applies only to the file line,
        // since logcat receives the full safeMessage.
        val stamped = Line(at, level, tag.replace(Regex("\\s+"), "_"), safeMessage.take(600))
        when (level) {
            Level.ERROR -> Log.e(tag, safeMessage, error)
            Level.WARN -> Log.w(tag, safeMessage, error)
            Level.INFO -> Log.i(tag, safeMessage)
        }
        val target = file ?: return
        try {
            target.parentFile?.mkdirs()
            // The size check runs before appending, so the active file can exceed LIMIT by one
            // line. Rotation deletes any older error.log.1 first, which keeps at most two files.
            if (target.length() > LIMIT) {
                val rolled = File(target.parentFile, "error.log.1")
                rolled.delete()
                target.renameTo(rolled)
            }
            target.appendText(stamped.text() + "\n")
        } catch (e: Exception) {
            Log.e("TechLog", "error.log unavailable", e)
        }
    }

    /** Newest first: the rotated file and then the active one are read, and the result reversed. */
    @Synchronized
    fun lines(): List<Line> {
        val target = file ?: return emptyList()
        return try {
            // The rotated file is read first because it holds older entries. After reversal, the
            // last line of the active file comes first, and lines that fail to parse are dropped.
            listOf(File(target.parentFile, "error.log.1"), target)
                .filter { it.isFile }
                .flatMap { it.readLines() }
                .mapNotNull { parse(it) }
                .reversed()
        } catch (e: Exception) {
            Log.e("TechLog", "error.log unreadable", e)
            emptyList()
        }
    }

    /** Renders [lines] in the journal's line format, one entry per line. */
    fun text(lines: List<Line> = lines()): String = lines.joinToString("\n") { it.text() }

    internal fun parse(raw: String): Line? {
        // "1970-01-01T00:00:00Z W Net: timeout" splits into the timestamp, W, Net and timeout. The
        // tag stops at the first colon, so the message may contain colons.
        val match = Regex("^(\\S+) ([EWI]) ([^:]+): (.*)$").find(raw) ?: return null
        val at = try {
            Instant.parse(match.groupValues[1]).toEpochMilli()
        } catch (e: Exception) {
            return null
        }
        // first cannot fail here, because the pattern admits only E, W and I.
        val level = Level.entries.first { it.code == match.groupValues[2][0] }
        return Line(at, level, match.groupValues[3], match.groupValues[4])
    }

    @Synchronized
    fun clear() {
        val target = file ?: return
        target.delete()
        File(target.parentFile, "error.log.1").delete()
    }

    /** Whitespace-folded, length-bounded, with any structured tail cut whole and quoted spans neutralized. */
    internal fun scrub(text: String): String {
        var s = text
        // A body/document tail carries arbitrary values: cut it whole.
        s.indexOfFirst { it == '{' || it == '[' }.takeIf { it >= 0 }?.let { s = s.substring(0, it) + "\u2026" }
        // Quoted spans may carry values or identifiers the journal must never keep.
        s = s.replace(Regex("\"[^\"]*\"|'[^']*'|«[^»]*»|“[^”]*”"), "«…»")
        // " | " separates the message from the locator in the journal, so pipes are kept out.
        return s.replace(Regex("\\s+"), " ").trim().replace('|', '/').take(160)
    }

    private fun code(error: Throwable): String? = when (error) {
        is ConvexClient.ConvexException -> "code=${error.code}"
        // API failures add their request id when present.
        is ApiClient.ApiException -> listOf("code=${error.code}", error.requestId?.let { "request_id=$it" })
            .filterNotNull()
            .joinToString(" ")
        else -> null
    }

    /**
     * Failure locator: exception class + SDK code/request-id + a sanitized message for up to four
     * causes, plus the first app-side stack frame.
     */
    internal fun describe(error: Throwable): String {
        // The cause chain is walked at most four deep, so a cyclic cause repeats until take(4)
        // stops it.
        val chain = generateSequence(error) { it.cause }
            .take(4)
            .joinToString(" <- ") { e ->
                listOf(
                    e.javaClass.simpleName,
                    code(e),
                    e.message?.let { scrub(it) }?.ifBlank { null },
                )
                    .filterNotNull()
                    .joinToString(" ")
            }
        // A frame from a class under com.alrerix is preferred, then the top frame; an empty
        // stack trace adds no location.
        val frame = error.stackTrace.firstOrNull { it.className.startsWith("com.alrerix") }
            ?: error.stackTrace.firstOrNull()
        val where = frame?.let { " @ ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
            .orEmpty()
        return chain + where
    }

    /**
     * Truncates [text] to at most [limit] characters, cutting at the last line break that fits
     * when there is one.
     */
    fun fit(text: String, limit: Int): String {
        if (text.length <= limit) return text
        // Taking limit+1 characters lets a newline at index limit act as the cut point. For
        // example, "ab\ncd" with limit 3 gives "ab", and text with no newline is cut hard at
        // limit.
        val tail = text.take(limit + 1)
        return tail.substringBeforeLast('\n', missingDelimiterValue = text.take(limit))
    }
}
