/*
 * Routes each event object posted by the editor web view, chosen by its "type" string, to one of
 * three kinds of work: changing the shared EditorUiState, sending a command back through the
 * controller, or starting a native side effect such as clipboard writes, transcript audio,
 * attachment opening or assistant calls. The state fields set here decide which EditorPage is
 * shown, so several branches set the page together with the fields that page reads. Coroutine work
 * is launched on the given scope and not awaited, so the handler returns before it finishes. Event
 * types that match no branch are ignored.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrerix.android.assistant.AssistantEditorBridge
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file holds one part of a larger Kotlin file. The part here is the handler that
// routes each named event sent from the editor's web view to the matching state change
// or side effect. These members are declared in other parts and are used here:
//   fun label(tag: String, context: Context, es: String, en: String, vararg args: Any): String
//   fun notice(state: EditorUiState, tag: String, context: Context, es: String, en: String)
//   fun fail(state: EditorUiState, tag: String, context: Context, es: String, en: String)

/** One named event from the editor WebView changes state or starts a native action. */
private fun handleEditorEvent(
    controller: EditorController,
    palette: NotesPalette,
    state: EditorUiState,
    spelling: NoteSpelling,
    clipLabel: String,
    noticeContext: Context,
    context: Context,
    host: TranscriptAudioHost,
    scope: CoroutineScope,
    session: EntityBodySession,
    changedFlag: MutableState<Boolean>,
    onAssistantContext: (String, String, String) -> Unit,
    onNativeAction: (String, String?, JSONObject) -> Unit,
    flushTag: String,
    tag: String,
    event: JSONObject,
) {
    // optString yields an empty string when "type" is absent, which matches no branch, so such an
    // event does nothing.
    when (event.optString("type")) {
        "ready" -> {
            // Theme, skin and edit mode are read from the current palette and state whenever the
            // page reports ready, so a freshly loaded page matches the native side.
            controller.command("theme", palette.dark)
            controller.command("skin", extra = editorSkin(palette))
            controller.command("editable", state.editing)
        }

        "saved" -> state.saved = true
        // Usage changes need no handling here.
        "usageChanged" -> {}
        "changed" -> {
            // An edit marks the note unsaved and raises changedFlag; only a later "saved" event
            // sets saved back to true.
            state.saved = false
            changedFlag.value = true
        }

        "assistantContext" -> if (!event.optBoolean("inspector")) {
            // Events flagged as coming from the inspector are dropped, and missing fields arrive
            // as empty strings.
            onAssistantContext(event.optString("body"), event.optString("selection"), event.optString("action")) }

        "nativeAction" -> {
            // Unlike the opt reads elsewhere, getString throws JSONException if "id" is missing;
            // the action always receives a null second argument and an empty object.
            val id = event.getString("id")
            onNativeAction(id, null, JSONObject())
        }

        "context" -> {
            state.imageDrawing = event.optBoolean("drawing")
            // Any open context menu index is cleared with -1 before the new page is chosen.
            state.contextMenu = -1
            state.blockNode = event.optString("node")
            state.blockLevel = event.optInt("level")
            state.transcriptContext(event)
            // For example, kind "image" selects Image, while any unlisted kind, including an empty
            // one, selects Block.
            state.page = when (event.optString("kind")) {
                "table" -> EditorPage.Table
                "image" -> EditorPage.Image
                "transcription" -> EditorPage.Transcript
                else -> EditorPage.Block
            }
            // The selection ring is shown only for block and table pages, not for image or
            // transcript ones.
            if (state.page in listOf(EditorPage.Block, EditorPage.Table)) {
                controller.command("ring", true)
            }
        }

        "transcriptAudio" -> host.onEvent(event)
        "search" -> {
            state.searchCount = event.optInt("count")
            state.searchIndex = event.optInt("index")
        }

        "selection" -> {
            val text = event.optString("text"); state.selectionText = text
            state.selectionSpell = event.optJSONObject("spell")?.let(spelling::card)
            val rect = event.optJSONObject("rect")
            // With rect {top: 12.5, bottom: 40} these become 12.5f and 40f; with no rect, top
            // stays null but bottom becomes 0f.
            state.selectionTop = rect?.optDouble("top")?.toFloat()
            state.selectionBottom = rect?.optDouble("bottom")?.toFloat() ?: 0f
        }

        "clipboard" -> {
            val text = event.optString("text"); val html = event.optString("html")
            val clip = context.getSystemService(ClipboardManager::class.java)
            // A non-empty html value gives an HTML clip that carries the text as its plain form;
            // otherwise only plain text is copied.
            clip.setPrimaryClip(if (html.isNotEmpty()) ClipData.newHtmlText(clipLabel, text, html)
                else ClipData.newPlainText(clipLabel, text))
            // For a cut, the from/to range goes back as "cutCommitted" only after the clip is set;
            // getInt throws if either key is missing.
            if (event.optBoolean("cut")) controller.command("cutCommitted",
                extra = JSONObject().put("from", event.getInt("from")).put("to", event.getInt("to")))
        }

        "spellCheck" -> spelling.check(event)
        "spelling" -> {state.spelling = spelling.card(event); state.page = EditorPage.Spelling}
        "link" -> {
            state.spelling = null; state.link = event
            // When the active input function has this id, the link's href fills the input instead
            // of opening the link page.
            if (state.inputFunction?.id == "AND-094") {
                state.input = event.optString("href")
            } else {
                state.page = EditorPage.Spelling
            }
        }

        "editAt" -> {state.editing = true; state.page = EditorPage.Editing; editorKeyboard(controller.view, true)}
        "titleChanged" -> state.draftTitle = event.optString("title")

        "drawing" -> {
            // Only opening a drawing moves to the Editing page; closing one leaves the page as it
            // was.
            state.drawing = event.optBoolean("open"); if (state.drawing) state.page = EditorPage.Editing
        }

        "outline" -> {state.outline = event.getJSONArray("items").outlineHeadings(); state.outlineRead = true}
        "diff" -> state.diffSegments = event.optJSONArray("segments") ?: JSONArray()
        "flushed" -> flushAnswered(state, event.optString("error").ifBlank { null }, flushTag)
        "attachment" -> scope.launch { openAttachment(event, context, state, tag, noticeContext) }
        "noteFile" -> scope.launch { openNoteFile(context, event, state, tag, noticeContext) }

        "gallery" -> state.galleryLabel = label(tag, noticeContext,
            "{1} de {0}", "{1} of {0}", event.getInt("total"),
            event.getInt("index"))

        "assistantCall" -> if (event.optBoolean("cancel")) {
            // A cancel request stops the assistant call with the given id instead of starting a
            // new one.
            AssistantEditorBridge.cancel(event.getString("id"))
        } else {
            scope.launch { startAssistantCall(controller, context, event) }
        }

        "galleryUnavailable" -> {
            state.viewerFullScreen = false
            state.page = EditorPage.Reading
        }

        "error" -> {
            // durability defaults to true, so an error without that key marks the note unsaved;
            // only an explicit false reaches the message checks.
            if (event.optBoolean("durability", true)) state.saved = false
            else if (event.optString("message") == "selection_crosses_transcript") {
                notice(state, tag, noticeContext,
                    "La selección cruza turnos. Elige un turno o párrafo.",
                    "Selection spans turns. Pick one turn or paragraph.")
            } else {
                fail(state, tag, noticeContext,
                    "No se pudo completar la acción. Revisa la selección o el archivo.",
                    "Could not complete the action. Check the selection or file.")
            }
        }

        "recovered" -> fail(state, tag, noticeContext,
            "No se pudo rehacer la última edición. Se abrió con lo último que quedó guardado.",
            "The last edit could not be rebuilt. It opened with what was last saved.")

        "rendererGone" -> {
            notice(state, tag, noticeContext,
                "El editor se reinició. Lo escrito sigue guardado.",
                "The editor restarted. What you wrote is kept.")
            // The user is told first, then the session restarts; a later "ready" event resends
            // theme, skin and edit mode.
            session.restart()
        }

        "format" -> {
            // Ids become a set, so duplicates collapse: ["bold","bold","italic"] gives {bold,
            // italic}.
            val ids = event.getJSONArray("ids"); state.activeFormats = (0 until ids.length()).map(ids::getString).toSet()
            // The whole event is kept as formatInfo, and a missing undo or redo flag reads as
            // false.
            state.formatInfo = event; state.canUndo = event.optBoolean("undo"); state.canRedo = event.optBoolean("redo")
        }
    }
}
