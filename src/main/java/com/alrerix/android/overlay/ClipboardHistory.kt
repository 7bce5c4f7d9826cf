/*
 * Keeps a per-owner list of recent clipboard texts on disk and publishes it as a StateFlow. Every
 * mutating call first loads the given owner's file, so the in-memory list always belongs to the
 * last owner used. Changes then go through save, which drops expired unpinned entries, sorts,
 * writes the JSON-in-properties file and publishes the kept list. Reads apply the same age filter,
 * so old entries disappear even without a write. The companion finds the active owner, records
 * through one process-wide instance and passes new content to ClipboardSync.
 */
package com.alrerix.android.overlay

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.DurableFiles
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local clipboard history: one properties file per account (named by a hash
 * of the owner) under noBackupFilesDir, written through DurableFiles. Every entry
 * is stored for the account active when it was recorded, and the store reloads
 * on owner change, so two accounts' clipboards never mix.
 */
class ClipboardHistory(
    private val root: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Owner whose entries are in state; null means nothing is loaded and the list is empty.
     */
    private var owner: String? = null
    private val state = MutableStateFlow<List<ClipEntry>>(emptyList())
    val entries: StateFlow<List<ClipEntry>> = state

    /**
     * Skips the disk when the owner is unchanged, so the load at the start of each mutator is
     * cheap; a null owner clears the list without reading.
     */
    @Synchronized
    fun load(owner: String?) {
        if (owner == this.owner) return
        this.owner = owner
        state.value = owner?.let(::read).orEmpty()
    }

    @Synchronized
    fun record(owner: String, text: String, kind: ClipKind, app: String? = null, at: Long = clock()) {
        if (text.isBlank()) return
        load(owner)
        // Text is cut to 20,000 characters before comparing, so a long copy matches its stored
        // truncated form.
        val bounded = text.take(MAX_TEXT)
        // Only unpinned copies of the same text are dropped; a pinned copy stays beside the new
        // entry.
        val deduped = state.value.filterNot { !it.pinned && it.text == bounded }
        // The new entry goes first, and the 200-entry cap is applied in this order before save
        // sorts and expires.
        save(owner, (listOf(ClipEntry(UUID.randomUUID().toString(), bounded, kind, app, at)) + deduped)
            .take(MAX_ENTRIES))
    }

    /**
     * Records only when this exact text is not already in the loaded history.
     * Returns whether an entry was recorded.
     */
    @Synchronized
    fun recordIfNew(owner: String, text: String, kind: ClipKind): Boolean {
        load(owner)
        val bounded = text.take(MAX_TEXT)
        // Unlike record's dedupe, this also compares against pinned entries, so already pinned
        // text is not recorded again.
        if (bounded.isBlank() || state.value.any { it.text == bounded }) return false
        record(owner, bounded, kind)
        return true
    }

    @Synchronized
    fun pin(owner: String, id: String) {
        load(owner)
        // Toggles the pin; an unknown id leaves the list unchanged but still rewrites the file.
        save(owner, state.value.map { if (it.id == id) it.copy(pinned = !it.pinned) else it })
    }

    @Synchronized
    fun remove(owner: String, id: String) {
        load(owner)
        save(owner, state.value.filterNot { it.id == id })
    }

    private fun save(owner: String, all: List<ClipEntry>) {
        // Example: with the clock at 3,000,000,000 the cutoff is 408,000,000. The sort puts pinned
        // entries first, each group newest first.
        val cutoff = clock() - RETENTION_MS
        // Pinned entries survive the 30-day window; unpinned expire.
        val kept = all.filter { it.pinned || it.at >= cutoff }
            .sortedWith(compareByDescending<ClipEntry> { it.pinned }.thenByDescending { it.at })
        val array = JSONArray().apply {
            kept.forEach { entry ->
                put(JSONObject()
                    .put("id", entry.id)
                    .put("text", entry.text)
                    .put("kind", entry.kind.name)
                    .put("app", entry.app ?: JSONObject.NULL)
                    .put("at", entry.at)
                    .put("pinned", entry.pinned))
            }
        }
        DurableFiles.write(
            file(owner),
            Properties().apply { setProperty("entries", array.toString()) },
        )
        // State is published only after the write returns, so a throwing write leaves the previous
        // list visible.
        state.value = kept
    }

    private fun read(owner: String): List<ClipEntry> {
        val file = file(owner)
        if (!file.exists()) return emptyList()
        // A missing entries key reads as an empty array.
        val array = JSONArray(DurableFiles.read(file).getProperty("entries") ?: "[]")
        val cutoff = clock() - RETENTION_MS
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).run {
                ClipEntry(
                    id = getString("id"),
                    text = getString("text"),
                    kind = ClipKind.valueOf(getString("kind")),
                    app = optString("app").takeIf { it.isNotBlank() && it != "null" },
                    at = getLong("at"),
                    pinned = optBoolean("pinned"),
                )
            }
        }.filter { it.pinned || it.at >= cutoff }
    }

    private fun file(owner: String): File {
        // Blank owners throw IllegalArgumentException.
        require(owner.isNotBlank())
        // SHA-256 gives 32 bytes, so 64 hex digits; keeping the first 32 names the file without
        // putting the owner string on disk.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)
        return File(root, "$digest.properties")
    }

    companion object {
        private const val MAX_ENTRIES = 200
        private const val MAX_TEXT = 20_000
        /**
         * 30 days is 2,592,000,000 ms.
         */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000

        private var instance: ClipboardHistory? = null

        /**
         * Lazily creates one instance on the application context's no-backup directory;
         * synchronized so concurrent first calls share it.
         */
        @Synchronized
        fun get(context: Context): ClipboardHistory = instance ?: ClipboardHistory(
            File(context.applicationContext.noBackupFilesDir, "companion/clipboard"),
        ).also { instance = it }

        /** Record for the active owner and share it. A no-op when there is no owner. */
        fun record(context: Context, text: String, kind: ClipKind, app: String? = null) {
            // With no active owner, nothing is stored or shared.
            val owner = CaptureRuntime.owner(context) ?: return
            get(context).record(owner, text, kind, app)
            ClipboardSync.share(context, text, kind)
        }

        /** Only genuinely new content becomes history. */
        fun seen(context: Context, text: String) {
            val owner = CaptureRuntime.owner(context) ?: return
            // Sharing happens only when recordIfNew stored the text, so repeated sightings of one
            // clip are not sent again.
            if (get(context).recordIfNew(owner, text, ClipKind.COPIED)) {
                ClipboardSync.share(context, text, ClipKind.COPIED)
            }
        }
    }
}
