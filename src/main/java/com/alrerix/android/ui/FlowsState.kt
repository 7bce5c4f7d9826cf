/*
 * Holds the Compose-observable UI state of the flows screens: the page, a stack of sheets, the
 * selected flow, card and stage, list filters and sorting, drafts, quick add, import data and an
 * undo/redo batch. Each var is backed by mutableStateOf, so assigning it recomposes whatever reads
 * it. The methods are the transitions the screens call, such as open, openCard, newCard/parkCard
 * and the quick-add functions, while cards applies the filters and sort to the model's cards.
 * snapshot and restore turn the state into JSON and back for the companion Saver, so a new
 * persisted field needs an entry in both.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.geometry.Rect

import com.alrerix.android.flows.FlowCommercialCsv
import com.alrerix.android.flows.FlowCsv
import com.alrerix.android.flows.FlowImport
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSavedView
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.array
import com.alrerix.android.flows.converted
import com.alrerix.android.flows.flowPresets
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.text
import com.alrerix.android.flows.timestamp

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

import org.json.JSONArray
import org.json.JSONObject

class FlowsState {
    // Stack of open sheets; closeTop pops one level.
    private var sheets by mutableStateOf(emptyList<FlowSheet>())
    var page by mutableStateOf(FlowPage.Home)
    /**
     * Reading gives the top of the stack, or None when it is empty; assigning replaces the whole
     * stack. For example, sheet = NewCard followed by step(Edit) gives [NewCard, Edit]; closeTop
     * then returns to NewCard, and a second closeTop reaches None.
     */
    var sheet: FlowSheet
        get() = sheets.lastOrNull() ?: FlowSheet.None
        set(value) {
            sheets = if (value == FlowSheet.None) emptyList() else listOf(value)
        }

    fun step(next: FlowSheet) { sheets = sheets + next }
    fun closeTop() { sheets = sheets.dropLast(1) }
    var flowId by mutableStateOf<String?>(null)
    var cardId by mutableStateOf<String?>(null)
    var stageId by mutableStateOf<String?>(null)
    var tab by mutableStateOf(0)
    var cardTab by mutableStateOf(0)
    /**
     * Starts at 1, while the other tab indices start at 0.
     */
    var configTab by mutableStateOf(1)
    var filterTab by mutableStateOf(0)
    var query by mutableStateOf("")
    var search by mutableStateOf(false)
    /**
     * "recent" has no case of its own in cards, so it falls through to the updatedAt ordering
     * there.
     */
    var sort by mutableStateOf("recent")
    var listSort by mutableStateOf("manual")
    var stageFilter by mutableStateOf("")
    var sourceFilter by mutableStateOf("")
    var tagFilter by mutableStateOf("")
    var minimum by mutableStateOf("")
    var weighted by mutableStateOf(false)
    var maximum by mutableStateOf("")
    var dateFrom by mutableStateOf("")
    var dateTo by mutableStateOf("")
    /**
     * Names the card field that dateFrom and dateTo are compared against through dateOf in cards;
     * clearFilters leaves it unchanged.
     */
    var dateField by mutableStateOf("expectedCloseDate")
    var relation by mutableStateOf("")
    /** Urgency scope for the card list: ""=all, "overdue", "today", "none". */
    var urgency by mutableStateOf("")
    var dense by mutableStateOf(false)
    var period by mutableStateOf(1)
    var selected by mutableStateOf(setOf<String>())
    var compact by mutableStateOf(false)
    var cause by mutableStateOf("")
    var collapsed by mutableStateOf(setOf<String>())
    var clipboard by mutableStateOf(listOf<String>())
    var cut by mutableStateOf(false)
    var draft by mutableStateOf("{}")
    var configDraft by mutableStateOf("")
    var configBase by mutableStateOf("")
    var editKey by mutableStateOf("name")
    var editLabel by mutableStateOf("")
    var editValue by mutableStateOf("")
    var eventId by mutableStateOf<String?>(null)
    var nextAfterComplete by mutableStateOf(false)
    /**
     * Index into flowPresets of the first preset with an empty id; indexOfFirst gives -1 if there
     * is none.
     */
    var preset by mutableStateOf(flowPresets.indexOfFirst { it.id.isEmpty() })
    var view by mutableStateOf<FlowSavedView?>(null)
    // Id of the saved view applied to the filters.
    var activeView by mutableStateOf<String?>(null)
    /**
     * Records of the last undoable action; undoTrash and undoCreated tell what kind of action that
     * batch came from.
     */
    var undo by mutableStateOf(listOf<FlowRecord>())
    var submitting by mutableStateOf(false)
    var undoTrash by mutableStateOf(false)
    var redoTrash by mutableStateOf(false)
    var undoCreated by mutableStateOf(false)
    var redoCreated by mutableStateOf(false)
    var redo by mutableStateOf(listOf<FlowRecord>())
    var trashedTasks by mutableStateOf(setOf<String>())
    var followUpOpen by mutableStateOf(false)
    /** Whether the card's properties page is open; it clears itself when the page leaves. */
    var propertiesOpen by mutableStateOf(false)
    /** Date and time parts of the entry opened from a card's history. */
    var whenField by mutableStateOf("")
    var endField by mutableStateOf("")
    /** Whether a history entry opened as a note shows read-only; each opening starts editable. */
    var noteView by mutableStateOf(false)
    var deletingFile by mutableStateOf<FlowRecord?>(null)
    var deletingEvent by mutableStateOf<FlowRecord?>(null)
    var notice by mutableStateOf("")
    var importText by mutableStateOf("")
    var importName by mutableStateOf("")
    var importPreview by mutableStateOf<FlowImport?>(null)
    var importMap by mutableStateOf(emptyMap<String, String>())
    var importing by mutableStateOf(false)
    /** Card drafts parked per flow id; the next new card in that flow resumes the parked draft. */
    var parkedCards by mutableStateOf(emptyMap<String, String>())
    var cardSpotlight by mutableStateOf(false)
    var cardSpot by mutableStateOf<Rect?>(null)
    /** (flow id, pinned stage or "") while a quick add is active. */
    var quickAdd by mutableStateOf<Pair<String, String>?>(null)
    var quickText by mutableStateOf("")
    /** When the current quick-add session started. */
    var quickSince by mutableStateOf(0L)
    /** Bumped every time the quick add is opened. */
    var quickTick by mutableStateOf(0)
    /**
     * A plain field, not Compose state, so changing it triggers no recomposition; it is still
     * written by snapshot and read by restore.
     */
    private var quickTextFlow = ""   // the flow whose quickText is loaded
    var newFlowName by mutableStateOf("")

    /**
     * The importing flag picks the parser: the commercial CSV preview with the given currency, MXN
     * by default, or the generic FlowCsv preview. restore calls this only after it has restored
     * importing.
     */
    fun importPreviewOf(text: String, currency: String = "MXN"): FlowImport =
        if (importing) FlowCommercialCsv.preview(text, currency) else FlowCsv.preview(text)

    /**
     * Each new undoable action replaces the previous batch outright and clears redo, so redo never
     * replays over a newer change.
     */
    fun markUndo(rows: List<FlowRecord>, trash: Boolean = false, created: Boolean = false) {
        undo = rows
        undoTrash = trash
        undoCreated = created
        redo = emptyList()
    }

    /**
     * Consecutive creations collect in one batch: the first call after any other kind of action
     * starts a fresh created batch, and later calls only append. Each entry is a placeholder
     * record of type "card" with raw "{}" that carries just the new id.
     */
    fun markCreated(id: String) {
        if (!undoCreated) markUndo(emptyList(), created = true)
        undo = undo + FlowRecord(id, "card", "{}")
    }

    /** Opens the quick-add bar for `flow`, keeping the typed text only while the flow stays the same. */
    fun openQuickAdd(flow: String, stage: String = "") {
        // Typed text survives closing and reopening for the same flow, even with a different
        // stage; opening another flow clears it. For example, open flow A, type, then open flow B,
        // and the text is empty.
        if (quickTextFlow != flow) quickText = ""
        quickTextFlow = flow
        // A fresh session stamps the moment it opens.
        if (quickAdd != (flow to stage)) quickSince = System.currentTimeMillis()
        quickAdd = flow to stage
        // Incremented on every call, even when flow and stage are unchanged, so anything keyed on
        // it notices each reopen.
        quickTick++
    }

    /** Switches to the first tab, closes the sheets and opens the quick-add bar. */
    fun addCard(flow: String, stage: String? = null) {
        tab = 0
        sheet = FlowSheet.None
        openQuickAdd(flow, stage.orEmpty())
    }

    /** Pins `stage` on the pending quick add, if one is open. */
    fun pinQuickStage(stage: String) {
        // Does nothing when no quick add is open, because the let is skipped and quickAdd stays
        // null.
        quickAdd = quickAdd?.let { (flow, _) -> flow to stage }
    }

    fun closeQuickAdd() { quickAdd = null }

    fun open(flow: FlowRecord) {
        // A quick add survives only if it belongs to the flow being opened.
        if (quickAdd?.first != flow.id) quickAdd = null
        flowId = flow.id
        page = FlowPage.Flow
        // The flow's defaultView chooses the start tab: table is 1, records is 2, metrics is 3,
        // and any other value, including a missing one, is 0.
        tab = when (flow.text("defaultView")) {
            "table" -> 1
            "records" -> 2
            "metrics" -> 3
            else -> 0
        }
        // Any selection made before is dropped on every open.
        selected = emptySet()
    }

    fun openCard(card: FlowRecord) {
        cardId = card.id
        // A card always opens on tab index 3 with the follow-up panel closed.
        cardTab = 3
        followUpOpen = false
        page = FlowPage.Card
    }

    fun newCard(flow: String?, stage: String? = null) {
        // A null flow uses the key "", the same key parkCard uses when flowId is null, so those
        // drafts round-trip.
        val parked = JSONObject(parkedCards[flow.orEmpty()] ?: "{}")
        // A parked draft resumes; its stage is replaced only if it wasn't chosen explicitly.
        val draft = if (parkedCards[flow.orEmpty()] != null) {
            // Resuming consumes the parked draft, so a later newCard for the same flow starts
            // empty.
            parkedCards = parkedCards - (flow.orEmpty())
            // For example, parked {"title":"x","stage":"a"} opened with newCard(f, "b") becomes
            // stage "b", unless the draft has __stageChosen set to true, in which case "a" is
            // kept.
            if (stage != null && !parked.optBoolean("__stageChosen")) parked.put("stage", stage)
            parked.toString()
        } else JSONObject().apply { if (stage != null) put("stage", stage) }.toString()
        this.draft = draft
        sheet = FlowSheet.NewCard
    }

    /** Parks the new-card draft for the current flow when any field besides the stage has content,
     * then closes the sheet. */
    fun parkCard() {
        // Parks under flowId, while newCard looks drafts up by its flow argument, so both must
        // name the same flow for a draft to resume.
        val data = JSONObject(draft)
        val meaningful = data.keys().asSequence().any {
            it != "stage" && it != "__stageChosen" && text(data, it).isNotBlank()
        }
        // A draft with only a stage, or with only blank fields, is dropped. A new park for the
        // same flow overwrites the earlier one.
        if (meaningful) parkedCards = parkedCards + ((flowId ?: "") to data.toString())
        sheet = FlowSheet.None
    }

    fun newFlow() {
        sheet = FlowSheet.NewFlow
    }

    fun edit(key: String, label: String, value: String) {
        editKey = key
        editLabel = label
        editValue = value
        // Pushes on top of the current sheet rather than replacing it, so closeTop returns to the
        // sheet the edit was opened from.
        step(FlowSheet.Edit)
    }

    /**
     * Resets only the filters counted by filterCount; query, search, sort and dateField are left
     * as they are.
     */
    fun clearFilters() {
        stageFilter = ""
        sourceFilter = ""
        tagFilter = ""
        minimum = ""
        maximum = ""
        weighted = false
        dateFrom = ""
        dateTo = ""
        relation = ""
        urgency = ""
        activeView = null
    }

    /** Number of active filters, counting a set relation and the weighted toggle as one each. */
    fun filterCount(): Int = listOf(
        stageFilter, sourceFilter, tagFilter, minimum, maximum, dateFrom, dateTo, urgency, activeView.orEmpty(),
    ).count { it.isNotBlank() } + (if (relation.isNotBlank()) 1 else 0) + (if (weighted) 1 else 0)

    /**
     * urgencyOverride lets a caller filter with another urgency scope without changing the urgency
     * field.
     */
    fun cards(model: FlowsModel, flow: FlowRecord?, urgencyOverride: String = urgency): List<FlowRecord> {
        // savedView stays null when no stored view carries activeView's id, and then the
        // saved-view condition passes every card.
        val savedView = objects(array(JSONObject(model.preferences["views"] ?: "{}"), "items"))
            .map { FlowSavedView.parse(it) }
            .firstOrNull { it.id == activeView }
        // Epoch-millis values become ISO dates (expectedCloseDate in UTC, other fields in the local
        // zone); anything else keeps its first 10 characters.
        fun dateOf(card: FlowRecord, field: String): String =
            when (val raw = card.text(field)) {
                "" -> ""
                else -> (raw.toLongOrNull()?.let { instant ->
                    Instant.ofEpochMilli(instant)
                        .atZone(if (field == "expectedCloseDate") ZoneOffset.UTC else ZoneId.systemDefault())
                        .toLocalDate().toString()
                } ?: raw.take(10))
            }
        // Candidates come from model.flowCards(flow), and a card is kept only if every condition
        // joined by && holds; a blank filter always passes. For minimum and maximum, the value is
        // expectedRevenue when flow is null and model.converted(card, flow) otherwise. A null
        // value rejects the card, and weighted multiplies it by probability/100; for example, 1000
        // at 40 % gives 400, which is then compared with the bound.
        val filtered = model.flowCards(flow).filter { card ->
            val startOfDay = Instant.ofEpochMilli(model.now).atZone(ZoneId.systemDefault())
                .toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // due is the dueAt of the activity whose id or taskId equals the card's
            // nextStepTaskId, or 0 with no such activity. Overdue means 1 ≤ due < local midnight
            // today, so 0 never counts. Today means midnight ≤ due < midnight plus 86 400 000 ms.
            val due = model.activities(card)
                .firstOrNull { it.id == card.text("nextStepTaskId") || it.text("taskId") == card.text("nextStepTaskId") }
                ?.let { timestamp(it, "dueAt") } ?: 0L
            // The tag test searches the tags array's JSON text for a case-insensitive substring.
            // The source test accepts a match on either origin, read with "manual" as the fallback
            // argument, or source. A date bound compares yyyy-MM-dd strings, which order the same
            // as the dates.
            flowCardMatches(card, query) &&
                (stageFilter.isBlank() || card.text("stage") == stageFilter) &&
                (
                    sourceFilter.isBlank() ||
                        card.text("origin", "manual") == sourceFilter ||
                        card.text("source") == sourceFilter
                    ) &&
                (tagFilter.isBlank() || array(card.data, "tags").toString().contains(tagFilter, ignoreCase = true)) &&
                (minimum.toDoubleOrNull()?.let { min -> ((if (flow == null) card.number("expectedRevenue") else model.converted(card, flow)) ?: return@filter false) * (if (weighted) card.number("probability") / 100.0 else 1.0) >= min } ?: true) &&
                (maximum.toDoubleOrNull()?.let { max -> ((if (flow == null) card.number("expectedRevenue") else model.converted(card, flow)) ?: return@filter false) * (if (weighted) card.number("probability") / 100.0 else 1.0) <= max } ?: true) &&
                (dateFrom.isBlank() || dateOf(card, dateField) >= dateFrom) &&
                (dateTo.isBlank() || dateOf(card, dateField) <= dateTo) &&
                (relation.isBlank() || model.relationKinds(card).let { if (relation == "any") it.isNotEmpty() else relation in it }) &&
                (savedView?.matches(card, model, flow) ?: true) &&
                when (urgencyOverride) {
                    "overdue" -> due in 1 until startOfDay
                    "today" -> due in startOfDay until startOfDay + 86_400_000
                    "none" -> card.text("nextStepTaskId").isBlank()
                    else -> true
                }
        }
        // The pins preference maps card ids to booleans; a card with no entry counts as unpinned.
        val pins = JSONObject(model.preferences["pins"] ?: "{}")
        // manual sorts ascending by orderIndex and name sorts by lowercased name. value, generated
        // and any other value, including "recent", sort descending by expectedRevenue, generatedAt
        // or updatedAt.
        val order = when (sort) {
            "manual" -> filtered.sortedBy { it.number("orderIndex") }
            "name" -> filtered.sortedBy { it.name.lowercase() }
            "value" -> filtered.sortedByDescending { it.number("expectedRevenue") }
            "generated" -> filtered.sortedByDescending { timestamp(it, "generatedAt") }
            else -> filtered.sortedByDescending { timestamp(it, "updatedAt") }
        }
        // stable: pinned first, sorted order within each half
        return order.sortedByDescending { pins.optBoolean(it.id) }
    }

    /**
     * org.json drops a key whose value is put as null, so null ids, a null view and an absent
     * quick add leave no key behind. Only the top sheet's name is stored, not the whole stack.
     * importPreview, quickTick, submitting, trashedTasks, cardSpotlight, cardSpot, followUpOpen
     * and the deleting records are not written.
     */
    fun snapshot(): JSONObject = JSONObject().apply {
        if (importText.length <= 200_000) put("importText", importText)
        put("page", page.name)
        put("sheet", sheet.name)
        put("query", query)
        put("sort", sort)
        put("listSort", listSort)
        put("stageFilter", stageFilter)
        put("sourceFilter", sourceFilter)
        put("tagFilter", tagFilter)
        put("minimum", minimum)
        put("weighted", weighted)
        put("maximum", maximum)
        put("dateFrom", dateFrom)
        put("dateTo", dateTo)
        put("dateField", dateField)
        put("urgency", urgency)
        put("cause", cause)
        put("draft", draft)
        put("parkedCards", JSONObject(parkedCards))
        quickAdd?.let { put("quickFlow", it.first).put("quickStage", it.second) }
        put("quickText", quickText)
        put("quickSince", quickSince)
        put("quickTextFlow", quickTextFlow)
        put("newFlowName", newFlowName)
        put("configDraft", configDraft)
        put("configBase", configBase)
        put("editKey", editKey)
        put("editLabel", editLabel)
        put("editValue", editValue)
        put("notice", notice)
        put("importName", importName)
        put("tab", tab)
        put("cardTab", cardTab)
        put("configTab", configTab)
        put("filterTab", filterTab)
        put("period", period)
        put("preset", preset)
        put("search", search)
        put("relation", relation)
        put("dense", dense)
        put("compact", compact)
        put("cut", cut)
        put("nextAfterComplete", nextAfterComplete)
        put("importing", importing)
        put("undoTrash", undoTrash)
        put("redoTrash", redoTrash)
        put("undoCreated", undoCreated)
        put("redoCreated", redoCreated)
        put("flowId", flowId)
        put("cardId", cardId)
        put("stageId", stageId)
        put("eventId", eventId)
        put("activeView", activeView)
        put("selected", JSONArray(selected.toList()))
        put("collapsed", JSONArray(collapsed.toList()))
        put("clipboard", JSONArray(clipboard))
        put("view", view?.json())
        put("importMap", JSONObject(importMap))
        // Undo and redo records are stored as {type, id, raw} objects, the shape restore reads
        // back.
        put("undo", JSONArray(undo.map { JSONObject().put("type", it.type).put("id", it.id).put("raw", it.raw) }))
        put("redo", JSONArray(redo.map { JSONObject().put("type", it.type).put("id", it.id).put("raw", it.raw) }))
    }

    /**
     * Scalars pass their current value as the fallback argument, so a key that is absent leaves
     * the field unchanged. Ids, the lists, importText, importMap and undo/redo are replaced
     * outright, and blank ids become null.
     */
    fun restore(o: JSONObject) {
        val pageName = text(o, "page", "Home")
        page = FlowPage.entries.firstOrNull { it.name == pageName } ?: FlowPage.Home
        // A stored page named "New" always opens the NewFlow sheet, whatever sheet was stored; the
        // last line of restore then fills newFlowName for that case.
        sheet = if (pageName == "New") {
            FlowSheet.NewFlow
        } else {
            FlowSheet.entries.firstOrNull { it.name == text(o, "sheet", "None") } ?: FlowSheet.None
        }
        newFlowName = text(o, "newFlowName", newFlowName)
        query = text(o, "query", query)
        sort = text(o, "sort", sort)
        listSort = text(o, "listSort", listSort)
        stageFilter = text(o, "stageFilter", stageFilter)
        sourceFilter = text(o, "sourceFilter", sourceFilter)
        tagFilter = text(o, "tagFilter", tagFilter)
        minimum = text(o, "minimum", minimum)
        weighted = o.optBoolean("weighted", weighted)
        maximum = text(o, "maximum", maximum)
        dateFrom = text(o, "dateFrom", dateFrom)
        dateTo = text(o, "dateTo", dateTo)
        dateField = text(o, "dateField", dateField)
        urgency = text(o, "urgency", urgency)
        cause = text(o, "cause", cause)
        draft = text(o, "draft", draft)
        parkedCards = o.optJSONObject("parkedCards")?.let { parked ->
            parked.keys().asSequence().associateWith { parked.getString(it) }
        } ?: parkedCards
        // A blank stored quick flow means no quick add. The quickTextFlow fallback below reads the
        // restored quickAdd, so it must stay after this step.
        val quickFlow = text(o, "quickFlow")
        quickAdd = if (quickFlow.isBlank()) null else quickFlow to text(o, "quickStage")
        quickText = text(o, "quickText", quickText)
        quickSince = o.optLong("quickSince", quickSince)
        quickTextFlow = text(o, "quickTextFlow", quickAdd?.first.orEmpty())
        configDraft = text(o, "configDraft", configDraft)
        configBase = text(o, "configBase", configBase)
        editKey = text(o, "editKey", editKey)
        editLabel = text(o, "editLabel", editLabel)
        editValue = text(o, "editValue", editValue)
        notice = text(o, "notice", notice)
        importName = text(o, "importName", importName)
        tab = o.optInt("tab", tab)
        cardTab = o.optInt("cardTab", cardTab)
        configTab = o.optInt("configTab", configTab)
        filterTab = o.optInt("filterTab", filterTab)
        period = o.optInt("period", period)
        preset = o.optInt("preset", preset)
        search = o.optBoolean("search", search)
        // Older snapshots stored "relation" as a Boolean.
        relation = when (val r = o.opt("relation")) { is Boolean -> if (r) "any" else ""; is String -> r; else -> relation }
        dense = o.optBoolean("dense", dense)
        compact = o.optBoolean("compact", compact)
        cut = o.optBoolean("cut", cut)
        nextAfterComplete = o.optBoolean("nextAfterComplete", nextAfterComplete)
        importing = o.optBoolean("importing", importing)
        undoTrash = o.optBoolean("undoTrash", undoTrash)
        redoTrash = o.optBoolean("redoTrash", redoTrash)
        undoCreated = o.optBoolean("undoCreated", undoCreated)
        redoCreated = o.optBoolean("redoCreated", redoCreated)
        flowId = text(o, "flowId").ifBlank { null }
        cardId = text(o, "cardId").ifBlank { null }
        stageId = text(o, "stageId").ifBlank { null }
        eventId = text(o, "eventId").ifBlank { null }
        activeView = text(o, "activeView").ifBlank { null }
        // Each array element is read with getString, and duplicates collapse in the resulting
        // sets.
        selected = array(o, "selected").let { json -> List(json.length()) { json.getString(it) }.toSet() }
        collapsed = array(o, "collapsed").let { json -> List(json.length()) { json.getString(it) }.toSet() }
        clipboard = array(o, "clipboard").let { json -> List(json.length()) { json.getString(it) } }
        view = o.optJSONObject("view")?.let { FlowSavedView.parse(it) }
        importText = text(o, "importText")
        // Must run after importing is restored, because importPreviewOf picks its parser from that
        // flag. A parse exception leaves the preview null instead of failing the whole restore.
        importPreview = importText.takeIf { it.isNotBlank() }?.let { runCatching { importPreviewOf(it) }.getOrNull() }
        importMap = o.optJSONObject("importMap")?.let { map ->
            map.keys().asSequence().associateWith { map.getString(it) }
        }.orEmpty()
        // Each stored entry needs id, type and raw, since getString throws when a key is missing.
        undo = objects(array(o, "undo")).map { FlowRecord(it.getString("id"), it.getString("type"), it.getString("raw")) }
        redo = objects(array(o, "redo")).map { FlowRecord(it.getString("id"), it.getString("type"), it.getString("raw")) }
        // Depends on draft and newFlowName having been restored above; the flow name is taken from
        // the draft's "name" field.
        if (pageName == "New" && newFlowName.isBlank()) newFlowName = text(JSONObject(draft), "name")
    }

    companion object {
        /**
         * The same key that newCard and parkCard spell out literally: a resumed draft with it set
         * to true keeps its own stage, and parkCard ignores it when deciding whether a draft is
         * worth keeping.
         */
        const val STAGE_CHOSEN = "__stageChosen"

        /** Saves the state as its JSON snapshot so it survives process death; `importText` is left
         * out above 200 000 characters. */
        val Saver: Saver<FlowsState, String> = Saver(
            save = { it.snapshot().toString() },
            restore = { json -> FlowsState().also { it.restore(JSONObject(json)) } },
        )
    }
}
