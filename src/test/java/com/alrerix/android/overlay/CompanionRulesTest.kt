/*
 * Checks the pure rules behind the bubble's work in other apps, without Robolectric, by feeding
 * literal inputs and comparing exact results. CompanionStateMachine is fed process records and has
 * to refuse illegal stage moves without changing its state. InsertionPolicy has to report the
 * first failing check in a fixed order and plan the range to replace. FieldPolicy and
 * ExclusionPolicy classify fields and pick a route, while BubbleVisibility decides when the bubble
 * shows. StaleDictation decides which saved dictations to drop, and BubbleActionRouter maps fan
 * slices to BubbleCommands calls.
 */
package com.alrerix.android.overlay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the bubble's work inside other apps rests on: how a process may move between stages,
 * when a result may be written into a field, which fields are never read, when the bubble shows,
 * and which saved dictations are dropped.
 */
class CompanionRulesTest {

    /**
     * Every process built here has id p1, so successive record calls describe one dictation moving
     * through stages; captureId defaults to c1 because listening needs one.
     */
    private fun dictation(stage: CompanionStage, captureId: String? = "c1", result: String? = null) =
        CompanionProcess(id = "p1", owner = "o", tool = CompanionTool.DICTATE, createdAt = 0, stage = stage, captureId = captureId, result = result)

    @Test
    fun stateMachineKeepsTheProcessLifecycle() {
        val machine = CompanionStateMachine()
        // Listening needs a capture to listen into.
        assertThrows(IllegalArgumentException::class.java) { machine.record(dictation(CompanionStage.LISTENING, captureId = null)) }
        // A refused record leaves the machine with no processes.
        assertTrue(machine.state.value.processes.isEmpty())

        // select = true makes this the process that state.current and state.stage report.
        machine.record(dictation(CompanionStage.IDLE), select = true)
        // Idle, listening, processing and result-ready are accepted in that order, with the result
        // arriving at the last stage.
        machine.record(dictation(CompanionStage.LISTENING))
        machine.record(dictation(CompanionStage.PROCESSING))
        machine.record(dictation(CompanionStage.RESULT_READY, result = "hola"))
        assertEquals(CompanionStage.RESULT_READY, machine.state.value.stage)

        // Inserted needs the attempt flag, and once attempted it never reverts.
        assertThrows(IllegalArgumentException::class.java) { machine.record(dictation(CompanionStage.INSERTED, result = "hola")) }
        // The same stage is accepted once insertionAttempted is set.
        machine.record(dictation(CompanionStage.INSERTED, result = "hola").copy(insertionAttempted = true))
        // Inserted is terminal: nothing follows it, and the state stays as it was.
        assertThrows(IllegalArgumentException::class.java) {
            machine.record(dictation(CompanionStage.ERROR, result = "hola").copy(insertionAttempted = true, action = CompanionAction.RETRY))
        }
        assertEquals(CompanionStage.INSERTED, machine.state.value.current?.stage)
    }

    @Test
    fun aReadyResultGoesBackToWorkOnlyWhenItCanContinue() {
        val ready = CompanionProcess("t", "o", CompanionTool.CORRECT, 0, CompanionStage.RESULT_READY, result = "Hello")
        val machine = CompanionStateMachine()
        machine.record(ready.copy(stage = CompanionStage.PROCESSING, result = null))
        machine.record(ready)
        // A result that is not truncated cannot be sent back to processing.
        assertThrows(IllegalArgumentException::class.java) { machine.record(ready.copy(stage = CompanionStage.PROCESSING)) }

        // Once the result is marked truncated, with a source and an instruction to continue from,
        // it may go back to processing.
        val cut = ready.copy(truncated = true, continuationSource = "src", continuationInstruction = "fix")
        val other = CompanionStateMachine()
        other.record(cut.copy(stage = CompanionStage.PROCESSING, result = null))
        other.record(cut)
        // The continued result Hello world starts with the earlier Hello, so it is accepted.
        other.record(cut.copy(stage = CompanionStage.PROCESSING, result = "Hello world"))
        // All these records share id t, so the machine holds one process, carrying the longer
        // result.
        assertEquals("Hello world", other.state.value.processes.single().result)
        // A continuation must keep what was already there.
        assertFalse(cut.copy(result = "Help").preservesResult(cut))
    }

