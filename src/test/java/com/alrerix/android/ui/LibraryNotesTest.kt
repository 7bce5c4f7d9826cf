package com.alrerix.android.ui

import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.vault.VaultIds
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The notes library's list: search shows only hits fetched for the query on screen, the
 * places and bands filter as the library promises, the sorts order as named, and pinned entries
 * keep the order the user gave them.
 */
class LibraryNotesTest {
    private fun note(
        id: String,
        updated: Long,
        title: String = id,
        folder: String? = null,
        pinned: Boolean = false,
        archived: Boolean = false,
        words: Int? = null,
        bytes: Long? = null,
        complete: Boolean = false,
    ) = Note(
        id = id, title = title, content = "", updatedAt = updated.toString(), folderId = folder,
        pinned = pinned, archived = archived, words = words, weightBytes = bytes, weightComplete = complete,
    )

    private fun ids(notes: List<Note>) = notes.map { it.id }

    @Test
    fun searchShowsOnlyHitsFetchedForTheQueryOnScreen() {
        val notes = listOf(
            note("a", 1),
            note("b", 2, title = "plan"),
            note("c", 3, archived = true),
            note("d", 4),
        )
        val fetched = LibraryModel(notes, emptyList(), searchQuery = "plan", excerpts = mapOf("a" to "", "c" to "", "d" to ""))
        val state = LibraryState().apply { search = true; query = " plan " }
        // Archived hits stay out; a title match without an excerpt is not a hit; newest first.
        assertEquals(listOf("d", "a"), ids(libraryNotes(fetched, state)))
        // Excerpts of an older query show nothing until the fetch for this one lands.
        assertEquals(emptyList<String>(), ids(libraryNotes(fetched.copy(searchQuery = "pla"), state)))
        // A titles-only search does not take hits from a full-text fetch.
        state.titlesOnly = true
        assertEquals(emptyList<String>(), ids(libraryNotes(fetched, state)))
        assertEquals(listOf("d", "a"), ids(libraryNotes(fetched.copy(searchTitlesOnly = true), state)))
    }

    @Test
    fun placesFolderAndBandsFilterTheBrowsedNotes() {
        val vaultNote = VaultIds.note("v1", "a.md")
        val notes = listOf(
            note("loose", 1, words = 150),
            note("filed", 2, folder = "f", words = 500, bytes = 3L shl 20, complete = true),
            note(vaultNote, 3, pinned = true),
            note("unmeasured", 4, bytes = 100, complete = false),
        )
        val model = LibraryModel(notes, listOf(Folder("f", "Work", null)))
        val state = LibraryState()
        // All and Unfiled leave vault notes out; Pinned keeps a pinned vault note.
        assertEquals(listOf("unmeasured", "filed", "loose"), ids(libraryNotes(model, state)))
        state.place = LibraryPlace.Unfiled
        assertEquals(listOf("unmeasured", "loose"), ids(libraryNotes(model, state)))
        state.place = LibraryPlace.Pinned
        assertEquals(listOf(vaultNote), ids(libraryNotes(model, state)))
        // A chosen folder wins over the place.
        state.folderId = "f"
        assertEquals(listOf("filed"), ids(libraryNotes(model, state)))
        state.folderId = null
        state.place = LibraryPlace.All
        // Word bands: a note without a count matches no band.
        state.length = 0
        assertEquals(listOf("loose"), ids(libraryNotes(model, state)))
        state.length = 1
        assertEquals(listOf("filed"), ids(libraryNotes(model, state)))
        state.length = -1
        // Weight bands: 3 MiB is the middle band, and an incomplete measure is never small.
        state.weight = 1
        assertEquals(listOf("filed"), ids(libraryNotes(model, state)))
        state.weight = 0
        assertEquals(emptyList<String>(), ids(libraryNotes(model, state)))
    }

    @Test
    fun daysAndRangeFilterByLastEdit() {
        val day = 86_400_000L
        val now = 10 * day
        val notes = listOf(note("old", 2 * day), note("recent", 8 * day), note("today", 10 * day))
        val model = LibraryModel(notes, emptyList())
        val state = LibraryState().apply { days = 3 }
        assertEquals(listOf("today", "recent"), ids(libraryNotes(model, state, now, ZoneOffset.UTC)))
        state.days = 0
        // The range counts whole days in the zone, both ends included.
        state.chooseRange(2, 8)
        assertEquals(listOf("recent", "old"), ids(libraryNotes(model, state, now, ZoneOffset.UTC)))
    }

    @Test
    fun sortsOrderAsNamed() {
        val notes = listOf(
            note("a", 1, title = "beta").copy(createdAt = 30),
            note("b", 3, title = "Alpha").copy(createdAt = 10),
            note("c", 2, title = "gamma").copy(createdAt = 20),
        )
        val model = LibraryModel(notes, emptyList(), opened = listOf("c", "a"))
        val state = LibraryState()
        assertEquals(listOf("b", "c", "a"), ids(libraryNotes(model, state)))
        state.sort = LibrarySort.Alphabetic
        assertEquals(listOf("b", "a", "c"), ids(libraryNotes(model, state)))
        state.sort = LibrarySort.Created
        assertEquals(listOf("a", "c", "b"), ids(libraryNotes(model, state)))
        // Opened notes first in the order they were opened, then the rest newest first.
        state.sort = LibrarySort.Opened
        assertEquals(listOf("c", "a", "b"), ids(libraryNotes(model, state)))
    }

    @Test
    fun pinnedEntriesKeepTheSavedOrderAndMoveOneStep() {
        val model = LibraryModel(
            notes = listOf(note("n1", 1, pinned = true), note("n2", 2, pinned = true, archived = true)),
            folders = listOf(Folder("f1", "Work", null, pinned = true), Folder("f2", "Home", null, pinned = true)),
            pinOrder = listOf("note:n1", "folder:f2"),
        )
        val pinned = pinnedItems(model)
        // Saved keys first in their order, then the rest (folders before notes); archived are gone.
        assertEquals(listOf("note:n1", "folder:f2", "folder:f1"), pinned.map { it.key })
        assertEquals(listOf("folder:f2", "note:n1", "folder:f1"), movedPinOrder(pinned, 1, -1))
        // A move past either end changes nothing.
        assertNull(movedPinOrder(pinned, 0, -1))
        assertNull(movedPinOrder(pinned, 2, 1))
    }
}
