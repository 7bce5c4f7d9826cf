/*
 * Derives what the library screen shows from a LibraryModel and a LibraryState: the ordered pinned
 * folders and notes, the filtered and sorted note list, and a short date label for each note.
 * pinnedItems ranks pinned entries by the saved pinOrder keys, and movedPinOrder returns the new
 * key list after a one-step move, meant to become the next pinOrder. libraryNotes returns search
 * hits only when the model already holds excerpts fetched for the same query; otherwise it applies
 * every browse filter and then sorts. Timestamps are epoch-millisecond strings, and unparsable
 * ones count as 0 or fail the filter.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultIds
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal fun pinnedItems(model: LibraryModel): List<PinnedItem> {
    // associate keeps the last index when a key appears twice in pinOrder.
    val rank = model.pinOrder.withIndex().associate { (idx, key) -> key to idx }
    val all = model.folders.filter { it.pinned && !it.archived }.map { PinnedItem(folder = it) } +
        model.notes.filter { it.pinned && !it.archived }.map { PinnedItem(note = it) }
    // Keys missing from pinOrder get rank.size + idx, which is larger than every saved rank, so
    // they come last with folders before notes; sortedBy is stable. Example: pinOrder [b] and
    // items [a, b] give a 1 and b 0, so the order is [b, a].
    return all.withIndex().sortedBy { (idx, item) -> rank[item.key] ?: (rank.size + idx) }.map { it.value }
}

/** The pinned order after moving the entry at [from] by [direction] (-1 up, +1 down), or null when nothing moves. */
internal fun movedPinOrder(
    items: List<PinnedItem>,
    from: Int,
    direction: Int,
): List<String>? {
    // Clamping turns a move past either end into a no-op: from 0 with direction -1 gives to 0, so
    // the result is null.
    val to = (from + direction).coerceIn(0, items.lastIndex)
    if (from !in items.indices || to == from) return null
    // The result lists every current pinned key, so keys that were missing from the old pinOrder
    // get fixed positions too.
    return items.map { it.key }.toMutableList().apply { add(to, removeAt(from)) }
}

/**
 * The non-archived notes shown for [state], filtered and sorted; day-based filters use [now] and
 * [zone].
 */