    @Test
    fun insertionNamesTheFirstFailingCheckAndPlansTheRange() {
        // Package app, window 3, text hello world, and a selection from 6 to 11 covering world.
        val original = FieldSnapshot("app", 3, "hello world", 6, 11)
        // Each call below changes one input from this passing default, so the refusal it gets
        // shows which check comes first; the replacement text is always there.
        fun decide(current: FieldSnapshot?, same: Boolean = true, support: FieldSupport = FieldSupport.SUPPORTED, attempted: Boolean = false, mode: InsertMode = InsertMode.REPLACE_SOURCE) =
            InsertionPolicy.decide(original, current, same, support, "there", mode, attempted)

        // Every check fails here, yet the earlier attempt is what gets reported.
        assertEquals(InsertDecision.Refuse(InsertRefusal.ALREADY_ATTEMPTED), decide(null, same = false, support = FieldSupport.SENSITIVE, attempted = true))
        // An unsupported field is refused before the missing current snapshot is noticed.
        assertEquals(InsertDecision.Refuse(InsertRefusal.UNSUPPORTED), decide(null, support = FieldSupport.SENSITIVE))
        // With no current snapshot, the field cannot be verified.
        assertEquals(InsertDecision.Refuse(InsertRefusal.UNVERIFIABLE), decide(null))
        // A different window id, or the node no longer being the same, counts as a changed field.
        assertEquals(InsertDecision.Refuse(InsertRefusal.FIELD_CHANGED), decide(original.copy(windowId = 4)))
        assertEquals(InsertDecision.Refuse(InsertRefusal.FIELD_CHANGED), decide(original, same = false))
        // Text that differs only in letter case counts as changed content.
        assertEquals(InsertDecision.Refuse(InsertRefusal.CONTENT_CHANGED), decide(original.copy(text = "hello World")))
        // The selection start moved from 6 to 5.
        assertEquals(InsertDecision.Refuse(InsertRefusal.SELECTION_CHANGED), decide(original.copy(selectionStart = 5)))

        // The selection is replaced, whichever way it was made.
        assertEquals(InsertDecision.Allow(InsertPlan(6, 11, "hello there")), decide(original))
        // A selection made backwards, from 11 to 6, plans the same range, 6 to 11; in each plan
        // here, the third value is the field's whole text after the write.
        val reversed = FieldSnapshot("app", 3, "hello world", 11, 6)
        assertEquals(
            InsertDecision.Allow(InsertPlan(6, 11, "hello there")),
            InsertionPolicy.decide(reversed, reversed, true, FieldSupport.SUPPORTED, "there", InsertMode.REPLACE_SOURCE),
        )
        // A bare cursor: replacing the source rewrites the field, dictation goes in at the cursor.
        val cursor = FieldSnapshot("app", 3, "hello world", 5, 5)
        // With no selection, replacing the source covers 0 to 11, so the field becomes just there.
        assertEquals(
            InsertDecision.Allow(InsertPlan(0, 11, "there")),
            InsertionPolicy.decide(cursor, cursor, true, FieldSupport.SUPPORTED, "there", InsertMode.REPLACE_SOURCE),
        )
        // Dictation inserts the comma at 5 over an empty range, giving hello, world.
        assertEquals(
            InsertDecision.Allow(InsertPlan(5, 5, "hello, world")),
            InsertionPolicy.decide(cursor, cursor, true, FieldSupport.SUPPORTED, ",", InsertionPolicy.mode(CompanionTool.DICTATE)),
        )
        // Translation uses the replace-source mode.
        assertEquals(InsertMode.REPLACE_SOURCE, InsertionPolicy.mode(CompanionTool.TRANSLATE))
    }

