package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultIds
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Owns list state, filters, selection, and restoreable scroll positions.
class LibraryState {
    var folderId by mutableStateOf<String?>(null)
    var tree by mutableStateOf(false)
    var place by mutableStateOf(LibraryPlace.All)
    var folderQuery by mutableStateOf("")
    var expandedFolders by mutableStateOf<Set<String>>(emptySet())
    var search by mutableStateOf(false)
    var query by mutableStateOf("")
    var titlesOnly by mutableStateOf(false)
    var searchModule by mutableStateOf(0)
    private var sheets by mutableStateOf<List<LibrarySheet>>(emptyList())
    var sheet: LibrarySheet
        get() = sheets.lastOrNull() ?: LibrarySheet.None
        set(value) { sheets = if (value == LibrarySheet.None) emptyList() else listOf(value) }
    fun step(next: LibrarySheet) { sheets = sheets + next }
    fun closeTop() {
        sheets = sheets.dropLast(1)
    }
    var captureOptions by mutableStateOf(false)
    var actionId by mutableStateOf<String?>(null)
    var selected by mutableStateOf<Set<String>>(emptySet())
    var selecting by mutableStateOf(false)
    var sort by mutableStateOf(LibrarySort.Edited)
    var filterTab by mutableStateOf(0)
    var source by mutableStateOf<String?>(null)
    var length by mutableStateOf(-1)         // -1 = any
    var weight by mutableStateOf(-1)         // -1 = any
    var importOrigin by mutableStateOf(-1)   // -1 = any
    // Move multi-selection.
    var movingNotes by mutableStateOf<Set<String>>(emptySet())
    var movingFolder by mutableStateOf<String?>(null)
    var tag by mutableStateOf<String?>(null)
    var days by mutableStateOf(0)
    var rangeFrom by mutableStateOf(-1L)
    var rangeTo by mutableStateOf(-1L)
    var deletedFolder by mutableStateOf(false)
    var deleted by mutableStateOf(0)
    val hasRange get() = rangeFrom >= 0L && rangeTo >= 0L
    fun chooseRange(from: Long? = null, to: Long? = null) {
        val first = from ?: rangeFrom.takeIf { it >= 0L } ?: requireNotNull(to)
        val last = to ?: rangeTo.takeIf { it >= 0L } ?: first
        rangeFrom = minOf(first, last)
        rangeTo = maxOf(first, last)
        days = 0
    }
    fun clearRange() { rangeFrom = -1L; rangeTo = -1L }
    var formText by mutableStateOf("")
    var recent by mutableStateOf<List<String>>(emptyList())
    var opened by mutableStateOf<List<String>>(emptyList())
    var scrollIndex by mutableStateOf(0)
    var scrollOffset by mutableStateOf(0)
    fun rememberScroll(folder:String?,index:Int,offset:Int) { folderScroll.remove(folder); folderScroll[folder] = index to offset; while(folderScroll.size>30) folderScroll.remove(folderScroll.keys.first()) }
    val folderScroll = linkedMapOf<String?, Pair<Int, Int>>()
    var limit by mutableStateOf(40)
    val grid: Boolean get() = AppSettings.notesGrid
    var focusedResult by mutableStateOf(0)
    var cardNote by mutableStateOf<String?>(null)

    fun actions(sheet: LibrarySheet, id: String? = null) {
        this.sheet = sheet
        actionId = id
    }

    fun select(id:String) { selecting = true; selected = if(selected.contains(id)) selected - id else selected + id }
    fun exitSelection() { selecting = false; selected = emptySet() }
    var formParent by mutableStateOf<String?>(null)
    var vaultConnect by mutableStateOf(false)

    val canGoBack: Boolean
        get() = sheet != LibrarySheet.None || tree || selecting || search ||
            captureOptions || folderId != null || place != LibraryPlace.All

    fun back(parentOf:(String)->String? = { null }) {
        when {
            sheet != LibrarySheet.None -> closeTop()
            tree -> tree = false
            selecting -> exitSelection()
            search -> search = false
            captureOptions -> captureOptions = false
            folderId != null -> go(folderId?.let { parentOf(it) })
            // Panels, selection and search unwind first; back at All = nothing
            place != LibraryPlace.All -> go(null)
        }
    }

