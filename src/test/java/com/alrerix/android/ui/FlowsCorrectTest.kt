/*
 * Exercises flowCorrect and the FlowRejections composable on a FlowsModel holding one flow, f1,
 * with a currency custom field cf_budget, and one card, c1, in that flow. Each test builds a
 * FlowRejection with refused, hands it over and checks which page, sheet, edit key and value,
 * draft or notice FlowsState is left with. The discard action counts its calls and completes at
 * once with an empty list, so the reopening that follows it is visible right after the call.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowRejection
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A change the server refused is discarded and its form reopens with what was typed. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FlowsCorrectTest {
    /**
     * Used only by the test that renders FlowRejections and clicks its buttons.
     */
    @get:Rule
    val rule = createComposeRule()
    private val flow = FlowRecord(
        "f1", "flow",
        JSONObject().put("name", "Sales").put("stages", JSONArray().put(JSONObject().put("id", "a").put("name", "A")))
            .put("fields", JSONArray().put(JSONObject().put("key", "cf_budget").put("type", "currency").put("label", "Budget")))
            .toString(),
    )
    /**
     * The card points at f1 through flowId and sits in its only stage, a.
     */
    private val card = FlowRecord("c1", "card", JSONObject().put("flowId", "f1").put("name", "Acme").put("stage", "a").toString())
    private val model = FlowsModel(rows = listOf(flow, card))
    private var discarded = 0
    /**
     * JUnit makes a new instance for each test, so this counter starts at zero every time.
     */
    private val actions = FlowActions(discard = { _, done -> discarded++; done(emptyList()) })

    /**
     * Forces an English locale for the notice text and the button labels the tests look up.
     */
    @Before
    fun english() = Locale.setDefault(Locale.US)

    /**
     * Builds a rejection for operation op1 with reason invalid and a false flag; the record type
     * is flow when the command name contains Flow and card otherwise.
     */
    private fun refused(command: String, id: String, payload: JSONObject) =
        FlowRejection("op1", if (command.contains("Flow")) "flow" else "card", id, command, payload.toString(), "invalid", false)

    @Test
    fun aRefusedCardEditReopensTheFieldWithTheTypedValue() {
        val state = FlowsState()
        // A single-field patch discards the refused change once, opens the card page with the edit
        // sheet on that field holding the typed value, and leaves the notice empty.
        flowCorrect(model, state, actions, refused("crm:updateLead", "c1", JSONObject().put("id", "c1").put("patch", JSONObject().put("name", "Acme Two"))))
        assertEquals(1, discarded)
        assertEquals(FlowPage.Card, state.page)
        assertEquals("c1", state.cardId)
        assertEquals(FlowSheet.Edit, state.sheet)
        assertEquals("name" to "Acme Two", state.editKey to state.editValue)
        assertEquals("", state.notice)

        // With several fields, the first opens and all of them are listed in the notice; a custom
        // value the card already holds is not offered again.
        val several = FlowsState()
        // Tags come as an array and are shown joined with a comma and a space; the custom field is
        // labelled with the flow's field label, Budget, not its key.
        val patch = JSONObject().put("tags", JSONArray().put("a").put("b")).put("phone", "555")
            .put("customFields", JSONArray().put(JSONObject().put("key", "cf_budget").put("value", "10")))
        flowCorrect(model, several, actions, refused("crm:updateLead", "c1", JSONObject().put("patch", patch)))
        assertEquals("tags" to "a, b", several.editKey to several.editValue)
        assertTrue(several.notice.contains("Tags: a, b"))
        assertTrue(several.notice.contains("555"))
        assertTrue(several.notice.contains("Budget: 10"))
    }

    @Test
    fun fixWithDependentsDiscardsOnlyOnceConfirmedAndThenReopensTheField() {
        val state = FlowsState()
        val rejection = refused("crm:updateLead", "c1", JSONObject().put("id", "c1").put("patch", JSONObject().put("name", "Acme Two")))
            .copy(dependents = listOf("op2", "op3"))
        rule.setContent { AlrerixTheme { FlowRejections(model.copy(rejected = listOf(rejection)), state, actions) } }
        // Fix alone discards nothing while dependents exist; the confirmation button, whose label
        // counts the refused change plus its two dependents, does the single discard and then
        // opens the edit sheet.
        rule.onNodeWithText("Fix").performClick()
        assertEquals(0, discarded)
        rule.onNodeWithText("Discard all (3)").performClick()
        assertEquals(1, discarded)
        assertEquals(FlowSheet.Edit, state.sheet)
    }

    @Test
    fun aRefusedNewCardComesBackAsItsDraft() {
        val state = FlowsState()
        // The draft keeps tags as comma-joined text and turns each custom field into a key with
        // the __custom: prefix, leaving out the customFields array.
        val payload = JSONObject().put("flowId", "f1").put("name", "Beta").put("tags", JSONArray().put("x").put("y"))
            .put("expectedRevenue", 1500).put("customFields", JSONArray().put(JSONObject().put("key", "cf_budget").put("value", "2000")))
        // A refused create opens the new-card sheet on the page of the flow named by flowId; c9 is
        // not in the model.
        flowCorrect(model, state, actions, refused("crm:createLead", "c9", payload))
        assertEquals(FlowSheet.NewCard, state.sheet)
        assertEquals(FlowPage.Flow, state.page)
        assertEquals("f1", state.flowId)
        val draft = JSONObject(state.draft)
        assertEquals("Beta", draft.getString("name"))
        assertEquals("x, y", draft.getString("tags"))
        assertTrue(draft.has("__custom:cf_budget"))
        assertFalse(draft.has("customFields"))
    }

    @Test
    fun aRefusedFlowEditReopensItsSettingsAndANewFlowItsSheet() {
        val state = FlowsState()
        val stages = JSONArray().put(JSONObject().put("id", "b").put("name", "B"))
        // A refused flow update opens the flow's settings on tab 1, with configBase set to the
        // flow's stored raw JSON.
        flowCorrect(model, state, actions, refused("crm:updateFlow", "f1", JSONObject().put("id", "f1").put("stages", stages).put("withReceipt", true)))
        assertEquals(FlowPage.Config, state.page)
        assertEquals(1, state.configTab)
        assertEquals(flow.raw, state.configBase)
        val draft = JSONObject(state.draft)
        // The settings keep what the flow has and take the refused stages; request keys stay out.
        assertEquals("Sales", draft.getString("name"))
        assertEquals("b", draft.getJSONArray("stages").getJSONObject(0).getString("id"))
        assertFalse(draft.has("withReceipt"))

        // This state starts as if the new flow f2 were open; f2 is not in the model, and
        // correcting its refused create clears flowId and returns to Home with the new-flow sheet
        // and the typed name.
        val fresh = FlowsState().apply { flowId = "f2"; page = FlowPage.Flow }
        flowCorrect(model, fresh, actions, refused("crm:createFlow", "f2", JSONObject().put("name", "Goals").put("presetId", "metas")))
        assertNull(fresh.flowId)
        assertEquals(FlowPage.Home, fresh.page)
        assertEquals(FlowSheet.NewFlow, fresh.sheet)
        assertEquals("Goals", fresh.newFlowName)
    }
}
