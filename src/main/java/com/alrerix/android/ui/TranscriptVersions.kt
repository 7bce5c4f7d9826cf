/*
 * Finds one transcription block inside a stored editor version's HTML by scanning section open and
 * close tags, then lists the block's distinct earlier wordings for the Versions picker.
 * transcriptVersions goes through the versions newest first. For each one it calls
 * transcriptSection to cut out the block and transcriptText to reduce it to plain words, which are
 * then compared. TranscriptVersionsMenu shows the resulting list from state.transcriptVersions and
 * stores the picked id in state.transcriptVersion.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.local.EditorVersion

/** Pulls one transcription block's section out of a stored editor version,
 * plus the audio link that followed it. A small scan over the section tags
 * is all it takes. */
private val sectionTag = Regex("<(/?)section\\b[^>]*>", RegexOption.IGNORE_CASE)
/**
 * The ^ anchors at the start of whatever text is searched, so only a link right after the
 * section's closing tag counts, with leading whitespace allowed.
 */
private val audioLink = Regex("^\\s*\\[Audio]\\(<?https?://[^)\\s>]+>?\\)")

private fun isTranscription(tag: String) =
    "wa-transcription-block" in tag || "data-alrerix-block=\"transcription\"" in tag

/**
 * Returns the text from the block's opening tag through its matching closing tag, paired with the
 * trimmed audio link or null. The whole result is null when no opener matches or the matched
 * section never closes.
 */
fun transcriptSection(body: String, blockId: String, ordinal: Int): Pair<String, String?>? {
    var innerStart = -1
    var depth = 0
    var passed = 0
    for (m in sectionTag.findAll(body)) {
        val tag = m.value
        if (innerStart < 0) {
            // Until the block is found, closing tags and openers of other kinds of section are
            // ignored.
            if (m.groupValues[1].isNotEmpty() || !isTranscription(tag)) continue
            val id = Regex("""\sdata-block-id="([^"]*)"""").find(tag)?.groupValues?.get(1).orEmpty()
            // passed counts every transcription opener, including ones that have an id, but only
            // an opener without an id can match by position. For example, ordinal 2 over the
            // openers [no id, id "x", no id] picks the third one.
            val wanted = if (blockId.isNotBlank()) id == blockId else id.isBlank() && passed == ordinal
            passed++
            if (wanted) {
                innerStart = m.range.first
                depth = 1
            }
            continue
        }
        // Every section tag nested inside the block moves the depth, whatever its kind. For
        // example, with the block open, an inner opener takes depth to 2, its close returns it to
        // 1, and the block's own close returns it to 0.
        depth += if (m.groupValues[1].isEmpty()) 1 else -1
        if (depth == 0) {
            // end is exclusive: it is the index just past the closing tag's '>'.
            val end = m.range.last + 1
            val audio = audioLink.find(body.substring(end))?.value?.trim()
            return body.substring(innerStart, end) to audio
        }
    }
    return null
}

/** The words of a block's HTML, tags dropped and common entities decoded. */
fun transcriptText(section: String) = section
    .replace(Regex("<[^>]+>"), " ")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
    .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
    .replace(Regex("\\s+"), " ").trim()

private fun transcriptionCount(body: String) = sectionTag.findAll(body)
    .count { it.groupValues[1].isEmpty() && isTranscription(it.value) }

/**
 * The versions in which this block read differently, newest first, one per
 * different wording. A block WITHOUT an id is told apart by position: only the
 * versions with the same number of transcription blocks are its own history.
 */
fun transcriptVersions(
    current: String,
    versions: List<Pair<EditorVersion, String>>,
    blockId: String,
    ordinal: Int,
): List<TranscriptVersion> {
    val currentCount = transcriptionCount(current)
    val out = ArrayList<TranscriptVersion>()
    for ((version, body) in versions.sortedByDescending { it.first.createdAt }) {
        // Position is only meaningful when a version has the same number of transcription blocks
        // as the current body.
        if (blockId.isBlank() && transcriptionCount(body) != currentCount) continue
        val (inner, audio) = transcriptSection(body, blockId, ordinal) ?: continue
        val text = transcriptText(inner)
        // Versions are sorted newest first, so the first one kept for each wording is its newest.
        if (out.any { it.text == text }) continue
        out += TranscriptVersion(version, inner, text, audio)
    }
    return out
}

/**
 * The transcript's Versions picker: an optional row that links back to the
 * original, then one row per version. Picking a version selects it (picking it
 * again deselects it); from there it can be restored or copied to a new note.
 */
@Composable
fun ColumnScope.TranscriptVersionsMenu(
    state: EditorUiState,
    showLink: Boolean,
    row: @Composable (Int, String, String, String?, (() -> Unit)?) -> Unit,
) {
    val nq = LocalNotesPalette.current
    if (showLink) row(
        837, "link",
        et("Volver a vincular con el original", "Link back to the original"),
        et("Vuelve al último texto que coincidía con el audio", "Goes back to the last text that matched the audio"),
        null,
    )
    // null means the versions are still being looked up. An empty list means there are none.
    val found = state.transcriptVersions
    if (found == null) {
        NText(
            et("Buscando las versiones…", "Looking for the versions…"),
            fontSize = 14, color = nq.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
        return
    }
    if (found.isEmpty()) {
        NText(
            et(
                "Esta transcripción aún no tiene versiones anteriores. Usa Guardar versión para guardar la de ahora.",
                "This transcript has no earlier versions yet. Use Save version to keep the current one.",
            ),
            fontSize = 14, lineHeight = 20f, color = nq.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
        return
    }
    for (version in found) {
        // Selection is tracked by id, so only one version row can be expanded at a time.
        val isCurrent = state.transcriptVersion == version.id
        val origin = versionOrigin(version.version).first
        Column(
            Modifier.background(if (isCurrent) nq.tint else nq.raised),
        ) {
            MenuRow(
                "history", relativeDate(version.version.createdAt.toString()),
                detail = "$origin · ${version.text.take(90)}",
            ) {
                // Picking the selected row again clears the selection, which hides its restore and
                // new-note rows.
                state.transcriptVersion = if (isCurrent) null else version.id
            }
            if (isCurrent) {
                row(
                    846, "restore",
                    et("Restaurar esta versión", "Restore this version"),
                    et("La de ahora queda guardada en Versiones", "The current one is kept in Versions"),
                    null,
                )
                row(847, "note_add", et("Como nota nueva", "As a new note"), null, null)
            }
        }
    }
}

/** Who made [version], with an icon for it: the assistant, the person, or an automatic save. */
@Composable
private fun versionOrigin(version: EditorVersion): Pair<String, String> = when (version.origin) {
    "assistant" -> et("Asistente", "Assistant") to "auto_awesome"
    "manual" -> et("Guardada", "Saved") to "person"
    else -> et("Automática", "Automatic") to "history"
}

/** One row of the versions picker: [icon], [title] and an optional [detail] under it. */
@Composable
private fun MenuRow(icon: String, title: String, detail: String? = null, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 20, palette.sec)
        Column(Modifier.weight(1f)) {
            NText(title, 15, palette.text, FontWeight.Medium)
            if (detail != null) NText(detail, 12, palette.ter, maxLines = 2)
        }
    }
}
