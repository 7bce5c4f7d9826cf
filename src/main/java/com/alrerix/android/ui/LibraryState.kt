package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver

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
