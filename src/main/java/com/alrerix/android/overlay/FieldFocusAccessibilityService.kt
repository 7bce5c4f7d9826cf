/*
 * The accessibility service behind writing into other apps' fields. It follows the focused field
 * and the keyboard, classifies the field with FieldPolicy (sensitive fields and excluded apps are
 * never read), and tells the bubble host whether the bubble should show. captureTarget leases the
 * focused field as a Target with a snapshot of its text and selection; insert writes a result into
 * that field only when InsertionPolicy finds it unchanged since the snapshot. The static instance
 * is null whenever the service is not connected.
 */
package com.alrerix.android.overlay

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.SetupReturn
import com.alrerix.android.system.SystemEntry
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Follows the focused text field and writes companion results into it.
 */
class FieldFocusAccessibilityService : AccessibilityService(), FieldInserter {

    /**
     * A lease on one field: the snapshot taken when it was captured, and the node to write into.
     * Whoever holds it must [close] it.
     */
    class Target internal constructor(
        val id: String,
        internal val node: AccessibilityNodeInfo?,
        val snapshot: FieldSnapshot,
        val support: FieldSupport,
        private val service: FieldFocusAccessibilityService,
    ) {
        @Volatile
        var closed = false
            private set

        /** Writes [text] into the field, see [FieldFocusAccessibilityService.insert]. */
        suspend fun insert(
            text: String,
            mode: InsertMode,
            stillAuthorized: () -> Boolean,
            beforeMutation: suspend () -> Unit,
        ): Delivery =
            if (closed) Delivery.refused(InsertRefusal.FIELD_CHANGED)
            else service.insert(id, text, mode, stillAuthorized, beforeMutation)

        fun close() {
            closed = true
            service.targets.remove(id)
        }
    }

