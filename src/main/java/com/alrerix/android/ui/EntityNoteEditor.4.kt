/*
 * Shared pieces for entity editor screens: a per-account journal file, a body preview, the header
 * bar and a trimmed editor function list. The header is one row holding a back icon, a context and
 * title column, and action icons whose callbacks the caller supplies.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.net.NotesRepository
import org.json.JSONException
import java.io.File
import java.io.IOException

/**
 * Screens and ids that entityEditorFunctions removes from the list; "portada" is kept only when
 * the cover flag is set.
 */
private val NOTE_ONLY_SCREENS = setOf("portada", "propiedades", "paneles", "conflicto", "enlazar")
private val NOTE_ONLY_IDS = setOf(
    "AND-073", "AND-074", "AND-083", "AND-084", "AND-085", "AND-086",
    "AND-133", "AND-136", "AND-195", "AND-845", "AND-846", "AND-847",
)

/**
 * The account key is passed as a non-null string through orEmpty, so a missing account still
 * yields a file path rather than null.
 */
internal fun entityJournalFile(context: Context, kind: String, id: String): File =
    EntityJournals.file(context, NotesRepository.account(context)?.key().orEmpty(), kind, id)

/**
 * Delegates to notePreview, with a default cap of 400.
 */
internal fun entityBodyPreview(body: String, max: Int = 400): String = notePreview(body, max)

@Composable
internal fun EntityEditorHeader(
    context: String,
    title: String,
    onBack: () -> Unit,
    onVersions: () -> Unit,
    onAssistant: () -> Unit,
    onEdit: () -> Unit,
    onMore: (() -> Unit)? = null,
    showTitle: Boolean = true,
) {
    val p = LocalNotesPalette.current
    // The row is at least 56dp tall, and the column's weight(1f) takes the free width so the icons
    // sit at the end.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp, end = 6.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TouchIcon("arrow_back", t(L.Back), color = p.text, size = 24, onClick = onBack)
        Column(Modifier.weight(1f)) {
            // Without a title, this context line is the only text, so it is drawn at 13 in p.sec
            // instead of 12 in p.ter.
            NText(context, if (showTitle) 12 else 13, if (showTitle) p.ter else p.sec, maxLines = 1)
            if (showTitle) NText(noteTitle(title), 15, weight = androidx.compose.ui.text.font.FontWeight.SemiBold, maxLines = 2, lineHeight = 19f)
        }
        TouchIcon("history", et("Versiones", "Versions"), onClick = onVersions)
        TouchIcon("auto_awesome", et("Pedir ayuda a tu IA", "Ask your AI for help"), color = p.ai, onClick = onAssistant)
        TouchIcon("edit", et("Editar", "Edit"), onClick = onEdit)
        // The more icon appears only when a callback is given.
        if (onMore != null) TouchIcon("more_horiz", t(L.More), onClick = onMore)
    }
}

// Drops note-only functions; a cover entity keeps the cover screen.
@Throws(IOException::class, JSONException::class)
internal fun entityEditorFunctions(context: Context, cover: Boolean = false): List<EditorFunction> =
    editorFunctions(context)
        .filterNot { it.screen in NOTE_ONLY_SCREENS && !(cover && it.screen == "portada") }
        .filterNot { it.id in NOTE_ONLY_IDS }
