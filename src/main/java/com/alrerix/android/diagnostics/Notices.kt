/*
 * Keeps a capped list of user notices and a seen timestamp in StateFlows, persisted as JSON in
 * shared preferences. init must run first to load the stored list and set the context; without a
 * context, add, clear and markSeen change only memory. add drops near-duplicates, prepends, trims
 * and then save rewrites the whole list. background logs the cause and adds an error notice with a
 * long repeat window. unseen and text work only on the list passed in, so callers usually give
 * them the current items value.
 */
package com.alrerix.android.diagnostics

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Operational notice for the user. Technical causes remain in the diagnostic log. */
object Notices {
    enum class Level {
        ERROR,
        WARNING,
    }

    data class Notice(
        val id: String,
        val at: Long,
        val level: Level,
        val title: String,
        val detail: String = "",
        val action: String? = null,
    )

    private const val PREFERENCES = "alrerix-notices"
    /**
     * Maximum number of notices kept; the last entries fall off when a new one is prepended.
     */
    private const val LIMIT = 50
    private val state = MutableStateFlow<List<Notice>>(emptyList())
    val items: StateFlow<List<Notice>> = state
    // Marking notices as seen keeps them in the list; it only affects the unseen count.
    private val seen = MutableStateFlow(0L)
    val seenAt: StateFlow<Long> = seen
    /**
     * Application context set once by init; while null, nothing is written to preferences.
     */
    private var context: Context? = null

    @Synchronized
    fun init(context: Context) {
        // Later calls are ignored, so the stored list is loaded only once until resetForTest
        // clears the context.
        if (this.context != null) return
        this.context = context.applicationContext
        seen.value = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getLong("seenAt", 0)
        // Any malformed entry, such as a missing field or unknown level name, discards the whole
        // stored list rather than that entry alone.
        state.value = try {
            val json = JSONArray(
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString("items", "[]"),
            )
            (0 until json.length()).map { index ->
                val item = json.getJSONObject(index)
                Notice(
                    item.getString("id"),
                    item.getLong("at"),
                    Level.valueOf(item.getString("level")),
                    item.getString("title"),
                    item.optString("detail"),
                    item.optString("action").takeIf(String::isNotBlank),
                )
            }
        } catch (cause: Exception) {
            TechLog.e("notices", "stored notices unreadable", cause)
            emptyList()
        }
    }

    @Synchronized
    fun add(
        level: Level,
        title: String,
        detail: String = "",
        action: String? = null,
        at: Long = System.currentTimeMillis(),
        repeatAfter: Long = 10_000,
    ) {
        if (title.isBlank()) return
        // Example: an existing notice at 100_000 and a new one at 105_000 with the default 10_000
        // give 5_000 < 10_000, so it is dropped; a new notice timed before an existing match gives
        // a negative gap and is dropped too.
        if (state.value.any {
            it.title == title && it.detail == detail && at - it.at < repeatAfter
        }) return
        // The id joins the time and title hash, so the same title at the same millisecond yields
        // the same id.
        state.value = (listOf(Notice("$at-${title.hashCode()}", at, level, title, detail, action)) +
            state.value).take(LIMIT)
        save()
    }

    /** Records error context and shows the background failure as an error notice.
     *  The same title and detail are shown at most once every six hours, so that recurring
     *  background work does not fill the list of notices with the same failure. */
    fun background(
        context: Context,
        tag: String,
        title: String,
        error: Throwable,
        message: String = "background work failed",
    ) {
        // Both inits do nothing after their first call, so background can be used before any other
        // setup.
        TechLog.init(context)
        init(context)
        TechLog.e(tag, message, error)
        // Scrub known secrets from the technical detail before it is stored on the device.
        add(Level.ERROR, title, TechLog.scrub(error.message.orEmpty()), repeatAfter = 21_600_000)
    }

    /** New attention-worthy entries after [seenAt]. Warnings without actions do not acquire attention. */
    fun unseen(items: List<Notice>, seenAt: Long): Int =
        items.count { it.at > seenAt && (it.level == Level.ERROR || it.action != null) }

    /** Indicates that open notices have been seen without deleting the records. */
    @Synchronized
    fun markSeen(at: Long = System.currentTimeMillis()) {
        // The mark is never below the newest notice's time. Example: at 1_000 with a notice at
        // 2_000 stores 2_000, after which unseen counts none of the current notices.
        seen.value = maxOf(at, state.value.maxOfOrNull(Notice::at) ?: 0)
        try {
            context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                ?.edit()?.putLong("seenAt", seen.value)?.apply()
        } catch (cause: Exception) {
            TechLog.e("notices", "seen mark not saved", cause)
        }
    }

    @Synchronized
    fun clear() {
        // The seen mark is kept; only the notice list is emptied and saved.
        state.value = emptyList()
        save()
    }

    /** Plain-text snapshot intended for safe sharing. */
    fun text(items: List<Notice>): String = items.joinToString("\n\n") { notice ->
        listOf(
            Instant.ofEpochMilli(notice.at).toString(),
            notice.title,
            notice.detail,
        ).filter(String::isNotBlank).joinToString("\n")
    }

    /** Empties the in-process state without touching the stored notices. */
    internal fun resetForTest() {
        // Clearing the context makes the next init reload from preferences.
        context = null
        state.value = emptyList()
        seen.value = 0
    }

    private fun save() {
        val target = context ?: return
        // Every save rewrites the full list, at most LIMIT entries.
        val json = JSONArray(state.value.map { notice ->
            JSONObject().put("id", notice.id).put("at", notice.at)
                .put("level", notice.level.name).put("title", notice.title)
                .put("detail", notice.detail).put("action", notice.action.orEmpty())
        })
        try {
            target.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString("items", json.toString()).apply()
        } catch (cause: Exception) {
            TechLog.e("notices", "notices not saved", cause)
        }
    }
}
