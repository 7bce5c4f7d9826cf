package com.alrerix.android.ui

import android.app.Application
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The trash list of the activity screen: one list over every deletable store, listing only
 * the topmost archived folder, dropping entries being purged, taking a refusal over from the
 * caller, and sorting newest first with undated entries last.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ActivityTrashTest {
    private fun build(
        notes: List<Note> = emptyList(),
        folders: List<Folder> = emptyList(),
        flows: FlowTrash = FlowTrash(),
        purging: Set<String> = emptySet(),
        refused: Map<String, String> = emptyMap(),
    ) = ActivityTrash.build(notes, folders, emptyList(), emptyList(), CaptureUiSnapshot(), flows, purging, refused)

    @Test
    fun onlyTheTopmostArchivedFolderIsListedWithItsNoteCount() {
        val folders = listOf(
            Folder("top", "Top", null, archived = true),
            Folder("child", "Child", "top", archived = true),
            Folder("live", "Live", null),
        )
        val notes = listOf(
            Note("n1", "One", "", "100", folderId = "top"),
            Note("n2", "Two", "", "200", folderId = "top", archived = true),
        )
        val entries = build(notes, folders)
        val folderEntries = entries.filter { it.type == TrashType.FOLDER }
        assertEquals(listOf("top"), folderEntries.map { it.id })
        assertEquals(2, folderEntries.single().count)
        // The archived note names its folder as its context.
        val note = entries.single { it.type == TrashType.NOTE }
        assertEquals("n2", note.id)
        assertEquals("Top", note.context)
    }

    @Test
    fun purgingDropsEntriesAndRefusalsComeFromTheCaller() {
        val notes = listOf(
            Note("a", "A", "", "300", archived = true),
            Note("b", "B", "", "400", archived = true),
        )
        val entries = build(notes, purging = setOf("note:a"), refused = mapOf("note:b" to "Locked"))
        assertEquals(listOf("b"), entries.map { it.id })
        assertEquals("Locked", entries.single().refused)
    }

    @Test
    fun entriesSortNewestFirstAndUndatedLast() {
        val notes = listOf(
            Note("old", "Old", "", "500", archived = true),
            Note("undated", "Untitled", "", null, archived = true),
            Note("new", "New", "", "900", archived = true),
        )
        val flows = FlowTrash(cards = listOf(JSONObject().put("_id", "c1").put("name", "Card").put("deletedAt", 700L)))
        val entries = build(notes, flows = flows)
        // Stores mix in one order: the card deleted at 700 sits between the two dated notes.
        assertEquals(listOf("new", "c1", "old", "undated"), entries.map { it.id })
        // A note whose plain title is exactly "Untitled" shows no title.
        assertEquals("", entries.last().title)
    }
}
