/*
 * Renders the sync state of the flows screen: a banner that reports rejected, queued or unsent
 * changes, and a review list where each rejected operation can be discarded, kept in the card log
 * or corrected. Text helpers turn a FlowRejection's command, reason and JSON payload into a title,
 * an explanation and the consequence of discarding. Names come from the model's row when it has
 * one, otherwise from the payload. A correction discards the rejection first, then reopens the
 * matching editor through FlowsState with the user's values preloaded.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowPage
import com.alrerix.android.flows.FlowRejection
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.FlowsStore
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.array
import com.alrerix.android.flows.flowPresets
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import com.alrerix.android.i18n.ServerErrors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows at most one notice, picked by priority: rejections first, then sign-in required, then
 * offline (with or without queued changes), then a refresh issue. When none applies it draws
 * nothing.
 */
@Composable
fun FlowSyncBanner(
    model: FlowsModel,
    s: FlowsState,
    a: FlowActions,
    signIn: () -> Unit = {},
) {
    val rejected = model.rejected
    // Shared padding with no bottom inset. Each notice adds its own test tag to it.
    val modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
    // Un rechazo manda sobre cualquier otro aviso
    if (rejected.isNotEmpty()) {
        val count = rejected.size
        // A count of 1 uses the singular sentence. For example, 3 rejections yields "3 changes
        // could not be saved", with {0} filled from count.
        val text = if (count == 1) tr("1 cambio no se pudo guardar", "1 change could not be saved")
        else tr("{0} cambios no se pudieron guardar", "{0} changes could not be saved", count)
        // The hint names only the first rejection. The Review action opens the Rejected sheet,
        // where all of them are listed.
        InlineNotice(
            text = text,
            icon = "error",
            modifier = modifier.testTag("flow-sync-rejected"),
            hint = flowRejectionTitle(model, rejected.first()),
            tone = NoticeTone.Error,
            actionLabel = tr("Revisar", "Review"),
            onAction = { s.sheet = FlowSheet.Rejected },
        )
        // Returning here keeps the rejection notice exclusive, so the offline or sign-in notice is
        // not drawn even when those flags are also set.
        return
    }
    // Online, signed in and without an issue means there is nothing to report.
    if (!model.offline && !model.authRequired && model.issue == null) return
    // Un error de actualización sin flujos guardados no se anuncia aquí
    if (model.issue != null && !model.offline && !model.authRequired && model.flows.isEmpty()) return
    val pending = model.pending
    // Branch order matters. authRequired beats offline, so an offline session that needs sign-in
    // still asks to sign in. Offline with pending 0 picks the shorter message.
    val text = when {
        model.authRequired -> tr("Inicia sesión de nuevo para enviar {0} cambios", "Sign in again to send {0} changes", pending)
        model.offline && pending > 0 -> tr("Sin conexión. {0} cambios esperan en el teléfono", "Offline. {0} changes wait on this phone", pending)
        model.offline -> tr("Sin conexión. Ves lo guardado en el teléfono", "Offline. Showing what is on this phone")
        else -> tr("No pudimos actualizar. Ves lo guardado en el teléfono", "Could not refresh. Showing what is on this phone")
    }
    // Icon, tone and action follow the same priority as the text.
    val icon = if (model.authRequired) "person" else if (model.offline) "cloud_off" else "sync"
    InlineNotice(
        text = text,
        icon = icon,
        modifier = modifier.testTag("flow-sync-notice"),
        tone = if (model.authRequired) NoticeTone.Attention else NoticeTone.Info,
        actionLabel = if (model.authRequired) tr("Iniciar sesión", "Sign in") else tr("Reintentar", "Retry"),
        onAction = if (model.authRequired) signIn else a.refresh,
    )
}

