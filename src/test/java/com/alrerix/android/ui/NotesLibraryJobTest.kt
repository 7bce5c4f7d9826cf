package com.alrerix.android.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.skipGuide
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.system.ApkUpdate
import com.alrerix.android.waitForTag
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The notes library through the callbacks the Notes tab hands to the library, on the
 * signed-in account's own local store, offline: a folder and a note in it, the note found by
 * search, pinned, put in the trash and restored into its folder. From the launcher, under the
 * update card: two folders made from the drawer and renamed from their rows, and a note pinned,
 * renamed, moved and deleted from its row's sheet until the activity's trash lists it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class NotesLibraryJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @Before
    fun signedInOffline() {
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    @After
    fun stop() {
        backend.close()
        // The update state is process-wide: a fresh check without a release clears it.
        app.getSharedPreferences("apk_update", Context.MODE_PRIVATE).edit().clear().putLong("checkedAt", System.currentTimeMillis()).commit()
        runBlocking { ApkUpdate.onAppOpen(app) }
    }

    private fun until(what: String, ready: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (ready()) return
            Thread.sleep(10)
        }
        fail("never $what")
    }

    @Test
    fun aNoteInAFolderIsFoundPinnedTrashedAndRestored() {
        val vm = AppViewModel(app)
        val library = libraryCallbacksOf(vm, {}, {}, {}, {})
        // The library opens its notes before a user can act; an open cut short by the sign-in's settling is tried again.
        until("opened the notes") { runCatching { runBlocking { vm.observeLocalNotes() } }.isSuccess }
        library.createFolder("Projects", null)
        until("made the folder") { vm.folders.any { it.name == "Projects" } }
        val folder = vm.folders.single { it.name == "Projects" }.id

        // Inside the folder, a new note lands there.
        vm.selectFolder(folder)
        library.create(null)
        until("made the note") { vm.notes.isNotEmpty() }
        val id = vm.notes.single().id
        assertEquals(folder, vm.notes.single().folderId)
        library.rename(id, "Budget for oranges")
        until("renamed it") { vm.notes.single().title == "Budget for oranges" }

        vm.searchLibrary("oranges", true, 50)
        until("searched") { vm.librarySearchQuery == "oranges" }
        val search = LibraryState().apply { this.search = true; query = "oranges"; titlesOnly = true }
        assertEquals(listOf(id), libraryNotes(libraryModelOf(vm), search).map { it.id })

        library.pin(id, true)
        until("pinned it") { vm.notes.single().pinned }
        assertEquals(listOf("note:$id"), pinnedItems(libraryModelOf(vm)).map { it.key })

        var trashed = 0
        library.delete(setOf(id)) { trashed = it }
        until("trashed it") { trashed == 1 && vm.notes.single().archived }
        assertEquals(emptyList<String>(), libraryNotes(libraryModelOf(vm), LibraryState()).map { it.id })
        library.restore(id, false)
        until("restored it") { !vm.notes.single().archived }
        assertEquals(folder, vm.notes.single().folderId)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(60_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onAllNodes(matcher, useUnmergedTree = true)[0].performClick()
        rule.waitForIdle()
    }

    private fun label(key: L) = app.getString(key.res)

    /** Types [name] into the library's name sheet and saves it. */
    private fun name(name: String) {
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("library-name-input"))
        waitFor(field)
        rule.onNode(field, useUnmergedTree = true).performTextReplacement(name)
        tap(hasTestTag("library-name-save"))
    }

    /** A long press on the note's row, then [action] in its sheet. */
    private fun noteAction(id: String, action: L) {
        waitFor(hasTestTag("note-row-$id"))
        rule.onAllNodes(hasTestTag("note-row-$id"), useUnmergedTree = true)[0].performTouchInput { longClick() }
        tap(hasText(label(action)))
    }

    @Test
    fun foldersAndANoteAreChangedFromTheLibraryUnderTheUpdateCard() {
        skipModuleGuard()
        // The stand-in offers a newer release.
        backend.services.version = "0.365.0"
        backend.services.versionCode = 230
        val id = Executors.newSingleThreadExecutor().submit(Callable { NotesRepository.createNote(app, "Budget", "oranges").id }).get()

        launchApp(app).use { scenario ->
            rule.waitForTag("library")
            rule.skipGuide()
            rule.waitForTag("apk-update-notice")
            var vm: AppViewModel? = null
            scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            val model = requireNotNull(vm)
            fun note() = model.notes.single { it.id == id }

            // Two folders from the drawer's new-folder button, each renamed from its row.
            listOf("Projects", "Letters").forEach { folder ->
                tap(hasTestTag("shell-menu"))
                tap(hasContentDescription(label(L.NewFolder)))
                name(folder)
                until("made $folder") { model.folders.any { it.name == folder } }
            }
            listOf("Projects" to "Work", "Letters" to "Mail").forEach { (old, new) ->
                val folder = model.folders.single { it.name == old }.id
                tap(hasContentDescription(label(L.Rename)) and hasAnyAncestor(hasTestTag("folder-row-$folder")))
                name(new)
                until("renamed $old") { model.folders.single { it.id == folder }.name == new }
            }
            val work = model.folders.single { it.name == "Work" }.id

            // Pinned, the note is listed twice: among the pins and among the notes.
            noteAction(id, L.Pin)
            until("pinned it") { note().pinned }
            rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("note-row-$id"), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
            noteAction(id, L.Rename)
            name("Budget 2026")
            until("renamed it") { note().title == "Budget 2026" }
            noteAction(id, L.Move)
            tap(hasTestTag("move-target-$work"))
            until("moved it") { note().folderId == work }
            noteAction(id, L.Delete)
            until("trashed it") { note().archived }

            tap(hasTestTag("activity-entry"))
            tap(hasText("Trash ·", substring = true))
            rule.waitForTag("trash-NOTE-$id")
        }
    }
}