internal fun libraryNotes(
    model: LibraryModel,
    state: LibraryState,
    now: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<Note> {
    val query = state.query.trim()
    // Search shows the notes with excerpts fetched for this exact query, newest first.
    if (state.search && query.isNotBlank()) {
        // Hits need model.searchQuery to equal the trimmed query and, when titlesOnly is set, the
        // fetch to have been title-only as well; stale excerpts give an empty list until a
        // matching fetch lands. Folder and other filters are ignored here.
        return model.notes.filter { note ->
            !note.archived &&
                query == model.searchQuery &&
                (!state.titlesOnly || model.searchTitlesOnly) &&
                model.excerpts.containsKey(note.id)
        }.sortedByDescending { it.updatedAt?.toLongOrNull() ?: 0L }
    }
    val dateRange = state.hasRange
    // state.days of 0 turns the filter off; 7 gives now minus 604,800,000 ms.
    val arrivedAfter = if (state.days == 0) 0L else now - state.days * 86_400_000L
    val filtered = model.notes.filter { note ->
        !note.archived &&
            (if (state.folderId != null) note.folderId == state.folderId else when (state.place) {
                // With no folder chosen, Pinned keeps ids that VaultIds.isNote accepts, while All
                // and Unfiled drop them.
                LibraryPlace.All -> !VaultIds.isNote(note.id)
                LibraryPlace.Pinned -> note.pinned
                LibraryPlace.Unfiled -> note.folderId == null && !VaultIds.isNote(note.id)
            }) &&
            (state.source == null || note.source == state.source) &&
            (state.tag == null || note.tags.contains(state.tag)) &&
            note.words?.let {
                // Word bands: under 200 is 0, 200 to 999 is 1, and 1000 or more is 2. A length of
                // -1 means any, and a note without a word count matches only -1.
                val band = if (it < 200) 0 else if (it < 1000) 1 else 2
                state.length == -1 || band == state.length
            } ?: (state.length == -1) &&
            // A note without a complete measured weight never matches a weight band: an unknown
            // is not evidence of smallness.
            (state.weight == -1 || note.weightComplete && note.weightBytes?.let { bytes ->
                val band = if (bytes < 1 shl 20) 0 else if (bytes < 10 shl 20) 1 else 2
                // Bytes under 1 shl 20 are band 0, under 10 shl 20 are band 1, and the rest are
                // band 2; 3 MiB falls in band 1.
                band == state.weight
            } ?: false) &&
            when (state.importOrigin) {
                -1 -> true
                // 0 keeps notes that are neither imported nor accepted by VaultIds.isNote, 1 keeps
                // imported notes, and any other value keeps only vault ids.
                0 -> note.source != "import" && !VaultIds.isNote(note.id)
                1 -> note.source == "import"
                else -> VaultIds.isNote(note.id)
            } &&
            (state.days == 0 || (note.updatedAt?.toLongOrNull() ?: 0L) >= arrivedAfter) &&
            when {
                // The range is inclusive epoch days in zone; a missing or unparsable updatedAt
                // fails it.
                !dateRange -> true
                else -> note.updatedAt
                    ?.toLongOrNull()
                    ?.let { ms -> val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay(); day in state.rangeFrom..state.rangeTo }
                    ?: false
            } &&
            // Title substring match, or a body hit among the excerpts fetched for this exact query.
            (query.isEmpty() || note.title.contains(query, ignoreCase = true) || (query == model.searchQuery && (!state.titlesOnly || model.searchTitlesOnly) && model.excerpts.containsKey(note.id)))
    }
    return when (state.sort) {
        LibrarySort.Alphabetic -> filtered.sortedBy { it.title.lowercase() }
        LibrarySort.Opened ->
            filtered.sortedWith(
                compareBy<Note> {
                    // Notes not in model.opened sort after every opened one; ties are broken by
                    // the newest update.
                    model.opened.indexOf(it.id).let { at -> if (at < 0) Int.MAX_VALUE else at }
                }.thenByDescending { it.updatedAt?.toLongOrNull() ?: 0L },
            )
        // createdAt is compared as it stands, unlike updatedAt, which is parsed to a number.
        LibrarySort.Created -> filtered.sortedByDescending { it.createdAt }
        // Newest update first.
        else -> filtered.sortedByDescending { it.updatedAt?.toLongOrNull() ?: 0L }
    }
}

/**
 * TodayAt is given "%s" as its argument so that the time can be filled in later by String.format.
 */
@Composable
internal fun libraryDate(note: Note): String =
    libraryDate(note.updatedAt, t(L.TodayAt, "%s"), t(L.Yesterday))

/**
 * Today, yesterday, a weekday for the week just gone, then a calendar date. Day distance is
 * computed from local midnights, so a note written at 23:50 last night reads "Yesterday" at 00:10.
 */
internal fun libraryDate(
    updatedAt: String?,
    today: String,
    yesterday: String,
    now: Long = System.currentTimeMillis(),
    locale: Locale = Locale.getDefault(),
): String {
    // A non-numeric updatedAt is returned unchanged, and null becomes an empty string.
    val epoch = updatedAt?.toLongOrNull() ?: return updatedAt.orEmpty()
    fun startOfDay(ms: Long) =
        Calendar.getInstance().run {
            timeInMillis = ms
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }
    // Rounding absorbs 23- or 25-hour days: a 23-hour gap is about 0.96 days and rounds to 1. A
    // future time gives a negative value and takes the date branch.
    val days = Math.round((startOfDay(now) - startOfDay(epoch)) / 86_400_000.0)
    val moment = Date(epoch)
    return when {
        days == 0L -> String.format(today, SimpleDateFormat("H:mm", locale).format(moment))
        days == 1L -> yesterday
        // Gives the abbreviated weekday with its trailing period removed and its first letter
        // capitalised.
        days in 2..6 -> SimpleDateFormat("EEE", locale).format(moment).trimEnd('.').replaceFirstChar { it.titlecase(locale) }
        else -> SimpleDateFormat("d MMM", locale).format(moment).replace(".", "")
    }
}