/** El centro de revisión: cada cambio rechazado dice qué pasó y ofrece descartarlo. */
@Composable
fun FlowRejections(model: FlowsModel, s: FlowsState, a: FlowActions) {
    val palette = LocalNotesPalette.current
    // An empty list shows the placeholder, and the forEach below then draws nothing.
    if (model.rejected.isEmpty()) {
        FlowEmpty(tr("No hay cambios pendientes de revisar", "Nothing to review"))
    }
    model.rejected.forEach { rejection ->
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).fillMaxWidth(),
        ) {
            NText(flowRejectionTitle(model, rejection), 14, weight = FontWeight.Medium)
            // The explanation is picked in order: an uncertain outcome first, then a missing
            // dependency, else the reason code mapped by flowReasonText.
            NText(
                if (rejection.uncertain)
                    tr(
                        "No sabemos si el servidor lo guardó. Descartar deja lo que tenga el servidor.",
                        "We do not know if the server saved it. Discard keeps what the server has.",
                    )
                else if (rejection.reason == "dependency_unavailable")
                    tr(
                        "Depende de algo que se descartó y nunca llegó al servidor. Descártalo también.",
                        "It depends on something that was discarded and never reached the server. Discard it too.",
                    )
                else flowReasonText(rejection.reason),
                12,
                palette.ter,
            )
            NText(flowDiscardText(model, rejection), 12, palette.sec)
            // Keyed by operationId, so the confirmation belongs to this rejection and does not
            // carry over to another one drawn in the same slot.
            val confirmingAll = remember(rejection.operationId) { mutableStateOf(false) }
            // Set when Fix asked for the confirmation, so confirming opens the form after the discard.
            val fixing = remember(rejection.operationId) { mutableStateOf(false) }
            Row {
                // Discarding is two-step when dependents exist: the first Discard only sets this
                // flag. The confirm row then offers Cancel or Discard all, counting the dependents
                // plus this change, so 2 dependents reads "Discard all (3)".
                if (confirmingAll.value) {
                    TextAction({ confirmingAll.value = false; fixing.value = false }) {
                        NText(tr("Cancelar", "Cancel"), 13, palette.primary)
                    }
                    TextAction({ if (fixing.value) flowCorrect(model, s, a, rejection) else flowDiscard(s, a, rejection) }) {
                        NText(
                            tr("Descartar todo ({0})", "Discard all ({0})", rejection.dependents.size + 1),
                            13,
                            palette.err,
                            weight = FontWeight.SemiBold,
                        )
                    }
                } else {
                    // Lo escrito se puede guardar dentro de la tarjeta
                    if (flowKeepsNote(rejection)) {
                        TextAction(
                            {
                                // keepNote reports completion through the callback, which sets the
                                // notice.
                                a.keepNote(rejection) {
                                    s.notice = tr("Guardado en la bitácora de la tarjeta", "Saved in the card log")
                                }
                            },
                            modifier = Modifier.testTag("flow-keep-note"),
                        ) {
                            NText(
                                tr("Guardar en la bitácora", "Save in the log"),
                                13,
                                palette.primary,
                                weight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Fix appears only for known outcomes of commands that have a form to reopen.
                    if (flowCanCorrect(rejection)) {
                        TextAction({
                            // With dependents, Fix asks for the same confirmation as Discard.
                            if (rejection.dependents.isNotEmpty()) {
                                fixing.value = true
                                confirmingAll.value = true
                            } else flowCorrect(model, s, a, rejection)
                        }) {
                            NText(tr("Corregir", "Fix"), 13, palette.primary)
                        }
                    }
                    TextAction({
                        // With no dependents, the discard runs at once without confirmation.
                        if (rejection.dependents.isNotEmpty()) confirmingAll.value = true
                        else flowDiscard(s, a, rejection)
                    }) {
                        NText(tr("Descartar", "Discard"), 13, palette.err)
                    }
                }
            }
        }
    }
}

/**
 * Known reason codes map to fixed sentences, and not_found and entity_purged share one. Any other
 * code is looked up with ServerErrors.storedText, with a generic refusal used when that returns
 * null.
 */
fun flowReasonText(code: String): String = when (code) {
    "concurrent_change" -> tr(
        "La nota cambió en otro dispositivo mientras la escribías.",
        "The note changed on another device while you wrote it.",
    )
    "not_found", "entity_purged" -> tr("Ya no existe en tu cuenta.", "It no longer exists in your account.")
    "permission_denied" -> tr("Tu cuenta no tiene permiso para este cambio.", "Your account cannot make this change.")
    "quota" -> tr("Tu plan llegó a su límite para este cambio.", "Your plan reached its limit for this change.")
    else -> ServerErrors.storedText(code)
        ?: tr("Tu cuenta no aceptó este cambio.", "Your account did not accept this change.")
}

/**
 * Si un cambio rechazado de una tarjeta ya existente lleva texto que se puede guardar
 * en la bitácora de la tarjeta.
 */
fun flowKeepsNote(r: FlowRejection): Boolean {
    // Only known outcomes on existing cards qualify. Uncertain results, non-card types and
    // creation commands return false.
    if (r.uncertain) return false
    if (r.type != "card" || FlowsStore.CREATIONS.contains(r.command)) return false
    // refusedText runs on a list holding just this payload. An exception or a null result both
    // mean there is nothing to keep.
    return runCatching { FlowsStore.refusedText(listOf(r.payload)) }.getOrNull() != null
}

/** Qué quiso hacer el usuario, con el nombre del elemento. */
fun flowRejectionTitle(model: FlowsModel, r: FlowRejection): String {
    // A malformed payload becomes an empty object, so a title is still built, just without a name
    // from the payload.
    val patch = runCatching { JSONObject(r.payload) }.getOrElse { JSONObject() }
    val row = model.row(r.type, r.id)
    // The name comes from the model row's non-blank name, else the payload's name, else its title.
    val name = row?.name?.takeIf { it.isNotBlank() } ?: patch.text("name").ifBlank { patch.text("title") }
    // The subject carries its own leading space and guillemets, so "Create card{0}" reads "Create
    // card «Acme»", or just "Create card" with no name.
    val subject = if (name.isNullOrBlank()) "" else " «$name»"
    return when (r.command) {
        "crm:updateFlow" -> tr("Configurar el flujo{0}", "Configure flow{0}", subject)
        "crm:createLead" -> tr("Crear la tarjeta{0}", "Create card{0}", subject)
        "crm:updateLead" -> {
            // For updateLead, the keys of the nested "patch" object are listed, each through
            // flowFieldLabel in lower case. For example, two changed keys give "Change a, b of
            // «Acme»".
            val keys = patch.optJSONObject("patch")?.keys()?.asSequence()?.toList() ?: emptyList()
            tr(
                "Cambiar {1} de{0}",
                "Change {1} of{0}",
                subject,
                keys.joinToString { flowFieldLabel(it).lowercase() },
            )
        }
        "crm:deleteLead" -> tr("Mover a Papelera{0}", "Move to Trash{0}", subject)
        "crm:createFlow" -> tr("Crear el flujo{0}", "Create flow{0}", subject)
        "crm:archiveFlow" -> tr("Mover a Papelera{0}", "Move to Trash{0}", subject)
        "crm:importLeads" -> tr("Importar tarjetas en{0}", "Import cards into{0}", subject)
        "crm:duplicateFlow" -> tr("Duplicar el flujo{0}", "Duplicate flow{0}", subject)
        else -> tr("Cambio en{0}", "Change in{0}", subject)
    }
}

/** Qué quita el descarte, con el nombre del elemento. */
fun flowDiscardText(model: FlowsModel, r: FlowRejection): String {
    // With no row or a blank name, the text says "this item".
    val row = model.row(r.type, r.id)
    val name = row?.name.orEmpty().ifBlank { tr("este elemento", "this item") }
    // These commands create something that exists only on the phone, so discarding removes it
    // rather than reverting it.
    val creation = r.command in setOf("crm:createLead", "crm:createFlow", "tasks:create")
    val own = when {
        // Lo creado nunca llegó al servidor: descartarlo arrastra también lo que se creó encima
        creation && r.dependents.isNotEmpty() ->
            tr(
                "Descartar quita «{1}» del teléfono, porque el servidor no lo tiene, y también lo que se creó encima, que tampoco llegó: {0}.",
                "Discard removes «{1}» from the phone, because the server does not have it, and also what was created on it, which did not arrive either: {0}.",
                r.dependents.joinToString(", ") { "«$it»" },
                name,
            )
        creation ->
            tr(
                "Descartar quita «{0}» del teléfono, porque el servidor no lo tiene.",
                "Discard removes «{0}» from the phone, because the server does not have it.",
                name,
            )
        // later counts further queued changes to the same item that go with it. For example, later
        // = 2 reads "this change and 2 later changes".
        r.later > 0 ->
            tr(
                "Descartar quita este cambio y {1} cambios posteriores de «{0}», que vuelve a lo último guardado en el servidor.",
                "Discard drops this change and {1} later changes of «{0}», which returns to what the server last saved.",
                name,
                r.later,
            )
        // Import and duplicate are framed as operations, so discarding them deletes no card.
        r.command in setOf("crm:importLeads", "crm:duplicateFlow") ->
            tr(
                "Descartar quita solo esta operación. No se borra ninguna tarjeta.",
                "Discard drops only this operation. No card is deleted.",
            )
        else ->
            tr(
                "Descartar quita este cambio y «{0}» vuelve a lo último guardado en el servidor.",
                "Discard drops this change and «{0}» returns to what the server last saved.",
                name,
            )
    }
    // The note that other cards are untouched is added only without dependents, because with
    // dependents the discard removes other items too.
    return if (r.dependents.isNotEmpty()) own
        else "$own ${tr("Los cambios de otras tarjetas no se tocan.", "Changes of other cards are kept.")}"
}

/**
 * Correctable only when the outcome is known and the command is one of the four whose form
 * flowCorrect reopens.
 */
fun flowCanCorrect(r: FlowRejection) =
    !r.uncertain &&
        r.command in setOf("crm:updateLead", "crm:createLead", "crm:updateFlow", "crm:createFlow")

private fun flowDiscard(state: FlowsState, actions: FlowActions, r: FlowRejection) {
    // The notice is set in the completion callback, after discard finishes.
    actions.discard(r) {
        state.notice = tr("Cambio descartado", "Change discarded")
    }
}

/**
 * Descarta el rechazo y abre el formulario correcto con lo que el usuario quiso guardar,
 * precargado para corregirlo.
 */
fun flowCorrect(model: FlowsModel, s: FlowsState, a: FlowActions, r: FlowRejection) {
    // Parsed before discarding because the callback below reads it. A bad payload becomes an empty
    // object.
    val patch = runCatching { JSONObject(r.payload) }.getOrElse { JSONObject() }
    // All form setup happens in the discard callback. If the row is gone, return@discard leaves
    // the change discarded but opens nothing.
    a.discard(r) {
        when (r.command) {
            "crm:updateLead" -> {
                val card = model.row("card", r.id) ?: return@discard
                val values = patch.optJSONObject("patch") ?: JSONObject()
                // The card's flowId is used unless it is null or blank, in which case the current
                // flow stays.
                s.flowId = card.flowId?.ifBlank { s.flowId } ?: s.flowId
                s.openCard(card)
                s.cardTab = 1
                // The card's flow is matched by id or by its raw "_id".
                val flow = model.flows.firstOrNull { it.id == card.flowId || it.text("_id") == card.flowId }
                val shown = mutableListOf<Triple<String, String, String>>()
                // Each patched field becomes a (key, label, text) triple for the editor.
                values.keys().forEach { key ->
                    if (key == "customFields") {
                        // Custom values already on the card with the same key and value are
                        // dropped, so only differing ones are shown. Labels come from the flow's
                        // field definition, falling back to the key.
                        objects(values.array(key)).filter { item ->
                            card.list("customFields").none {
                                it.text("key") == item.text("key") && it.text("value") == item.text("value")
                            }
                        }.forEach { item ->
                            val title = flow?.list("fields")?.firstOrNull { it.text("key") == item.text("key") }
                                ?.text("label")?.ifBlank { null } ?: item.text("key")
                            // The "custom:" prefix keeps custom keys apart from card field keys in
                            // s.edit.
                            shown += Triple("custom:${item.text("key")}", title, item.text("value"))
                        }
                    } else {
                        val value = values.opt(key)
                        val text = when {
                            // Arrays are joined with commas, and a missing or JSON null value
                            // becomes an empty string.
                            value is JSONArray -> (0 until value.length()).joinToString(", ") { value.getString(it) }
                            value == null || value == JSONObject.NULL -> ""
                            else -> value.toString()
                        }
                        shown += Triple(key, flowFieldLabel(key), text)
                    }
                }
                // Only the first field opens in the editor. When more were changed, all of them go
                // into a notice as "label: value; label: value".
                shown.firstOrNull()?.let { (key, label, text) -> s.edit(key, label, text) }
                if (shown.size > 1) {
                    s.notice = tr("Lo que escribiste: ", "What you typed: ") +
                        shown.joinToString("; ") { "${it.second}: ${it.third}" }
                }
            }
            "crm:createLead" -> {
                // A blank flowId in the payload keeps the current flow.
                s.flowId = patch.text("flowId").ifBlank { s.flowId }
                s.page = FlowPage.Flow
                val lead = JSONObject()
                // The draft is rebuilt from the CARD_FIELDS the payload has. Tags become a
                // comma-joined string, and numeric expectedRevenue or probability values become
                // edit text.
                FlowsViewModel.CARD_FIELDS.forEach { key ->
                    if (patch.has(key) && key != "customFields") {
                        val value: Any? = if (key == "tags") {
                            val array = patch.array(key)
                            (0 until array.length()).joinToString(", ") { array.getString(it) }
                        } else if (key in setOf("expectedRevenue", "probability") && patch.get(key) is Number) {
                            FlowAmount.editText(patch.getDouble(key))
                        } else patch.get(key)
                        lead.put(key, value)
                    }
                }
                val flow = model.row("flow", patch.text("flowId"))
                val customFields = flow?.list("fields") ?: emptyList()
                // Custom values go under "__custom:<key>". For number, percent or currency fields,
                // a value that parses as a double goes through editText, falling back to the raw
                // string when that returns null, so "1500" is formatted while "abc" is kept as is.
                objects(patch.array("customFields")).forEach { item ->
                    val numeric = customFields
                        .firstOrNull { it.text("key") == item.text("key") }
                        ?.text("type") in setOf("number", "percent", "currency")
                    val value = item.text("value").let { value ->
                        val number = value.toDoubleOrNull()
                        if (number != null && numeric) FlowAmount.editText(number) ?: value else value
                    }
                    lead.put("__custom:${item.text("key")}", value)
                }
                // The draft is stored as a JSON string before the NewCard sheet opens.
                s.draft = lead.toString()
                s.sheet = FlowSheet.NewCard
            }
            "crm:updateFlow" -> {
                val flow = model.row("flow", r.id) ?: return@discard
                s.flowId = flow.id
                // configBase keeps the row's raw config, while the draft merges flowConfigPatch
                // onto a fresh parse of it, so the base object is not altered.
                s.configBase = flow.raw
                s.draft = merge(
                    JSONObject(flow.raw),
                    flowConfigPatch(patch),
                ).toString()
                // The tab is the first of stages, fields or automations found in the patch. A
                // patch with both stages and fields opens tab 1.
                s.configTab = when {
                    patch.has("stages") -> 1
                    patch.has("fields") -> 2
                    patch.has("automations") -> 3
                    else -> 0
                }
                // Any open sheet is closed before switching to the Config page.
                s.sheet = FlowSheet.None
                s.page = FlowPage.Config
            }
            // Crear flujo lleva el formulario con lo escrito.
            "crm:createFlow" -> {
                // The discarded flow never reached the server, so navigation leaves it if it is
                // open or in quick add.
                if (s.flowId == r.id) { s.flowId = null; s.page = FlowPage.Home }
                if (s.quickAdd?.first == r.id) s.closeQuickAdd()
                s.newFlowName = patch.text("name")
                // The preset is matched by id. An unknown or missing presetId falls back to the
                // preset with an empty id, or -1 if there is none.
                val presetIndex = flowPresets.indexOfFirst { it.id == patch.text("presetId") }
                s.preset = if (presetIndex >= 0) presetIndex
                    else flowPresets.indexOfFirst { it.id.isEmpty() }
                s.sheet = FlowSheet.NewFlow
            }
        }
    }
}
