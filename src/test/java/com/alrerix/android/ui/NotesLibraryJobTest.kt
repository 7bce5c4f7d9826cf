package com.alrerix.android.ui

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.signIn
import standin.StandInBackend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The notes library (J10) through the callbacks the Notes tab hands to the library, on the
 * signed-in account's own local store, offline: a folder and a note in it, the note found by
 * search, pinned, put in the trash and restored into its folder.
 */
@RunWith(RobolectricTestRunner::class)
class NotesLibraryJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @Before
    fun signedInOffline() {
        backend.signIn(app)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    @After
    fun stop() = backend.close()

    private fun until(what: String, ready: () -> Boolean) {
        repeat(500) {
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
}
