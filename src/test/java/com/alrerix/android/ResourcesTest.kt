/*
 * Checks that ids from R resolve through the Robolectric application's resources to the expected
 * strings, plural text and entry names; @Config runs it with a plain Application rather than the
 * app's own.
 */
package com.alrerix.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hand-written R and the resource table that aapt built must agree. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val res = ApplicationProvider.getApplicationContext<Application>().resources

    @Test
    fun stringsAndPluralsResolveThroughR() {
        assertEquals("App name", res.getString(R.string.app_name))
        // The count 3 is passed twice, once to choose the plural form and once as the format
        // argument the text must contain.
        assertTrue(res.getQuantityString(R.plurals.library_note_count, 3, 3).contains("3"))
    }

    @Test
    fun idsOfRMatchTheTable() {
        // getResourceEntryName maps an id back to its name, so an id in R that points at another
        // entry fails here.
        assertEquals("voice_issue_title", res.getResourceEntryName(R.string.voice_issue_title))
        assertEquals("Theme.Alrerix", res.getResourceEntryName(R.style.Theme_Alrerix))
        assertEquals("note_export_paths", res.getResourceEntryName(R.xml.note_export_paths))
        assertEquals("brand_symbol", res.getResourceEntryName(R.drawable.brand_symbol))
        assertEquals("guide_reading_en", res.getResourceEntryName(R.raw.guide_reading_en))
    }
}