    @Test
    fun sensitiveFieldsAndProtectedAppsAreNeverRead() {
        // An exclusion policy with no apps blocked by the user.
        val none = ExclusionPolicy()
        // Text password variation, number password variation.
        assertEquals(FieldSupport.SENSITIVE, FieldPolicy.classify(FieldMetadata("com.chat", inputType = 0x81), none))
        assertEquals(FieldSupport.SENSITIVE, FieldPolicy.classify(FieldMetadata("com.chat", inputType = 0x12), none))
        // Hints are split at camel case and accents; short terms count only as whole words.
        assertEquals(FieldSupport.SENSITIVE, FieldPolicy.classify(FieldMetadata("com.chat", hints = listOf("cardNumber")), none))
        assertEquals(FieldSupport.SENSITIVE, FieldPolicy.classify(FieldMetadata("com.chat", hints = listOf("Contraseña")), none))
        assertEquals(FieldSupport.SUPPORTED, FieldPolicy.classify(FieldMetadata("com.chat", hints = listOf("spinner")), none))
        // Excluded apps are refused before anything else is looked at.
        assertEquals(FieldSupport.EXCLUDED_APP, FieldPolicy.classify(FieldMetadata("com.example.mybanking"), none))
        // An app in the user's blocked set is excluded too.
        assertEquals(FieldSupport.EXCLUDED_APP, FieldPolicy.classify(FieldMetadata("com.chat"), ExclusionPolicy(userBlocked = setOf("com.chat"))))
        // An empty package name is excluded.
        assertTrue(ExclusionPolicy().excludes(""))
        // No field metadata at all means there is no field.
        assertEquals(FieldSupport.NO_FIELD, FieldPolicy.classify(null, none))

        // A refusal of the node governs even when the keyboard would accept the text.
        assertEquals(null, FieldPolicy.destination(FieldSupport.SENSITIVE, true, FieldSupport.SUPPORTED, true, true).route)
        // When the node reports no field, the other inputs here send the text through the editor
        // route.
        assertEquals(Route.EDITOR, FieldPolicy.destination(FieldSupport.NO_FIELD, false, FieldSupport.SUPPORTED, true, true).route)
        // A read-only node can be read from through the node route, but it gets no route for
        // insertion.
        assertEquals(Route.NODE, FieldPolicy.destination(FieldSupport.READ_ONLY, true, null, false, forInsertion = false).route)
        assertEquals(null, FieldPolicy.destination(FieldSupport.READ_ONLY, true, null, false, forInsertion = true).route)
    }

