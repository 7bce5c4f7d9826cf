/*
 * Holds the note editor's transient UI state as Compose snapshot state, so composables that read a
 * property recompose when it changes. Most members are independent flags, tab indices, counters
 * and JSON payloads that event handlers assign directly. The notice text, its optional action
 * button and its error flag are linked: assigning a different notice text clears the other two, so
 * callers that need an action or the error flag must set the text first. transcriptContext fills
 * all transcript fields from one event and drops any previously loaded versions.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.net.Note
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transient UI/selection state for the note editor.
 */
class EditorUiState(initial: EditorPage = EditorPage.Reading) {
    var selectionText by mutableStateOf("")

    // ─── Reading/Editing page ─────────────────────────────────────────────────────────────────
    var page by mutableStateOf(initial)
    /**
     * Derived from the initial page only at construction; open() later changes page without
     * touching editing, so callers keep the two in step themselves.
     */
    var editing by mutableStateOf(initial == EditorPage.Editing)
    /** The formatting pane's active tab. */
    var formatTab by mutableIntStateOf(0)
    /** Formats active at the current caret. */
    var activeFormats by mutableStateOf(emptySet<String>())
    var coverTab by mutableIntStateOf(0)
    var tableTab by mutableIntStateOf(0)
    var draggingBlock by mutableStateOf(false)
    var viewerFullScreen by mutableStateOf(false)
    var galleryLabel by mutableStateOf("")
    var imageCrop by mutableStateOf<JSONObject?>(null)
    var drawing by mutableStateOf(false)
    var imageDrawing by mutableStateOf(false)
    var diffLeft by mutableStateOf(org.json.JSONArray())
    var diffRight by mutableStateOf(org.json.JSONArray())
    var query by mutableStateOf("")
    var replacement by mutableStateOf("")
    var searchCount by mutableIntStateOf(0)
    var searchIndex by mutableIntStateOf(0)
    var selectedVersion by mutableIntStateOf(0)
    var tagIndex by mutableIntStateOf(0)
    var tagRelated by mutableStateOf<List<Note>>(emptyList())
    var styleIndex by mutableIntStateOf(0)
    var searchStyles by mutableStateOf(false)
    var manageStyles by mutableStateOf(false)
    var manageTags by mutableStateOf(false)
    var manageProperties by mutableStateOf(false)
    var presetOperations by mutableStateOf(org.json.JSONArray())
    var draftTitle by mutableStateOf<String?>(null)
    // Counter of local writes.
    var localWrites by mutableIntStateOf(0)
    var saved by mutableStateOf(false)
    var pickPanel by mutableStateOf(false)
    var linkingRelation by mutableStateOf(false)
    var showProperties by mutableStateOf(false)
    var propertyRequest by mutableStateOf<String?>(null)
    var propertyDetails by mutableStateOf(false)
    var inputFunction by mutableStateOf<EditorFunction?>(null)
    var input by mutableStateOf("")
    var inputChoice by mutableIntStateOf(0)
    var propertyOptions by mutableStateOf("")
    var nativeSaveError by mutableStateOf("")
    var outline by mutableStateOf(emptyList<com.alrerix.android.ui.OutlineHeading>())
    var outlineRead by mutableStateOf(false)
    var link by mutableStateOf<JSONObject?>(null)
    var spelling by mutableStateOf<JSONObject?>(null)
    var grammar by mutableStateOf<com.alrerix.android.ui.GrammarOffer?>(null)
    var selectionSpell by mutableStateOf<JSONObject?>(null)
    private var noticeText by mutableStateOf("")
    /** Visible editor feedback. Changing the text clears the action and the error flag. */
    var notice: String
        get() = noticeText
        set(value) {
            // Only a different text resets the extras, so re-assigning the same text keeps them:
            // after fail("x"), assigning notice = "x" leaves noticeError true.
            if (value != noticeText) {
                noticeAction = null
                noticeError = false
            }
            noticeText = value
        }
    /** Optional button label and action shown with the notice. */
    var noticeAction by mutableStateOf<Pair<String, () -> Unit>?>(null)
    /** Set by [fail]; cleared when the notice text changes. */
    var noticeError by mutableStateOf(false)
        /**
         * Private setter, so only fail raises the flag and only the notice setter clears it.
         */
        private set

    fun fail(text: String) {
        // The text must be set before the flag, because the setter clears noticeError whenever the
        // text changes: going from "" to fail("Save failed") first clears it, then the next line
        // sets it to true.
        notice = text
        noticeError = true
    }

