package com.alrerix.android.flows

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrerix.android.signIn
import com.alrerix.android.skipModuleGuard
import standin.StandInBackend
import com.alrerix.android.ui.AlrerixTheme
import com.alrerix.android.ui.AppViewModel
import com.alrerix.android.ui.FlowsScreen
import com.alrerix.android.ui.FlowsState
import com.alrerix.android.ui.importCsv
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Boards on the Boards tab: a board with stages gets a card, the card changes stage, the tune
 * icon's filter hides it, a CSV adds cards; from the tab's own controls, two boards, two cards by
 * name, a new stage, a CSV import, a card's log note under its History and its activity, after the
 * sync, once under Planned; a date with no time is refused with its message.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardsJobTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend()

    @Before
    fun signIn() {
        // The view-model factory kept from the previous test would give the flows view model that test's Application.
        skipModuleGuard()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        backend.signIn(app)
    }

    @After
    fun close() = backend.close()

    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun aBoardGetsACardThatChangesStageAndCardsFromACsv() {
        val model = AppViewModel(app)
        lateinit var flows: FlowsViewModel
        rule.setContent {
            // The Boards tab's own flows view model.
            flows = viewModel(key = "flows-${model.tasksAccountKey}")
            AlrerixTheme { FlowsScreen(model, {}, {}, {}) }
        }
        waitFor { flows.session }
        val stages = JSONArray().put(JSONObject().put("name", "Lead")).put(JSONObject().put("name", "Won"))
        flows.create("flow", JSONObject().put("name", "Sales").put("stages", stages))
        val flow = waitFor { flows.model.of("flow").firstOrNull() }
        val (lead, won) = flow.list("stages").map { it.text("id") }
        flows.create("card", JSONObject().put("name", "Acme").put("flowId", flow.id).put("stage", lead))
        val card = waitFor { flows.model.flowCards(flow).firstOrNull() }
        rule.onNodeWithText("Acme").assertExists()
        flows.update("card", card.id, JSONObject().put("stage", won))
        waitFor { flows.model.row("card", card.id)?.takeIf { it.text("stage") == won } }
        rule.onNodeWithText("Won").assertExists()
        // The tune icon opens the board's filter and sort sheet, whose stage filter narrows the table.
        rule.onNodeWithTag("flows-filters").performClick()
        rule.onNodeWithText("Filter and sort").assertExists()
        rule.onNodeWithText("Lead").performClick()
        rule.onNodeWithText("Acme").assertDoesNotExist()
        rule.onNodeWithText("View 0 cards").performClick()

        // The app reads and previews the file, matches its stages, and queues its rows for the board.
        val csv = File(app.cacheDir, "leads.csv").apply { writeText("name,stage\nBeta,Lead\nGamma,won\n") }
        val state = FlowsState().apply { flowId = flow.id }
        runBlocking { importCsv(state, flows, app, Uri.fromFile(csv)) }
        assertEquals(mapOf("Lead" to lead, "won" to won), state.importMap)
        var done = false
        flows.importCards(flow.id, state.importPreview!!.rows) { done = true }
        waitFor { done.takeIf { it } }
        val sent = runBlocking(Dispatchers.IO) { flows.session!!.store.dao.pending().single { it.command == "crm:importLeads" } }
        val leads = objects(JSONObject(sent.payload).getJSONArray("leads"))
        assertEquals(listOf("Beta" to flow.id, "Gamma" to flow.id), leads.map { it.text("name") to it.text("flowId") })

        // The board's name opens its options.
        rule.onNodeWithText("Sales").performClick()
        rule.onNodeWithText("Rename").assertExists()
    }

    // A phone's screen, as the start's, so an opened card shows its History.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun twoBoardsCardsByNameAStageAndACsvFromTheTab() {
        val model = AppViewModel(app)
        lateinit var flows: FlowsViewModel
        val csv = File(app.cacheDir, "people.csv").apply { writeText("name,stage\nBeta,To do\nGamma,Closed\n") }
        // The document picker answers with the CSV.
        val picker = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(csv))
            }
        }
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = picker }
        rule.setContent {
            flows = viewModel(key = "flows-${model.tasksAccountKey}")
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { AlrerixTheme { FlowsScreen(model, {}, {}, {}) } }
        }
        waitFor { flows.session }
        fun newBoard(name: String) {
            rule.onNodeWithTag("flow-new-name").performTextInput(name)
            rule.onNodeWithTag("flow-new-create").performClick()
        }
        // The first board from the add button, the second from the first one's options.
        rule.onNodeWithTag("flows-add").performClick()
        newBoard("Sales")
        waitFor { flows.model.of("flow").firstOrNull() }
        rule.onNodeWithTag("flows-title").performClick()
        rule.onNodeWithText("New flow").performClick()
        newBoard("Hiring")
        val hiring = waitFor { flows.model.of("flow").firstOrNull { it.name == "Hiring" }?.takeIf { flows.model.of("flow").size == 2 } }

        // Cards by name through the composer of the shown board.
        listOf("Ana", "Luis").forEach { name ->
            rule.onNodeWithTag("flows-add").performClick()
            rule.onNode(hasSetTextAction() and hasContentDescription("Card name")).performTextInput(name)
            rule.onNode(hasContentDescription("Create card")).performClick()
            waitFor<FlowRecord> { flows.model.flowCards(hiring).firstOrNull { it.name == name } }
        }

        // New stage opens the board's configuration, which saves the added stage.
        rule.onNodeWithTag("flows-title").performClick()
        rule.onNodeWithText("New stage").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("flow-config-stage"))).performTextInput("Closed")
        rule.onNodeWithText("Add stage").performClick()
        rule.onNodeWithTag("flow-config-save").performClick()
        val closed = waitFor { flows.model.row("flow", hiring.id)?.list("stages")?.firstOrNull { it.text("name") == "Closed" }?.text("id") }

        // Import CSV reads the picked file; its preview imports the rows into the stages they name.
        rule.onNodeWithTag("flows-title").performClick()
        rule.onNodeWithText("Import CSV").performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasTestTag("flow-import-save")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("flow-import-save").performClick()
        val sent = waitFor { runBlocking(Dispatchers.IO) { flows.session!!.store.dao.pending().firstOrNull { it.command == "crm:importLeads" } } }
        val leads = objects(JSONObject(sent.payload).getJSONArray("leads"))
        val todo = hiring.list("stages").first().text("id")
        assertEquals(listOf("Beta" to todo, "Gamma" to closed), leads.map { it.text("name") to it.text("stage") })

        // A log note saved on a card of the shown board is listed under the card's History.
        rule.onNodeWithText("Ana").performClick()
        rule.onNodeWithText("Manual log").performClick()
        rule.onNode(hasSetTextAction() and hasAnyDescendant(hasText("What happened")), useUnmergedTree = true).performTextInput("Called Ana")
        rule.onNodeWithText("Save log").performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Called Ana") and hasAnyAncestor(hasTestTag("card-foot"))).fetchSemanticsNodes().isNotEmpty() }

        // An activity scheduled on the card is listed once under Planned after the sync brings its server activity.
        flows.schedule(flows.model.flowCards(hiring).first { it.name == "Ana" }, "Send the offer", System.currentTimeMillis() + 86_400_000, "todo", false)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        waitFor {
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach { runCatching { driver.setAllConstraintsMet(it.id) } }
            flows.model.of("activity").firstOrNull { it.text("taskId").isNotBlank() }
        }
        rule.waitForIdle()
        assertEquals(1, rule.onAllNodes(hasText("Send the offer") and hasText("· task", substring = true)).fetchSemanticsNodes().size)

        // Schedule activity with a date and no time is refused, and its message shows.
        rule.onNodeWithTag("card-follow-up").performClick()
        rule.onNodeWithText("Schedule activity").performClick()
        rule.onNode(hasSetTextAction() and hasText("Activity")).performTextInput("Call back")
        rule.onNode(hasSetTextAction() and hasText("Date and time", substring = true)).performTextInput("2026-12-21")
        rule.onNodeWithText("Schedule").performClick()
        rule.onNodeWithText("Enter the activity and a valid date").assertExists()
    }
}
