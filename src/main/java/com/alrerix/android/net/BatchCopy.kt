/*
 * Tracks each batch copy of two or more files by a random id. The id is kept both in an in-memory
 * set and in a string set in private preferences. started adds the id to both stores and ended
 * removes it from both. leftApp reports the ids still in memory. recover reports and drops the
 * stored ids that no copy of this process owns, such as those left by an earlier process that
 * ended mid-copy.
 */
package com.alrerix.android.net

import android.content.Context

import com.alrerix.android.diagnostics.TechLog

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Marks while the app copies several files in one batch.
 *
 * Each batch is kept in memory for this process and in the preferences on disk. A copy still
 * running when the user leaves the app, or left behind by a process that ended mid-copy, is
 * reported as a batch that kept the user waiting.
 */
object BatchCopy {

    private const val KEY = "batchCopies"

    /** Copies of this very process. */
    private val running = ConcurrentHashMap.newKeySet<String>()

    /**
     * Runs [copy] between [started] and [ended]. The end mark is written even when the copy fails.
     */
    inline fun <T> copying(context: Context, files: Int, copy: () -> T): T {
        // A single file gives a null marker, which ended then ignores, so outside a batch the
        // wrapper only runs the copy.
        val marker = started(context, files)
        try {
            return copy()
        } finally {
            ended(context, marker)
        }
    }

    /** Returns null when there is no batch, that is fewer than two files. */
    fun started(context: Context, files: Int): String? {
        // Example: files = 0 or 1 returns null and leaves both stores untouched, while files = 2
        // creates and stores a new mark.
        if (files < 2) return null
        val id = UUID.randomUUID().toString()
        running.add(id)
        mark(context) { it + id }
        return id
    }

    fun ended(context: Context, id: String?) {
        // A null id comes from a call with fewer than two files, so nothing was marked and nothing
        // is removed.
        id ?: return
        running.remove(id)
        mark(context) { it - id }
    }

    /**
     * Reports every copy of this process that is still running when the user leaves the app.
     */
    fun leftApp() {
        running.forEach { UsageEvents.batchWaiting("copying", it) }
    }

    /**
     * A run that was killed mid-copy can never reach its `ended`. Marks that do not belong to a
     * copy of this process are reported as closed with the app and dropped.
     */
    fun recover(context: Context) {
        // The stored marks minus this process's set are ids that no live copy owns. Only the
        // intersection is written back, so after recover the disk holds just the copies this
        // process is still running.
        mark(context) { marks ->
            (marks - running).forEach { UsageEvents.batchWaiting("app_closed", it) }
            marks.intersect(running)
        }
    }

    /**
     * Applies [change] to the marks stored on disk.
     */
    @Synchronized
    private fun mark(context: Context, change: (Set<String>) -> Set<String>) {
        try {
            val preferences = context.getSharedPreferences("alrerix-usage", Context.MODE_PRIVATE)
            // The stored set is copied with toSet before change builds a new one, and commit
            // writes at once. mark is synchronized, so two read-modify-write rounds from this
            // object cannot interleave and lose a mark.
            preferences.edit()
                .putStringSet(KEY, change(preferences.getStringSet(KEY, emptySet()).orEmpty().toSet()))
                .commit()
        } catch (error: Exception) {
            // Without the mark the waiting stretch is not counted for this copy; the copy itself goes on.
            TechLog.w("usage", "batch copy not marked: ${error.message}")
        }
    }
}
