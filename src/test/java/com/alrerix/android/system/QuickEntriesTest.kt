package com.alrerix.android.system

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.launchApp
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.skipModuleGuard
import com.alrerix.android.waitForTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher shortcuts, the Quick Settings tile and the fixed notice's actions open their entries. */
@RunWith(RobolectricTestRunner::class)
class QuickEntriesTest {
    init { skipModuleGuard() }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @After
    fun stop() {
        backend.close()
        // The dictation the tile opened asked for the capture service, which no test runs here; the
        // process-wide capture state it marked busy is set back, or later tests see a capture going on.
        CaptureService.mutableState.value = CaptureServiceState()
    }

    @Test
    fun shortcutsTileAndNoticeOpenTheirEntries() {
        backend.signIn(context)
        // Turning the bubble on posts the fixed notice.
        OverlayPrefs.consent(context, true)
        val notices = shadowOf(context.getSystemService(NotificationManager::class.java))
        launchApp(context).use {
            rule.waitForTag("library")
            // StartupTasks publishes the shortcuts after the first frame.
            rule.waitUntil(60_000) { context.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.isNotEmpty() }
            val shortcuts = context.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.sortedBy { it.rank }
            assertEquals(listOf("dictate", "note", "meeting", "assistant"), shortcuts.map { it.id })
            assertEquals("note", SystemEntry.read(shortcuts[1].intent))
        }
        // The notice's Dictate and Translate open their entries; Hide goes to NoticeReceiver.
        val actions = notices.getNotification(4310).actions
        assertEquals(listOf("dictate", "translate"), actions.take(2).map { SystemEntry.read(shadowOf(it.actionIntent).savedIntent) })

        val tile = Robolectric.setupService(DictateTileService::class.java)
        tile.onStartListening()
        assertEquals(context.getString(R.string.system_dictate), tile.qsTile.label)
        tile.onClick()
        val opened = PendingIntent.getActivity(context, 45, SystemEntry.intent(context, "dictate"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        launchApp(context, shadowOf(opened).savedIntent).use { rule.waitForTag("capture-dictation") }

        actions.last().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notices.getNotification(4310))
        assertFalse(SystemEntry.noticeShown(context))
    }
}