    fun enterFolder(id: String) { go(id) }

    fun go(id:String?, place: LibraryPlace = LibraryPlace.All) {
        captureOptions = false
        folderId = id; this.place = if (id != null) LibraryPlace.All else place
        scrollIndex = 0; scrollOffset = 0
    }

    fun rememberOpen(id: String) { opened = (listOf(id) + opened).distinct().take(30) }

    fun clearFilters() { source=null;tag=null;days=0;clearRange();length=-1;weight=-1;importOrigin=-1 }
    fun rememberSearch() {
        if(query.isNotBlank()) recent = (listOf(query)+recent).distinct().take(10)
    }

    companion object {
        val Saver: Saver<LibraryState, List<String>> = Saver(
            save = { s -> arrayOf(s.folderId.orEmpty(), s.query, "", "", s.sort.name,
                s.source.orEmpty(), s.days.toString(), s.titlesOnly.toString(),
                s.search.toString(), s.opened.joinToString(""), s.recent.joinToString(""),
                s.scrollIndex.toString(),s.scrollOffset.toString(),s.place.name,s.tag.orEmpty(),s.length.toString(),s.weight.toString(),s.importOrigin.toString(),"",s.tree.toString(),s.folderQuery,s.expandedFolders.joinToString(""),s.folderScroll.entries.joinToString(""){"${it.key.orEmpty()}${it.value.first}${it.value.second}"},s.captureOptions.toString(),s.rangeFrom.toString(),s.rangeTo.toString()).toList() },
            restore = { a ->
                LibraryState().apply {
                    folderId = a[0].takeIf{it.isNotBlank()}; query=a[1]; sort=enumValueOf(a[4])
                    source=a[5].takeIf{it.isNotBlank()}
                    days = a[6].toInt(); titlesOnly = a[7].toBoolean(); search = a[8].toBoolean()
                    scrollIndex = a[11].toInt(); scrollOffset = a[12].toInt()
                    place = LibraryPlace.entries.firstOrNull { it.name == a[13] } ?: LibraryPlace.All
                    tag = a.getOrNull(14)?.takeIf{it.isNotBlank()}; length=a.getOrNull(15)?.toIntOrNull()?:-1
                    weight=a.getOrNull(16)?.toIntOrNull()?:-1; importOrigin=a.getOrNull(17)?.toIntOrNull()?:-1
                    opened = a[9].split(*charArrayOf()).filter { it.isNotEmpty() }
                    recent = a[10].split(*charArrayOf()).filter { it.isNotEmpty() }
                    tree=a.getOrNull(19).toBoolean()
                    folderQuery=a.getOrNull(20).orEmpty()
                    expandedFolders=a.getOrNull(21).orEmpty().split("").filter{it.isNotBlank()}.toSet()
                    captureOptions=a.getOrNull(23).toBoolean()
                    rangeFrom=a.getOrNull(24)?.toLongOrNull()?:-1L; rangeTo=a.getOrNull(25)?.toLongOrNull()?:-1L
                    a.getOrNull(22).orEmpty().split("").forEach{e->val p=e.split(*charArrayOf());p.getOrNull(1)?.toIntOrNull()?.let{i->rememberScroll(p[0].takeIf{it.isNotBlank()},i,p.getOrNull(2)?.toIntOrNull()?:0)}}
                }
            },
        )
    }
}

/*
 * Derives what the library screen shows from a LibraryModel and a LibraryState: the ordered pinned
 * folders and notes, the filtered and sorted note list, and a short date label for each note.
 * pinnedItems ranks pinned entries by the saved pinOrder keys, and movedPinOrder returns the new
 * key list after a one-step move, meant to become the next pinOrder. libraryNotes returns search
 * hits only when the model already holds excerpts fetched for the same query; otherwise it applies
 * every browse filter and then sorts. Timestamps are epoch-millisecond strings, and unparsable
 * ones count as 0 or fail the filter.
 */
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