    /**
     * How an insertion ended: [inserted] when the field shows the new text; [unconfirmed] when the
     * write was accepted but the field could not be read back.
     */
    data class Delivery(
        val inserted: Boolean,
        val unconfirmed: Boolean = false,
        val refusal: InsertRefusal? = null,
        val error: Exception? = null,
    ) {
        companion object {
            fun refused(reason: InsertRefusal) = Delivery(false, refusal = reason)
            fun failed(error: Exception) = Delivery(false, error = error)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val targets = ConcurrentHashMap<String, Target>()

    /** Package of the app that has focus, or null when none is known. */
    @Volatile
    var focusedPackage: String? = null
        private set

    /** Text is selected in a field that can be read. */
    @Volatile
    var hasSelection = false
        private set

    /** Whether the bubble should show for what is focused now. */
    @Volatile
    var visible = false
        private set

    private var imeBounds: Rect? = null
    private var fieldRect: Rect? = null
    private var kept: KeptSelection? = null
    private var keptNode: AccessibilityNodeInfo? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        scope.launch { CompanionRuntime.get(this@FieldFocusAccessibilityService).state.collect(ServiceConnectedStateCollector(this@FieldFocusAccessibilityService)) }
        refreshFocusState()
        SystemEntry.refreshNotice(this)
        // The setup guide that sent the person to turn the service on comes back.
        SetupReturn.granted(this, GuidedPermission.ACCESSIBILITY)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        try {
            keepSelection(event)
            refreshFocusState()
        } catch (e: Exception) {
            TechLog.w("companion", "focus not followed", e)
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        if (instance === this) instance = null
        editableFocused = false
        targets.values.toList().forEach { it.close() }
        scope.cancel()
        BubbleHost.refresh(this)
        SystemEntry.refreshNotice(this)
        super.onDestroy()
    }

    /** Remembers or drops a selection in text that is not a field (for reading it aloud). */
    private fun keepSelection(event: AccessibilityEvent) {
        val app = event.packageName?.toString()
        val source = event.source
        val current = kept
        when (event.eventType) {
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> {
                val start = event.fromIndex
                val end = event.toIndex
                if (source != null && start >= 0 && end >= 0 && start != end) {
                    kept = KeptSelection(app.orEmpty(), event.windowId, source.text?.length ?: 0, source.textSelectionStart >= 0)
                    keptNode = source
                } else if (current != null && SelectionKeep.dropOnEmpty(current, app, event.windowId, source != null && source == keptNode)) {
                    dropSelection()
                }
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED ->
                if (current != null && SelectionKeep.dropOnClick(current, app)) dropSelection()
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ->
                if (current != null && source == keptNode && !SelectionKeep.sameText(current, source?.text?.length ?: 0)) dropSelection()
        }
    }

    private fun dropSelection() {
        kept = null
        keptNode = null
    }

    /** Re-reads focus, keyboard and field, then lets the bubble host follow. */
    fun refreshFocusState() {
        val focus = try {
            findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (e: Exception) {
            null
        }
        val ordered = try {
            windows.orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        val root = ordered.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .sortedWith(ApplicationRootsLayerComparator(ApplicationRootsFocusComparator()))
            .firstOrNull()
        focusedPackage = focus?.packageName?.toString() ?: root?.root?.packageName?.toString()
        val exclusions = OverlayPrefs.exclusions(this)
        val support = FieldPolicy.classify(focus?.let(::metadata), exclusions)
        editableFocused = focus?.isEditable == true && support != FieldSupport.NO_FIELD
        fieldRect = focus?.let { Rect().also(it::getBoundsInScreen) }
        val ime = ordered.filter { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
            .sortedWith(InputWindowLayerComparator(InputWindowFocusComparator()))
            .map { Rect().also(it::getBoundsInScreen) }
        val minHeight = (80 * resources.displayMetrics.density).toInt()
        val keyboard = BubbleVisibility.keyboardShown(ime.map { it.top..it.bottom }, minHeight)
        imeBounds = if (keyboard) ime.lastOrNull() else null
        val selection = focus != null && BubbleVisibility.usableSelection(focus.textSelectionStart, focus.textSelectionEnd, support)
        hasSelection = selection || kept != null
        val runtime = CompanionRuntime.get(this)
        runtime.focus(support)
        val processes = runtime.state.value.processes
        val active = BubbleVisibility.active(processes) ||
            BubbleVisibility.listening(processes, RefreshFocusStateBlocked(OverlayDictationService))
        // The app's own screens keep the bubble away, except for practice.
        val own = BubbleVisibility.ownFamily(focusedPackage, packageName) && !BubblePractice.active
        val blocked = !OverlayPrefs.isEnabled(this) || !OverlayPrefs.hasConsent(this) || own ||
            focusedPackage?.let(exclusions::excludes) == true
        visible = BubbleVisibility.visible(support, blocked, keyboard, active, hasSelection && !own)
        BubbleHost.refresh(this)
    }

    /** Top of the keyboard on screen, or null when none shows. */
    fun imeTop(): Int? = imeBounds?.top

    /** The focused field's vertical span on screen, or null. */
    fun fieldBounds(): IntRange? = fieldRect?.takeIf { editableFocused && !it.isEmpty }?.let { it.top..it.bottom }

    /**
     * Leases the focused field, or for reading the kept selection. Sensitive fields and excluded
     * apps give null. [dictation] also leases an empty field.
     */
    fun captureTarget(dictation: Boolean = false): Target? {
        val exclusions = OverlayPrefs.exclusions(this)
        val focus = try {
            findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        } catch (e: Exception) {
            null
        }
        val node = focus?.takeIf { it.isEditable } ?: keptNode?.takeIf { !dictation } ?: return null
        val metadata = metadata(node)
        val support = FieldPolicy.classify(metadata, exclusions)
        if (support == FieldSupport.SENSITIVE || support == FieldSupport.EXCLUDED_APP || support == FieldSupport.NO_FIELD) return null
        val snapshot = snapshot(node) ?: return null
        if (!dictation && snapshot.source().isBlank()) return null
        val target = Target(UUID.randomUUID().toString(), node, snapshot, support, this)
        targets[target.id] = target
        return target
    }

    override suspend fun insert(
        id: String,
        text: String,
        mode: InsertMode,
        stillAuthorized: () -> Boolean,
        beforeMutation: suspend () -> Unit,
    ): Delivery {
        val target = targets[id] ?: return Delivery.refused(InsertRefusal.UNVERIFIABLE)
        val node = target.node ?: return Delivery.refused(InsertRefusal.UNVERIFIABLE)
        val same = node.refresh()
        val current = if (same) snapshot(node) else null
        val support = if (same) FieldPolicy.classify(metadata(node), OverlayPrefs.exclusions(this)) else target.support
        val plan = when (val decision = InsertionPolicy.decide(target.snapshot, current, same, support, text, mode)) {
            is InsertDecision.Refuse -> return Delivery.refused(decision.reason)
            is InsertDecision.Allow -> decision.plan
        }
        if (!stillAuthorized()) return Delivery.refused(InsertRefusal.UNSUPPORTED)
        beforeMutation()
        // The planned text is set as a whole; where the field refuses that, it is pasted.
        val wrote = setText(node, plan, text) ||
            when (InsertionPolicy.legacyWrite(node.actionList.map { it.id }, target.snapshot.text.isEmpty())) {
                LegacyWrite.SET_TEXT -> false
                LegacyWrite.PASTE -> paste(node, plan, text)
            }
        if (!wrote) return Delivery(false)
        val after = if (node.refresh()) snapshot(node) else null
        return when {
            after == null -> Delivery(false, unconfirmed = true)
            after.text == plan.expectedText -> Delivery(true)
            else -> Delivery(false, unconfirmed = true)
        }
    }

    /** Replaces the whole text with the planned one and puts the cursor after the insertion. */
    private fun setText(node: AccessibilityNodeInfo, plan: InsertPlan, text: String): Boolean {
        if (node.actionList.none { it.id == AccessibilityNodeInfo.ACTION_SET_TEXT }) return false
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, plan.expectedText)
        }
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return false
        select(node, plan.start + text.length, plan.start + text.length)
        return true
    }

    /** Selects the planned range and pastes the text over it; the clipboard is put back. */
    private fun paste(node: AccessibilityNodeInfo, plan: InsertPlan, text: String): Boolean {
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return false
        val before = clipboard.primaryClip
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        select(node, plan.start, plan.end)
        val done = node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        val now = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (before != null && InsertionPolicy.restoresClipboard(now, text)) clipboard.setPrimaryClip(before)
        return done
    }

    private fun select(node: AccessibilityNodeInfo, start: Int, end: Int) {
        val args = Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
        }
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
    }

    private fun metadata(node: AccessibilityNodeInfo): FieldMetadata = FieldMetadata(
        packageName = node.packageName?.toString().orEmpty(),
        editable = node.isEditable,
        enabled = node.isEnabled,
        password = node.isPassword,
        inputType = node.inputType,
        hints = listOfNotNull(node.hintText?.toString(), node.viewIdResourceName, node.contentDescription?.toString()),
        dataSensitive = Build.VERSION.SDK_INT >= 34 && node.isAccessibilityDataSensitive,
        selectable = Build.VERSION.SDK_INT >= 33 && node.isTextSelectable,
    )

    private fun snapshot(node: AccessibilityNodeInfo): FieldSnapshot? {
        val packageName = node.packageName?.toString() ?: return null
        val text = FieldPolicy.content(node.text?.toString().orEmpty(), node.isShowingHintText)
        return FieldSnapshot(packageName, node.windowId, text, node.textSelectionStart, node.textSelectionEnd)
    }

    companion object {
        /** The connected service, or null. */
        @Volatile
        var instance: FieldFocusAccessibilityService? = null
            private set

        /** An editable, classifiable field has focus. */
        @Volatile
        var editableFocused = false
            private set

        /** Consent or access changed: re-read what may be followed. */
        fun consentChanged(context: Context) {
            instance?.refreshFocusState() ?: BubbleHost.refresh(context)
        }
    }
}