    @Test
    fun theBubbleShowsOnlyWhereItMayWork() {
        // Sensitive fields and excluded apps hide it even while something runs.
        assertFalse(BubbleVisibility.visible(FieldSupport.SENSITIVE, blocked = false, keyboard = true, active = true))
        // An excluded app hides the bubble even when there is a selection.
        assertFalse(BubbleVisibility.visible(FieldSupport.EXCLUDED_APP, blocked = false, keyboard = false, active = true, selection = true))
        // The blocked flag hides the bubble too, even over a supported field.
        assertFalse(BubbleVisibility.visible(FieldSupport.SUPPORTED, blocked = true, keyboard = true, active = true))
        // A keyboard alone shows it only on a supported field; a selection or running work always.
        assertTrue(BubbleVisibility.visible(FieldSupport.SUPPORTED, blocked = false, keyboard = true, active = false))
        assertFalse(BubbleVisibility.visible(FieldSupport.UNKNOWN, blocked = false, keyboard = true, active = false))
        assertTrue(BubbleVisibility.visible(FieldSupport.READ_ONLY, blocked = false, keyboard = false, active = false, selection = true))
        assertTrue(BubbleVisibility.visible(FieldSupport.NO_FIELD, blocked = false, keyboard = false, active = true))

        // Without the service: over the app itself only while listening or practising.
        assertTrue(BubbleVisibility.visibleWithoutService(hidden = true, ownAppInFront = true, practice = false, active = true, listening = true))
        assertFalse(BubbleVisibility.visibleWithoutService(hidden = false, ownAppInFront = true, practice = false, active = true))
        assertTrue(BubbleVisibility.visibleWithoutService(hidden = false, ownAppInFront = true, practice = true, active = false))
        // Practice does not bring back a hidden bubble over the app, but listening does, as the
        // first case shows.
        assertFalse(BubbleVisibility.visibleWithoutService(hidden = true, ownAppInFront = true, practice = true, active = false))
        // Elsewhere a hidden bubble comes back while something runs.
        assertFalse(BubbleVisibility.visibleWithoutService(hidden = true, ownAppInFront = false, practice = false, active = false))
        assertTrue(BubbleVisibility.visibleWithoutService(hidden = true, ownAppInFront = false, practice = false, active = true))

        // A package that continues the base name after a dot counts as the app's own; one that
        // merely shares the prefix, as androidx does, does not.
        assertTrue(BubbleVisibility.ownFamily("com.alrerix.android.debug", "com.alrerix.android"))
        assertFalse(BubbleVisibility.ownFamily("com.alrerix.androidx", "com.alrerix.android"))
    }

    @Test
    fun staleDictationsAreDroppedAndHeldOnesKept() {
        val idle = dictation(CompanionStage.IDLE)
        // The grace period is inclusive: an idle dictation is kept at exactly START_GRACE_MS even
        // with the service dead, and dropped 1 ms later even with it alive.
        assertFalse(StaleDictation.stale(idle, StaleDictation.START_GRACE_MS, serviceAlive = false, held = false))
        assertTrue(StaleDictation.stale(idle, StaleDictation.START_GRACE_MS + 1, serviceAlive = true, held = false))
        val listening = dictation(CompanionStage.LISTENING)
        // A listening dictation is dropped at once when its service is gone, and kept while the
        // service lives.
        assertTrue(StaleDictation.stale(listening, 0, serviceAlive = false, held = false))
        assertFalse(StaleDictation.stale(listening, 0, serviceAlive = true, held = false))
        // A held dictation is kept however old it is.
        assertFalse(StaleDictation.stale(listening, Long.MAX_VALUE, serviceAlive = false, held = true))
        // A read-aloud process is not dropped, even at the greatest age with no service.
        assertFalse(StaleDictation.stale(idle.copy(tool = CompanionTool.READ), Long.MAX_VALUE, serviceAlive = false, held = false))
    }

    @Test
    fun fanSlicesRouteToOneCommandEach() {
        // Each command appends its name, so the list shows which commands were reached and in what
        // order.
        val calls = mutableListOf<String>()
        val commands = object : BubbleCommands {
            override fun page(page: FanPage) { calls += "page:$page" }
            override fun dictate() { calls += "dictate" }
            override fun sendClip() { calls += "send" }
            override fun ask() { calls += "ask" }
            override fun tool(tool: CompanionTool) { calls += "tool:$tool" }
            override fun pasteLast() { calls += "paste" }
            override fun editPrompts() { calls += "edit" }
            override fun applyPrompt() { calls += "apply" }
            override fun more() { calls += "more" }
        }
        assertTrue(BubbleActionRouter.route(BubbleAction.CORRECT, commands))
        // PROMPT and MORE return false yet still reach page(PROMPT) and more(); an unknown action
        // reaches nothing, as the three recorded calls show.
        assertFalse(BubbleActionRouter.route(BubbleAction.PROMPT, commands))
        assertFalse(BubbleActionRouter.route(BubbleAction.MORE, commands))
        assertFalse(BubbleActionRouter.route("unknown", commands))
        assertEquals(listOf("tool:CORRECT", "page:PROMPT", "more"), calls)
    }
}