    /** Runs [replace] through [keep], then shows [done] with an [undoLabel] button bound to the undo action. */
    fun replaceKeeping(keep: ((() -> Unit) -> Unit) -> Unit, replace: () -> Unit, done: String, undoLabel: String) {
        // keep is handed a callback and calls it with an undo action; replace runs inside that
        // callback, so the notice appears only if and when keep invokes it.
        keep { undo ->
            replace()
            // The text goes first because the setter would otherwise clear the undo action
            // assigned on the next line.
            notice = done
            noticeAction = undoLabel to undo
        }
    }
    var confirmDiscard by mutableStateOf(false)
    var sideTab by mutableIntStateOf(0)          // which panel tab the pane shows
    /**
     * A plain var holding a snapshot list, so adding or removing ids is observed, but assigning a
     * new list to the property is not.
     */
    var panelIds = mutableStateListOf<String>()  // open panels in order
    var activePanel by mutableIntStateOf(0)
    var panelFraction by mutableFloatStateOf(0.5f)
    var afterFlush by mutableStateOf<(() -> Unit)?>(null)  // action deferred past saving one note
    var flushFailed by mutableStateOf(false)     // a note couldn't be flushed
    var canUndo by mutableStateOf(false)
    var canRedo by mutableStateOf(false)
    var selectionTop by mutableStateOf<Float?>(null)
    /** Bottommost caret-or-selection end in viewport px. */
    var selectionBottom by mutableFloatStateOf(0f)
    /** Top of the transcript anchor; -1 when unset. */
    var transcriptTop by mutableFloatStateOf(-1f)
    /** A new note is being created. */
    var creatingNote by mutableStateOf(false)
    var blockNode by mutableStateOf("")
    var blockLevel by mutableIntStateOf(0)
    var contextMenu by mutableIntStateOf(-1)
    var transcriptSource by mutableStateOf("")
    var transcriptBilingual by mutableStateOf(false)
    var transcriptOriginalsHidden by mutableStateOf(false)
    var transcriptUnlinked by mutableStateOf(false)
    var transcriptAudioDeleted by mutableStateOf(false)
    var confirmAudioDelete by mutableStateOf(false)
    var transcriptBlockId by mutableStateOf("")
    var transcriptOrdinal by mutableIntStateOf(-1)
    var transcriptRelink by mutableStateOf(false)
    var transcriptVersions by mutableStateOf<List<TranscriptVersion>?>(null)
    var transcriptVersion by mutableStateOf<String?>(null)
    var player by mutableStateOf<TranscriptPlayer?>(null)

    // ─── Right panel ──────────────────────────────────────────────────────────────────────────
    var formatInfo by mutableStateOf(JSONObject())
    var wiki by mutableStateOf<JSONObject?>(null)
    var linkTab by mutableIntStateOf(0)
    var diffSegments by mutableStateOf(org.json.JSONArray())
    var transcribeChoices by mutableStateOf(false)
    var noteSheet by mutableStateOf("")
    /**
     * Plain field, not snapshot state, so assigning it never triggers recomposition.
     */
    var cardTitle = ""
    var viewerMenu by mutableStateOf(false)
    var tagDraft by mutableStateOf("")
    var tagSheet by mutableStateOf(false)
    var tagDraftColor by mutableStateOf("")

    /** Reads the transcript block context from an event and resets the loaded versions. */
    fun transcriptContext(event: JSONObject) {
        // optString yields "" for a missing key, so an event without a source leaves
        // transcriptSource empty.
        val source = event.optString("source")
        transcriptSource = source
        // Missing boolean keys read as false, which resets each flag rather than keeping the
        // previous block's value.
        transcriptBilingual = event.optBoolean("bilingual")
        transcriptOriginalsHidden = event.optBoolean("originalsHidden")
        transcriptUnlinked = event.optBoolean("unlinked")
        transcriptAudioDeleted = event.optBoolean("audioDeleted")
        transcriptBlockId = event.optString("blockId")
        // The explicit -1 default matches the initial value, so an event without an ordinal leaves
        // the same state as never having read one.
        transcriptOrdinal = event.optInt("ordinal", -1)
        transcriptRelink = event.optBoolean("relink")
        // Clearing both ensures a previous block's loaded versions and chosen version do not carry
        // over to the new transcript context.
        transcriptVersions = null
        transcriptVersion = null
    }

    /**
     * Changes only the page; editing and the other page-related fields are left as they are.
     */
    fun open(page: EditorPage) {
        this.page = page
    }
}
