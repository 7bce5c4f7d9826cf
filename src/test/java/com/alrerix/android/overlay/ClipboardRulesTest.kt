/*
 * Checks the pure rules behind clipboard sharing. SendClipRules.start picks a send's opening
 * state. ClipSyncRules reads the sensitive flag and filters arriving rows against a cursor and
 * this device. It also picks which computer clip to apply, decides whether that clip may overwrite
 * a phone copy, and maps kinds to wire names. Robolectric supplies the Android PersistableBundle
 * and JSON classes these rules take.
 */
package com.alrerix.android.overlay

import android.os.PersistableBundle
import org.json.JSONArray
import org.json.JSONObject
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the clipboard shared across devices rests on: what is sent, what arrives, what applies. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ClipboardRulesTest {

    /**
     * Builds a server row whose text is t followed by seq and whose createdAt defaults to ten
     * times seq, for example 70 for seq 7.
     */
    private fun row(seq: Long, device: String, deviceId: String, createdAt: Long = seq * 10) =
        JSONObject().put("seq", seq).put("text", "t$seq").put("device", device).put("deviceId", deviceId).put("createdAt", createdAt)

    @Test
    fun aSendStartsOnlyWithPublicTextAndSyncOn() {
        // Privacy is checked first, so a private clip is never sent, even a blank one.
        assertEquals(SendClipState.PRIVATE, SendClipRules.start("secret", sensitive = true, syncing = true))
        assertEquals(SendClipState.PRIVATE, SendClipRules.start(" ", sensitive = true, syncing = false))
        assertEquals(SendClipState.NOTHING, SendClipRules.start("  ", sensitive = false, syncing = true))
        assertEquals(SendClipState.NOTHING, SendClipRules.start(null, sensitive = false, syncing = true))
        assertEquals(SendClipState.OFF, SendClipRules.start("hola", sensitive = false, syncing = false))
        assertEquals(SendClipState.SENDING, SendClipRules.start("hola", sensitive = false, syncing = true))

        val flagged = PersistableBundle().apply { putBoolean(ClipSyncRules.EXTRA_IS_SENSITIVE, true) }
        assertTrue(ClipSyncRules.sensitive(flagged))
        assertFalse(ClipSyncRules.sensitive(PersistableBundle()))
        // Having no extras at all counts as not sensitive.
        assertFalse(ClipSyncRules.sensitive(null))
    }

    @Test
    fun arrivalsSkipOwnCopiesAndMoveTheCursorForward() {
        val rows = JSONArray().put(row(7, "phone", "other")).put(row(3, "desktop", "pc")).put(row(5, "phone", "me")).put(row(2, "desktop", "pc"))
        // With after 2 and device me, row 2 is not past the cursor and row 5 is this device's own,
        // so 3 and 7 remain, sorted ascending.
        val arrived = ClipSyncRules.arrivals(rows, after = 2, device = "me")
        // Strictly past the cursor, this device's own rows left out, oldest first.
        assertEquals(listOf(3L, 7L), arrived.map { it.seq })
        // The cursor moves to the highest seq past it, 7 here, and stays put when no row is past
        // it or there are no rows.
        assertEquals(7L, ClipSyncRules.lastSeq(rows, after = 2))
        assertEquals(9L, ClipSyncRules.lastSeq(rows, after = 9))
        assertEquals(4L, ClipSyncRules.lastSeq(JSONArray(), after = 4))
    }

    @Test
    fun onlyTheNewestComputerCopyAppliesAndNeverOverANewerPhoneCopy() {
        val clips = listOf(
            RemoteClip(3, "a", "desktop", "pc", 30),
            RemoteClip(4, "b", "desktop", "pc", 40),
            RemoteClip(5, "c", "phone", "p2", 50),
        )
        // Nothing applies before the cursor was ever set.
        assertNull(ClipSyncRules.toApply(clips, after = 0, applied = 0))
        // After 1 with nothing applied, the newest desktop clip, seq 4, is picked; the phone clip
        // 5 is not a candidate.
        assertEquals(4L, ClipSyncRules.toApply(clips, after = 1, applied = 0)?.seq)
        // Once seq 4 is applied, it is not offered again.
        assertNull(ClipSyncRules.toApply(clips, after = 1, applied = 4))

        val clip = clips[1]
        // The clip was made at 40. It overwrites when there is no phone copy or the phone copy is
        // no newer, so a phone copy at 40 is overwritten and one at 41 is not.
        assertTrue(ClipSyncRules.overwrites(clip, phoneAt = null))
        assertTrue(ClipSyncRules.overwrites(clip, phoneAt = 40))
        assertFalse(ClipSyncRules.overwrites(clip, phoneAt = 41))

        // Viewer-only kinds have no wire name; tool results map to their kind.
        assertNull(ClipSyncRules.kind(ClipKind.FROM_COMPUTER))
        assertEquals("dictation", ClipSyncRules.kind(ClipSyncRules.of(CompanionTool.DICTATE)))
        assertEquals(ClipKind.COPIED, ClipSyncRules.of(CompanionTool.READ))
        // An explicit JSON null reads as no answer, unlike false.
        assertNull(ClipSyncRules.accountSwitch(JSONObject().put("enabled", JSONObject.NULL)))
        assertEquals(false, ClipSyncRules.accountSwitch(JSONObject().put("enabled", false)))
    }
}
