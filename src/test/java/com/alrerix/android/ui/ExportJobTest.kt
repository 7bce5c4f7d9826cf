/*
 * Drives a whole share through AppViewModel against StandInBackend: after signing in with no
 * active network, the test creates a note, waits until it is listed, opens its export, runs a TXT
 * share, then inspects the chooser intent the app started and the file written under the cache
 * directory. The until helper alternates fake main-looper time with real sleeps so background work
 * and main-thread callbacks both run before each check.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.signIn
import standin.StandInBackend
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sharing a note as the export sheet does: the note's export offers the document formats,
 * and sharing TXT writes the file and sends it through the system chooser as a stream of the
 * note-exports FileProvider, closing the sheet.
 */
@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    /**
     * Polls ready up to 3000 times, each try idling the main looper for 10 ms of fake time and
     * then sleeping 10 ms of real time; about 30 seconds without success ends in fail naming what
     * never happened.
     */
    private fun until(what: String, ready: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (ready()) return
            Thread.sleep(10)
        }
        fail("never $what")
    }

    @Test
    fun sharingANoteAsTextSendsTheFileThroughTheChooser() {
        backend.signIn(app)
        // Clears the active network info, so ConnectivityManager reports no active network while
        // the note is made and shared.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val vm = AppViewModel(app)
        vm.newNote("Trip plan", "Pack the **maps**")
        until("made the note") { vm.notes.any { it.title == "Trip plan" } }

        vm.openNoteExport(vm.notes.single().id)
        assertEquals(documentFormats, vm.export!!.request.formats)
        // The true argument is what turns this export into a share through the chooser, as the
        // checks below show.
        vm.runExport(ExportFormat.TXT, true)
        until("shared") { shadowOf(app).peekNextStartedActivity() != null }

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.alrerix.android.note-exports", uri.authority)
        // The last path segment is the cleaned title plus the extension, the same name as the file
        // under note-exports/share in the cache directory.
        assertEquals("Trip plan.txt", uri.lastPathSegment)
        assertEquals("Trip plan\n\nPack the maps\n", File(app.cacheDir, "note-exports/share/Trip plan.txt").readText())
        // A finished share leaves vm.export null, which is how the sheet closes.
        assertNull(vm.export)
    }
}
