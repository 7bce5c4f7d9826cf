/*
 * Shares three files with DocumentsViewModel while signed out and steps the main looper until the
 * sheet reaches Choose. It then checks three things: the sticker is dropped with a counted notice,
 * the audio file gets the same refusal for converting and attaching while the table gets none, and
 * confirming a convert with no account leaves a sign-in notice, both files, and the Choose sheet
 * as they were.
 */
package com.alrerix.android.documents

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The choice sheet of received documents: shared stickers are left out with a word, media
 * is refused for converting with the reason, and without an account nothing but opening runs and
 * the sheet keeps its documents.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class DocumentChoiceRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun stickersAreLeftOutAndSignedOutOnlyOpens() {
        val docs = DocumentsViewModel(context)
        docs.receive(
            listOf("Budget.csv", "STK-20240101-WA0001.webp", "talk.mp3").map { Uri.parse("content://com.other.files/$it") },
            DocOrigin.SHARE,
        )
        val end = System.currentTimeMillis() + 60_000
        // Idles the main looper every 20 ms so the view model's posted work lands; check fails the
        // test after 60 seconds.
        while (docs.sheet != DocSheet.Choose) {
            check(System.currentTimeMillis() < end) { "never offered" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertEquals(listOf("Budget.csv", "talk.mp3"), docs.pending.map { it.name })
        assertEquals("1 sticker was not imported.", docs.notice?.text)
        // Index 1 is talk.mp3, because the sticker was removed and the remaining files kept their
        // order.
        val media = docs.pending[1]
        assertEquals("Audio and video are transcribed from Capture.", docs.reason(DocChoice.CONVERT, media))
        assertEquals("Audio and video are transcribed from Capture.", docs.reason(DocChoice.ATTACH, media))
        assertNull(docs.reason(DocChoice.CONVERT, docs.pending[0]))

        docs.choice = DocChoice.CONVERT
        docs.confirm()
        assertEquals("Sign in to keep your documents.", docs.notice?.text)
        assertEquals(2, docs.pending.size)
        assertEquals(DocSheet.Choose, docs.sheet)
    }
}
