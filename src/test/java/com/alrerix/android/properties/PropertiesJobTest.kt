/*
 * Exercises note properties through the UI. The first test seeds a "Status" field on another note,
 * signs in and creates a note in the session's local store. It then opens the editor, picks the
 * field, types a value and confirms. Finally it checks both the row on screen and the repository
 * snapshot, where the value is still pending. The second test composes only the properties row
 * with eight values and checks that a see-all control appears.
 */
package com.alrerix.android.properties

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import standin.StandInBackend
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.EntityProperties
import com.alrerix.android.ui.EntityPropertiesRow
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.PropertyEditorHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Properties on notes: a field of the account's catalog is picked in the property editor,
 * a value typed there is stored as the note's queued property write and read back into the row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PropertiesJobTest {
    /**
     * Gives setContent a test activity to host the composables.
     */
    @get:Rule
    val rule = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets its own backend, and stop closes it after every test.
     */
    private val backend = StandInBackend()

    @After
    fun stop() = backend.close()

    @Test
    fun propertySetOnANoteIsStoredAndShownInItsRow() {
        // The account already has a text property "Status", set on another note.
        backend.store.call("mutation", "properties:write", JSONObject().put("entity", JSONObject().put("type", "note").put("id", "other"))
            .put("definition", JSONObject().put("key", "status").put("label", "Status").put("kind", "text").put("options", JSONArray()).put("config", JSONObject()))
            .put("value", "Draft").put("expectedRevision", 0).put("operationId", "seed"), backend.accounts.user)
        // The test WorkManager is set up before sign-in, so any WorkManager call made from here on
        // finds an instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Signs in as the same account user the seed write was made for, so that account's catalog
        // includes "Status".
        backend.signIn(context)
        // Store calls run on Dispatchers.IO inside runBlocking, keeping them off the main thread
        // the compose rule works on.
        val store = runBlocking(Dispatchers.IO) { NotesRepository.session(context).store }
        // The entity points at the id of the newly created local note.
        val entity = PropertyEntity("note", runBlocking(Dispatchers.IO) { store.createNote("Plan", "body") }.id)

        // EntityProperties is placed inside PropertyEditorHost, and the editor steps below depend
        // on that host being present.
        rule.setContent { AlrerixTheme { PropertyEditorHost { Column { EntityProperties(entity) } } } }
        // The catalog is read from the account once the properties are ready.
        rule.waitUntil(60_000) { runBlocking(Dispatchers.IO) { PropertiesRepository(store).catalog() }.isNotEmpty() }
        // Once the catalog is ready, waiting for idle lets the row recompose before a node is
        // clicked.
        rule.waitForIdle()
        // The first clickable node is taken as the control that opens the editor, so adding a
        // clickable node ahead of it changes what this click does.
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        // The field list can load after the editor opens, so the test waits for "Status" before
        // clicking it.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Status").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Status").performClick()
        // Only one text input exists at this point, so matching on the set-text action reaches the
        // value field.
        rule.onNode(hasSetTextAction()).performTextInput("Shipped")
        // The confirm button is matched by its literal label, not by a string resource.
        rule.onNodeWithText("Property done").performClick()

        // The editor closes once the write is stored, and the row shows the value.
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // The typed value must appear in the row once the editor has closed.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Shipped").fetchSemanticsNodes().isNotEmpty() }
        // single() fails if the note has more than one row, so the value seeded on the other note
        // must not show up here.
        val row = runBlocking(Dispatchers.IO) { PropertiesRepository(store).snapshot(entity) }.rows.single()
        assertEquals("status", row.field.key)
        assertEquals("Shipped", row.value)
        // The write counts as stored but not yet confirmed, so the row stays pending.
        assertTrue(row.pending)
    }

    @Test
    fun propertiesThatDoNotFitTheRowAreCountedBehindSeeAll() {
        // Eight set properties are more than one phone-wide row holds.
        val rows = (1..8).map {
            // Each row is built from JSON strings: a text field with an id, key and label, plus a
            // value at revision 1.
            PropertyRow(
                PropertyField(JSONObject().put("id", "f$it").put("key", "k$it").put("label", "Field $it").put("kind", "text").toString()),
                JSONObject().put("value", "Value $it").put("revision", 1).toString(),
            )
        }
        // Only the row is composed, with empty callbacks, so no editor or store takes part.
        rule.setContent {
            AlrerixTheme {
                // loaded is true, so the row draws the eight values instead of a loading state.
                EntityPropertiesRow(PropertySnapshot(rows, loaded = true), editable = true, palette = LocalNotesPalette.current, onAdd = {}, onEdit = {}, onDelete = {})
            }
        }
        // Eight values are more than the row can show, so the see-all control must be present.
        rule.onNodeWithTag("property-see-all").assertExists()
    }
}
