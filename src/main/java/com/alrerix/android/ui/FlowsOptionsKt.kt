/*
 * Builds the "new card" composer for a flow by reading the flow record and the JSON draft from
 * state. It combines a fixed set of card properties with the flow's enabled custom fields and
 * shows them in a keyboard dock over a scrim. Tapping a pinned property sets `editing`, which
 * reveals an inline field and moves focus to it. Dismissing the dock clears `editing` first and
 * parks the card only when nothing is being edited.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.array
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

/**
 * Bundles the navigation and card callbacks that flow screens receive as one value.
 */
internal data class FlowActions(
    val open: (String) -> Unit,
    val back: () -> Unit,
    val setPage: (FlowsPage) -> Unit,
    val setStage: (String) -> Unit,
    val setUser: (String) -> Unit,
    val openCard: (String) -> Unit,
    val closeCard: () -> Unit,
    val openDraft: () -> Unit,
)

/**
 * `kind` picks the input style: number, date, text, phone, file or choice, and `options` is
 * non-empty only for choice fields.
 */
private data class CardProperty(
    val key: String,
    val icon: String,
    val label: String,
    val kind: String,
    val options: List<String> = emptyList(),
)

@Composable
internal fun FlowCardComposer(model: FlowsModel, s: FlowsState, a: FlowActions) {
    /**
     * Nothing is drawn when no flow row matches `s.flowId`.
     */
    val record = model.row("flow", s.flowId) ?: return
    val palette = LocalNotesPalette.current
    val dock = rememberKeyboardDockState()
    val draft = JSONObject(s.draft)
    val stages = record.list("stages")
    /**
     * Uses the stage whose id equals the draft's stage, falls back to the first stage, and is null
     * if the flow has no stages.
     */
    val stage = stages.firstOrNull { text(it, "id") == text(draft, "stage") } ?: stages.firstOrNull()
    var editing by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    /**
     * The revenue property is included only for flows with preset "ventas" or flow type "cierre".
     */
    val sales = record.text("presetId") == "ventas" || record.text("flowType") == "cierre"
    val fixed = listOfNotNull(
        if (sales) CardProperty("expectedRevenue", "payments", tr("Valor", "Value"), "number") else null,
        CardProperty("expectedCloseDate", "event", tr("Cierre", "Closing"), "date"),
        CardProperty("tags", "sell", tr("Etiquetas", "Tags"), "text"),
        CardProperty("phone", "call", tr("Tel\u00e9fono", "Phone"), "phone"),
        CardProperty("source", "call_received", tr("Fuente", "Source"), "text"),
    )
    // Enabled custom fields ("cf_" keys) become extra card properties.
    val custom = record.list("fields")
        .filter { text(it, "key").startsWith("cf_") && it.optBoolean("enabled", true) }
        .map { item ->
            val array = array(item, "options")
            val options = (0 until array.length()).map { array.getString(it) }
            CardProperty(
                "__custom:" + text(item, "key"),
                if (text(item, "type") == "file") "attach_file" else "info",
                text(item, "label", text(item, "key")),
                when {
                    text(item, "type") == "file" -> "file"
                    options.isNotEmpty() -> "choice"
                    text(item, "type") == "date" -> "date"
                    text(item, "type") in setOf("number", "percent", "currency") -> "number"
                    else -> "text"
                },
                options,
            )
        }
    val properties = fixed + custom
    /**
     * Only these keys get buttons below, so phone, source and custom properties never get a button
     * in this view.
     */
    val pinned = setOf("expectedRevenue", "expectedCloseDate", "tags")
    val title = remember { FocusRequester() }
    val field = remember { FocusRequester() }
    /**
     * Focuses the heading once on first composition, and `runCatching` stops a failed focus
     * request from throwing out of the effect.
     */
    LaunchedEffect(Unit) {
        runCatching { title.requestFocus() }
    }
    /**
     * Re-runs on every change of `editing`. The inline field exists exactly when `editing` is
     * non-null, so focus is requested only then.
     */
    LaunchedEffect(editing) {
        if (editing != null) {
            runCatching { field.requestFocus() }
        }
    }
    val heading = tr("Nueva tarjeta", "New card")
    Box(Modifier.fillMaxSize()) {
        // Tapping outside the dock parks the card.
        ComposerScrim({ s.parkCard() })
        KeyboardDock(
            dock,
            Modifier.align(Alignment.BottomCenter),
            {
                // Dismissal happens in two steps: the first closes the open editor, and the next
                // parks the card.
                if (editing != null) editing = null else s.parkCard()
            },
            panel = { mode ->
                properties.firstOrNull { it.key == mode }?.let { property ->
                    Text(property.label)
                    // The panel field and the inline field both edit the same `input` state.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
        ) {
            // `focusable` lets the heading take the initial focus request.
            Text(heading, modifier = Modifier.focusRequester(title).focusable())
            properties.filter { it.key in pinned }.forEach { property ->
                TextButton(onClick = { editing = property.key }) { Text(property.label) }
            }
            if (editing != null) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(field),
                    singleLine = true,
                )
            }
        }
    }
}
