/*
 * Checks FlowsState, the per-screen state of the flow boards, against FlowsModel instances built
 * from one flow f1 priced in MXN, a few cards and tasks, and a clock fixed at local noon.
 * cards(model, flow) applies the stage, origin, tag, value, urgency and saved-view filters, then
 * puts pinned cards first and sorts the rest; filterCount and clearFilters read and reset those
 * same fields. Other tests cover parking and resuming a new-card draft, rebuilding the screen from
 * its JSON snapshot, legacy snapshot keys, and a date condition on a day that cannot exist.
 */
package com.alrerix.android.ui

import android.app.Application
import com.alrerix.android.flows.FlowCondition
import com.alrerix.android.flows.FlowFilterGroup
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The boards' list state: filters, saved views, urgency, parked drafts and restoring. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FlowsStateTest {
    /**
     * noon is local noon on today in the JVM's default zone, so one day before it and one hour
     * after it fall on the previous day and on today.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.of(2026, 3, 10)
    private val noon = today.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    private fun row(type: String, id: String, json: JSONObject) = FlowRecord(id, type, json.toString())

    /**
     * probability defaults to 0, so a card made without one has a weighted value of 0.
     */
    private fun card(id: String, name: String, stage: String, revenue: Double, probability: Int = 0) =
        JSONObject().put("flowId", "f1").put("name", name).put("stage", stage)
            .put("expectedRevenue", revenue).put("probability", probability)

    private val flow = row("flow", "f1", JSONObject().put("name", "Sales").put("currency", "MXN"))

    /**
     * now = noon fixes the moment the overdue and today buckets are measured from.
     */
    private fun model(vararg rows: FlowRecord, preferences: Map<String, String> = emptyMap()) =
        FlowsModel(rows = listOf(flow) + rows, preferences = preferences, now = noon)

    /**
     * beta has origin import and tag vip, alpha has source web, gamma keeps the default
     * probability of 0, and dollars is priced in USD instead of the flow's MXN.
     */
    private val beta = row("card", "c1", card("c1", "Beta", "s1", 1000.0, 40).put("origin", "import").put("tags", JSONArray().put("vip")))
    private val alpha = row("card", "c2", card("c2", "alpha", "s1", 5000.0, 10).put("source", "web"))
    private val gamma = row("card", "c3", card("c3", "Gamma", "s2", 300.0))
    private val dollars = row("card", "c4", card("c4", "Delta", "s2", 10.0, 100).put("currency", "USD"))

    @Test
    fun filtersCombineAndPinnedCardsLead() {
        // The pins preference is a JSON object from card id to true; only c3 is pinned.
        val model = model(beta, alpha, gamma, dollars, preferences = mapOf("pins" to JSONObject().put("c3", true).toString()))
        val state = FlowsState().apply { sort = "name" }
        // Pinned first, then by lower-cased name.
        assertEquals(listOf("c3", "c2", "c1", "c4"), state.cards(model, flow).map { it.id })

        state.stageFilter = "s1"
        // Stage s1 keeps alpha and Beta, still in lower-cased name order.
        assertEquals(listOf("c2", "c1"), state.cards(model, flow).map { it.id })
        // The origin filter matches either the card's origin or its source.
        state.sourceFilter = "import"
        assertEquals(listOf("c1"), state.cards(model, flow).map { it.id })
        state.sourceFilter = "web"
        assertEquals(listOf("c2"), state.cards(model, flow).map { it.id })
        state.clearFilters()

        // Weighted bounds use revenue times probability: 1000 at 40 % is 400, 5000 at 10 % is 500.
        // A card in a currency without a rate cannot be compared and is left out.
        state.minimum = "400"
        state.weighted = true
        // The minimum is inclusive: Beta's 1000 at 40 % gives exactly 400 and passes, alpha gives
        // 500, Gamma gives 0 and is dropped.
        assertEquals(listOf("c2", "c1"), state.cards(model, flow).map { it.id })
        state.weighted = false
        state.maximum = "2000"
        // Unweighted, with the minimum of 400 still set and a maximum of 2000, Beta at 1000 stays
        // while alpha at 5000 and Gamma at 300 go; the two bounds count as two filters.
        assertEquals(listOf("c1"), state.cards(model, flow).map { it.id })
        assertEquals(2, state.filterCount())
        state.clearFilters()

        state.tagFilter = "VI"
        // The tag match ignores case and accepts part of a tag, so VI finds vip.
        assertEquals(listOf("c1"), state.cards(model, flow).map { it.id })
        state.clearFilters()

        state.sort = "value"
        // Sorting by value keeps the pinned Gamma first, then alpha at 5000 before Beta at 1000,
        // and puts the USD card last.
        assertEquals(listOf("c3", "c2", "c1", "c4"), state.cards(model, flow).map { it.id })
    }

    @Test
    fun urgencyFollowsTheNextStepsDueDay() {
        // One day before noon, so t1 was due the previous day and c1 is overdue, while t2 is due
        // an hour after noon on today.
        val yesterday = noon - 86_400_000L
        val overdue = row("card", "c1", card("c1", "Late", "s1", 0.0).put("nextStepTaskId", "t1"))
        val dueToday = row("card", "c2", card("c2", "Now", "s1", 0.0).put("nextStepTaskId", "t2"))
        val idle = row("card", "c3", card("c3", "Idle", "s1", 0.0))
        // Each task links back to its card through leadId, and each card names its next step
        // through nextStepTaskId; the card without one counts as none.
        val model = model(
            overdue, dueToday, idle,
            row("task", "t1", JSONObject().put("leadId", "c1").put("dueAt", yesterday).put("title", "Call")),
            row("task", "t2", JSONObject().put("leadId", "c2").put("dueAt", noon + 3_600_000L).put("title", "Mail")),
        )
        val state = FlowsState()
        // The third argument picks the urgency for this call alone; setting state.urgency gives
        // the same result without it.
        assertEquals(listOf("c1"), state.cards(model, flow, "overdue").map { it.id })
        assertEquals(listOf("c2"), state.cards(model, flow, "today").map { it.id })
        assertEquals(listOf("c3"), state.cards(model, flow, "none").map { it.id })
        state.urgency = "today"
        assertEquals(listOf("c2"), state.cards(model, flow).map { it.id })
    }

    @Test
    fun anActiveSavedViewNarrowsTheCards() {
        // One filter group with one condition, stage equal to s2, stored under the views
        // preference inside an items array.
        val view = FlowSavedView("v1", "Proposals", "f1", groups = listOf(FlowFilterGroup(conditions = listOf(FlowCondition("stage", "eq", listOf("s2"))))))
        val views = JSONObject().put("items", JSONArray().put(view.json())).toString()
        val model = model(beta, alpha, gamma, preferences = mapOf("views" to views))
        val state = FlowsState().apply { sort = "name" }
        state.activeView = "v1"
        // Gamma is the only s2 card among the three, and the active view counts as one filter.
        assertEquals(listOf("c3"), state.cards(model, flow).map { it.id })
        assertEquals(1, state.filterCount())
        // A view id that no stored view carries filters nothing.
        state.activeView = "gone"
        assertEquals(3, state.cards(model, flow).size)
        state.clearFilters()
        assertNull(state.activeView)
    }

    @Test
    fun aParkedDraftResumesOnceInItsFlow() {
        val state = FlowsState().apply { flowId = "f1" }
        // newCard opens the new-card sheet for f1; parkCard sets the typed draft aside and closes
        // the sheet.
        state.newCard("f1")
        state.draft = JSONObject().put("name", "Acme").put("stage", "a").toString()
        state.parkCard()
        assertEquals(FlowSheet.None, state.sheet)

        // Reopening in the same flow resumes the draft, with the stage the caller asks for.
        state.newCard("f1", "b")
        assertEquals(FlowSheet.NewCard, state.sheet)
        assertEquals("Acme", JSONObject(state.draft).getString("name"))
        assertEquals("b", JSONObject(state.draft).getString("stage"))
        // A stage the user chose in the draft wins over the caller's.
        state.draft = JSONObject(state.draft).put("stage", "c").put(FlowsState.STAGE_CHOSEN, true).toString()
        state.parkCard()
        state.newCard("f1", "b")
        assertEquals("c", JSONObject(state.draft).getString("stage"))

        // The parked draft was used up; a draft holding only a stage is not worth parking.
        state.draft = JSONObject().put("stage", "a").toString()
        state.parkCard()
        state.newCard("f1")
        assertFalse(JSONObject(state.draft).has("name"))
        state.newCard("f2", "x")
        // A new card in f2 starts from a draft holding only the given stage.
        assertEquals("{\"stage\":\"x\"}", state.draft)
    }

    @Test
    fun theScreenComesBackFromItsSnapshot() {
        val state = FlowsState().apply {
            open(flow)
            sort = "value"
            stageFilter = "s1"
            selected = setOf("c1", "c2")
            // markUndo with trash set records beta as the undo set along with the undoTrash flag;
            // openQuickAdd stores the flow and stage pair later read as quickAdd.
            markUndo(listOf(beta), trash = true)
            openQuickAdd("f1", "s2")
            quickText = "half typed"
        }
        // The snapshot goes through its JSON text and back, so only what that text holds comes
        // back.
        val back = FlowsState().also { it.restore(JSONObject(state.snapshot().toString())) }
        assertEquals(FlowPage.Flow, back.page)
        assertEquals("f1", back.flowId)
        assertEquals("value", back.sort)
        assertEquals("s1", back.stageFilter)
        assertEquals(setOf("c1", "c2"), back.selected)
        assertEquals(listOf("c1"), back.undo.map { it.id })
        assertTrue(back.undoTrash)
        assertEquals("f1" to "s2", back.quickAdd)
        assertEquals("half typed", back.quickText)

        // Older snapshots kept the relation filter as a flag, and a "New" page reopens the new-flow
        // sheet with the draft's name.
        val old = FlowsState()
        old.restore(JSONObject().put("relation", true).put("page", "New").put("draft", JSONObject().put("name", "Ops").toString()))
        assertEquals("any", old.relation)
        assertEquals(FlowSheet.NewFlow, old.sheet)
        assertEquals("Ops", old.newFlowName)
    }

    @Test
    fun anImpossibleDateCountsAsMissing() {
        val card = row("card", "c5", card("c5", "Feb", "s1", 0.0).put("expectedCloseDate", "2026-02-30"))
        // The day is past the end of its month, so the exists condition does not match the card.
        assertFalse(FlowCondition("date:expectedCloseDate", "exists", emptyList()).matches(card, model(card)))
    }
}
