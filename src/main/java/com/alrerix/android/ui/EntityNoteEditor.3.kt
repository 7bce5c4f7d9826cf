/*
 * Routes every editor action to the WebView-backed editor controller, the Compose UI state, the
 * note journal, the clipboard or the host callbacks, all from one `when` over the action id. The
 * raw id is read both as a string and, after removing an "AND-" prefix, as a function number, and
 * the first matching branch wins. Save paths run through flushThen so pending editor content is
 * flushed before the body key is compared and saved. Any exception thrown synchronously inside a
 * branch is logged and shown as a failure notice instead of reaching the caller.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodyJournal
import com.alrerix.android.editor.EntityBodySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Dispatches an editor action by its id, updating the UI state, the controller and the clipboard.
private fun act(
    context: Context,
    clipLabel: String,
    uiState: EditorUiState,
    controller: EditorController,
    session: EntityBodySession,
    host: TranscriptAudioHost,
    functions: List<EditorFunction>,
    onDone: () -> Unit,
    onSave: (String) -> Unit,
    journal: EntityBodyJournal,
    noteId: String,
    bodyKey: String,
    isDirty: MutableState<Boolean>,
    lastSaved: MutableState<String>,
    versions: MutableState<List<EntityVersion>>,
    versionId: MutableState<String>,
    copyText: MutableState<String>,
    canCopy: MutableState<Boolean>,
    tag: String,
    noticeContext: Context,
    scope: CoroutineScope,
    onEmbed: State<((String, String?) -> Unit)?>,
    spelling: NoteSpelling,
    pictureLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingPick: MutableState<String?>,
    id: String,
    value: Any?,
    options: JSONObject,
) {
    // Ids such as "close" give null here and fall through to the string branches; "AND-131" gives
    // 131. A bare numeric id such as "131" also parses, because removePrefix leaves it unchanged.
    val fnId = id.removePrefix("AND-").toIntOrNull()
    try {
        when {
            id == "close" -> {
                flushThen(uiState, controller) {
                    // A save happens only when the current body key differs from the last saved
                    // one. If nothing changed, onSave is skipped and the journal entry is kept.
                    val saved = bodyKey != lastSaved.value
                    if (saved) onSave(bodyKey)
                    if (saved) {
                        lastSaved.value = bodyKey
                        isDirty.value = false
                        // The journal is cleared only after a real save, so unsaved recovery data
                        // survives a close with no changes.
                        journal.clear(context, noteId)
                    }
                    // "close" and "done" share this path, but only "close" calls onDone after
                    // returning to Reading.
                    uiState.page = EditorPage.Reading
                    onDone()
                }
            }
            id == "done" -> {
                flushThen(uiState, controller) {
                    val saved = bodyKey != lastSaved.value
                    if (saved) onSave(bodyKey)
                    if (saved) {
                        lastSaved.value = bodyKey
                        isDirty.value = false
                        journal.clear(context, noteId)
                    }
                    uiState.page = EditorPage.Reading
                }
            }
            // The version is looked up by the string form of value; no match, or a null value,
            // leaves the selection unchanged.
            id == "version" -> versions.value
                .firstOrNull { it.version.id == value?.toString() }
                ?.let {
                    pickVersion(uiState, controller, versionId, copyText, canCopy, versions, it)
                }
            // Copies the text of the selected version.
            fnId == 131 -> {
                // canCopy gates both copying and restoring, so neither runs until a version has
                // been picked.
                if (canCopy.value) {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText(clipLabel, copyText.value))
                    notice(
                        uiState,
                        tag,
                        noticeContext,
                        "Copiado. Pégalo en otra app.",
                        "Copied. Paste it in another app.",
                    )
                }
            }
            // Restores the selected version into the note.
            fnId == 132 -> {
                if (canCopy.value) {
                    val rendered = copyText.value
                    // The title is captured before flushing, so the restore uses the version that
                    // was selected when the action arrived.
                    val source = versions.value.firstOrNull {
                        it.version.id == versionId.value
                    }?.version?.title
                    flushThen(uiState, controller) {
                        // This coroutine runs after act has returned, so errors inside it are not
                        // caught by the catch below. Unlike "done", it saves without comparing
                        // with lastSaved.
                        scope.launch {
                            controller.command("setFirstNoteText", rendered)
                            if (source != null) uiState.draftTitle = source
                            onSave(bodyKey)
                            lastSaved.value = bodyKey
                            journal.clear(context, noteId)
                            uiState.page = EditorPage.Reading
                        }
                    }
                }
            }
            // Loads the version history and shows the newest version.
            fnId == 134 -> {
                flushThen(uiState, controller) {
                    scope.launch {
                        // After the list is replaced, its first entry is picked; an empty history
                        // picks nothing and keeps the previous selection state.
                        versions.value = journal.versions(context, noteId)
                        versions.value.firstOrNull()?.let {
                            pickVersion(uiState, controller, versionId, copyText, canCopy, versions, it)
                        }
                    }
                }
            }
            id == "title" -> {
                uiState.draftTitle = value?.toString().orEmpty()
                controller.command("title", uiState.draftTitle)
            }
            id == "assistantContext" -> controller.command(id, null, options)
            id == "drawingOpen" -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
                controller.command("editable", true)
                controller.command(
                    id,
                    options = JSONObject().put("image", value == "image"),
                )
            }
            id == "drawingBack" -> controller.command(id)
            id == "captureContext" || id == "wikiStart" -> {
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Dicta o transcribe desde una nota. Aquí escribe o pídele algo a tu IA.",
                    "Dictate or transcribe from a note. Here, type or ask your AI.",
                )
            }
            fnId == 125 -> uiState.page = EditorPage.Conflict
            // 127 and 128 map to explicit choices, and 126 falls to keepBoth. Every outcome
            // returns the page to Reading.
            fnId in 126..128 -> {
                when (fnId) {
                    127 -> session.keepMine()
                    128 -> session.useOther()
                    else -> session.keepBoth()
                }
                uiState.page = EditorPage.Reading
            }
            id == "input" -> {
                // getString throws when "function" is missing, and the catch below turns that into
                // the failure notice. optInt gives 0 when "choice" is absent.
                val action = options.getString("function")
                val typed = value?.toString().orEmpty()
                val choice = options.optInt("choice")
                // The number after the first dash selects the branch, so "AND-94" gives 94. An id
                // without a dash keeps the whole string, and a non-numeric result throws into the
                // catch.
                when (action.substringAfter('-').toInt()) {
                    // The link range is always sent: JSONObject.NULL keeps the "range" key present
                    // when no link is selected.
                    94 -> controller.command(
                        action,
                        typed,
                        JSONObject().put("range", uiState.link ?: JSONObject.NULL),
                    )
                    // A valid address embeds the trimmed text as the cover and leaves the sheet;
                    // an invalid one keeps the page and shows the hint.
                    139 -> if (CoverPicture.isAddress(typed)) {
                        onEmbed.value?.invoke(
                            "cover",
                            CoverPicture.frame(typed.trim(), 1.0f, 0.5f, 0.5f),
                        )
                        uiState.page = EditorPage.Reading
                    } else {
                        notice(
                            uiState,
                            tag,
                            noticeContext,
                            "Escribe una dirección que empiece con https://",
                            "Enter an address that starts with https://",
                        )
                    }
                    142 -> onEmbed.value?.invoke("icon", typed)
                    // All three flags take the same value, so choice 1 sets after, down and right
                    // to true and any other choice sets all three to false.
                    171, 173, 190, 191, 192,
                    -> controller.command(
                        action,
                        typed,
                        JSONObject()
                            .put("after", choice == 1)
                            .put("down", choice == 1)
                            .put("right", choice == 1),
                    )
                    // The choice indexes the list directly, so 1 gives "center", and a choice
                    // outside 0..2 throws into the catch.
                    175 ->
                        controller.command(
                            action,
                            listOf("left", "center", "right")[choice],
                        )
                    // coerceIn clamps out-of-range choices, so choice 5 sends "info" instead of
                    // failing.
                    1262 -> controller.command(
                        action,
                        listOf("tip", "info")[choice.coerceIn(0, 1)],
                    )
                    // Here choice 9 is clamped to 3 and sends "280".
                    1263 ->
                        controller.command(
                            action,
                            listOf("80", "120", "200", "280")[choice.coerceIn(0, 3)],
                        )
                    // These lists are not clamped, so only choices 0 to 2 succeed.
                    83 ->
                        controller.command(
                            action,
                            listOf("Geist", "serif", "Geist Mono")[choice],
                        )
                    84 ->
                        controller.command(
                            action,
                            listOf("small", "normal", "large")[choice],
                        )
                    85 ->
                        controller.command(
                            action,
                            listOf("compact", "normal", "relaxed")[choice],
                        )
                    // The aggregate is clamped to the five names, so choice -1 sends "SUM".
                    186 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put(
                                "fn",
                                listOf("SUM", "AVERAGE", "MIN", "MAX", "COUNT")[choice.coerceIn(0, 4)],
                            ),
                        )
                    187 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put(
                                "type",
                                listOf("number", "currency", "percent", "date")[choice],
                            ),
                        )
                    // The choice itself is the value, so choice 2 is sent as the string "2".
                    188 -> controller.command(action, choice.toString())
                    189 ->
                        controller.command(
                            action,
                            typed,
                            JSONObject().put("descending", choice == 1),
                        )
                    else -> controller.command(action, typed, options)
                }
            }
            id in setOf("outline", "jump", "flush", "ring") -> {
                // Resetting outlineRead before the command marks the outline as not yet read for
                // the new request.
                if (id == "outline") uiState.outlineRead = false
                controller.command(id, value, options)
            }
            // The controller's view must be an Android View; any other type throws into the catch.
            id == "keyboard" -> (controller.view as View).editorKeyboard(value == true)
            id == "dropBlock" -> {
                // A drop moves the block and ends the drag state, while a preview below only asks
                // for a position and keeps dragging on.
                controller.blockDragAt(
                    "moveBlockAt",
                    options.getDouble("x"),
                    options.getDouble("y"),
                )
                uiState.draggingBlock = false
            }
            id == "previewBlock" -> controller.blockDragAt(
                "previewBlockAt",
                options.getDouble("x"),
                options.getDouble("y"),
            )
            id == "cancelBlockDrop" -> controller.command("clearBlockDrop")
            id == "clearSearch" -> {
                uiState.query = ""
                controller.command(id)
            }
            id == "closeGallery" -> {
                controller.command(id)
                uiState.viewerFullScreen = false
                uiState.page = EditorPage.Reading
            }
            fnId == 72 -> uiState.page = EditorPage.Search
            fnId == 87 -> uiState.page = EditorPage.Insert
            fnId == 95 -> {
                // With no link, the empty string gives no scheme, so check fails and the catch
                // shows the failure notice instead of opening anything.
                val destination = Uri.parse(uiState.link?.optString("href") ?: "")
                check(destination.scheme in listOf("https", "http", "mailto"))
                context.startActivity(Intent(Intent.ACTION_VIEW, destination))
            }
            fnId == 96 -> {
                // With no link selected, an empty string is placed on the clipboard.
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        clipLabel,
                        uiState.link?.optString("href") ?: "",
                    ),
                )
            }
            fnId == 102 -> {
                // The drag flag is set before selecting so the UI is already in drag mode when the
                // ring appears.
                uiState.draggingBlock = true
                controller.command("selectBlock")
                controller.command("ring", true)
            }
            fnId in listOf(106, 107, 108, 109, 110, 112, 113) -> {
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Tus estilos rápidos se crean y ordenan desde una nota.",
                    "Your quick styles are created and arranged from a note.",
                )
            }
            // Spelling actions run only while uiState.spelling holds a suggestion; each one closes
            // the spelling UI when done.
            fnId == 120 -> uiState.spelling?.let {
                spelling.replace(it, value.toString())
                closeSpelling(uiState)
            }
            fnId == 121 -> uiState.spelling?.let {
                // The failure callback only reports the problem; the spelling UI is closed right
                // away without waiting for it.
                spelling.addWord(it.optString("word")) {
                    fail(
                        uiState,
                        tag,
                        noticeContext,
                        "No se pudo añadir la palabra a tu diccionario. Se ignora en esta nota. Revisa tu conexión y vuelve a intentarlo.",
                        "Could not add the word to your dictionary. It is ignored in this note. Check your connection and try again.",
                    )
                }
                closeSpelling(uiState)
            }
            fnId == 123 -> uiState.spelling?.let {
                spelling.ignore(it.optString("word"))
                closeSpelling(uiState)
            }
            fnId == 118 -> {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // Only the first clip item is pasted, as plain text plus its HTML, or an empty
                // string when it has no HTML. An empty clipboard pastes nothing.
                clipboard.primaryClip?.getItemAt(0)?.let { item ->
                    controller.command(
                        "paste",
                        item.coerceToText(context).toString(),
                        JSONObject().put("html", item.htmlText.orEmpty()),
                    )
                }
            }
            fnId == 124 -> controller.command("flush")
            id == "transcriptClose" -> host.close()
            fnId == 839 -> {
                // The page returns to whichever mode the editor was in before the menu opened.
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Es definitivo: este texto deja de estar ligado a la grabación y no podrás escuchar el audio desde aquí.",
                    "This is permanent: this text stops being linked to the recording and you will no longer be able to play the audio from here.",
                )
                // The unlink runs only if the notice action is tapped; it first closes the
                // transcript audio host and then sends this same id to the controller.
                uiState.noticeAction =
                    label(tag, noticeContext, "Desvincular el audio", "Unlink the audio") to {
                        host.close()
                        controller.command(id)
                    }
            }
            fnId == 837 -> {
                // Unlike 839, the command runs at once, and the notice offers an undo afterwards.
                // contextMenu -1 clears the open menu.
                uiState.contextMenu = -1
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                controller.command(id)
                notice(
                    uiState,
                    tag,
                    noticeContext,
                    "Listo. Si quieres el texto anterior, toca Deshacer.",
                    "Done. If you want the previous text, tap Undo.",
                )
                uiState.noticeAction = label(tag, noticeContext, "Deshacer", "Undo") to { controller.command("undo") }
            }
            fnId == 835 ||
                fnId == 1253
            -> {
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                controller.command(id)
            }
            fnId == 1271 -> {
                uiState.page = if (uiState.editing) EditorPage.Editing else EditorPage.Reading
                // value true means the user already confirmed. Anything else only raises the
                // confirmation flag, and nothing is deleted yet.
                if (value == true) {
                    controller.command(id)
                } else {
                    uiState.confirmAudioDelete = true
                }
            }
            fnId == 135 || fnId == 1257 -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
            }
            fnId == 162 -> {
                uiState.outlineRead = false
                controller.command("outline")
                uiState.page = EditorPage.Outline
            }
            fnId == 204 -> {
                // Each call toggles full screen; the function number itself is passed to the
                // "gallery" command.
                uiState.viewerFullScreen = !uiState.viewerFullScreen
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId == 199 -> {
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId in 200..203 -> {
                uiState.page = EditorPage.Viewer
                controller.command("gallery", fnId, options)
            }
            fnId == 1254 ||
                fnId == 836 ||
                fnId == 1258
            -> {
                uiState.editing = true
                uiState.page = EditorPage.Editing
                controller.command(id)
            }
            // Numbered functions this editor does not offer are ignored, except AND-53 to AND-71.
            fnId != null && functions.none { it.id == id } && fnId !in 53..71 -> Unit
            // Branches from here down are reached only when the function is offered in functions,
            // or its number is in 53..71. The branches above run whether or not it is offered.
            fnId == 137 && value is String ->
                onEmbed.value?.invoke("cover", "gradient:$value")
            // Cover (138) and icon (143) share the picker, and the target name tells the result
            // handler where to embed it.
            fnId == 138 -> pickPicture(
                pictureLauncher,
                pendingPick,
                uiState,
                tag,
                noticeContext,
                "cover",
            )
            fnId == 143 -> pickPicture(
                pictureLauncher,
                pendingPick,
                uiState,
                tag,
                noticeContext,
                "icon",
            )
            fnId == 140 -> uiState.page = EditorPage.CoverFrame
            id == "coverFrame" && value is String -> onEmbed.value?.invoke("cover", value)
            // Passing null to onEmbed removes the cover (141) or the icon (144).
            fnId == 141 -> onEmbed.value?.invoke("cover", null)
            fnId == 144 -> onEmbed.value?.invoke("icon", null)
            // Functions that first ask for a value open the input sheet with a default.
            fnId != null && fnId in setOf(
                76, 84, 85, 93, 94, 139, 142, 171, 173, 175, 181, 182, 183, 184, 185, 186,
                187, 188, 189, 190, 191, 192, 196, 198, 1260, 1262, 1263, 1264,
            ) -> {
                // If no offered function matches, act returns here without opening the input
                // sheet.
                uiState.inputFunction = functions.firstOrNull { it.id == id } ?: return
                // The choice is reset so a previous sheet's selection does not carry over.
                uiState.inputChoice = 0
                // Only these numbers get a prefilled value; for example 84 starts at "16px", and
                // all others start empty.
                uiState.input = when (fnId) {
                    76 -> "2"
                    196 -> "320"
                    1260 -> "typescript"
                    84 -> "16px"
                    85 -> "normal"
                    else -> ""
                }
                // For 94, link info is requested as the sheet opens, so uiState.link is filled
                // before the input handler above sends it as the range.
                if (fnId == 94) controller.command("linkInfo")
            }
            else -> controller.command(id, value, options)
        }
    } catch (error: Exception) {
        // Only exceptions thrown while a branch runs land here, including bad indexes, missing
        // JSON keys and failed checks.
        Log.e("EntityEditor", "Action failed", error)
        fail(
            uiState,
            tag,
            noticeContext,
            "No se pudo completar la acción. Lo escrito sigue guardado.",
            "Could not complete the action. What you wrote stays saved.",
        )
    }
}
