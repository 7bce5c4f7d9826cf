/*
 * Prepares note text for an AI grammar review and maps the model's answer back onto the editor.
 * grammarSource joins blocks into one capped string and records where each block starts, as
 * pieces. grammarIssues reads the model's JSON. grammarMarks finds each issue's text in that same
 * GrammarSource and turns string offsets back into block positions through the pieces, so both
 * steps must use one source. GrammarSheet shows the review sheet from editor state and reports
 * every user action through onAction.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

const val GRAMMAR_MAX_CHARS = 12000
private const val GRAMMAR_MAX_WORDS = 500
private const val GRAMMAR_MAX_WORD_CHARS = 60

/** Page blocks joined with newlines, capped at [limit] characters. */
fun grammarSource(
    blocks: List<SpellBlock>,
    limit: Int = GRAMMAR_MAX_CHARS,
): GrammarSource {
    val text = StringBuilder()
    val pieces = mutableListOf<GrammarPiece>()
    var truncated = false
    for (block in blocks) {
        if (text.isNotEmpty()) {
            // The check runs before the separator is appended, so no block can start with zero
            // room; with limit 10 and 9 characters already taken, 9 + 1 >= 10 stops here.
            if (text.length + 1 >= limit) {
                truncated = true
                break
            }
            text.append('\n')
        }
        // Room is always at least 1 at this point; with limit 12000 and a first block of 11998
        // characters, the newline brings the length to 11999 and the second block keeps 1
        // character.
        val room = limit - text.length
        var piece = block.text
        if (piece.length > room) {
            piece = piece.take(room)
            // Never leave half of a surrogate pair at the cut.
            if (piece.isNotEmpty() && Character.isHighSurrogate(piece.last())) {
                piece = piece.dropLast(1)
            }
            truncated = true
        }
        // The piece keeps its original text, object glyphs included, while the model sees spaces;
        // the swap is one character for one, so offsets still line up.
        pieces.add(GrammarPiece(block.pos, text.length, piece))
        // Object placeholders (images) go to the model as spaces.
        text.append(piece.replace('\uFFFC', ' '))
        if (truncated) break
    }
    return GrammarSource(text.toString(), truncated, pieces)
}

/** Custom dictionary entries that appear in the text, capped at [GRAMMAR_MAX_WORDS]. */
fun grammarWords(text: String, dictionary: List<String>): List<String> {
    // Matching is a case-insensitive substring test, so an entry found inside a longer word also
    // counts.
    val haystack = text.lowercase()
    // Trimming happens before distinct, so " foo" and "foo" collapse, but distinct is
    // case-sensitive and keeps both "Foo" and "foo"; the cap applies after filtering.
    return dictionary
        .map { it.trim() }
        .filter { word ->
            word.isNotEmpty() && word.length <= GRAMMAR_MAX_WORD_CHARS &&
                haystack.contains(word.lowercase())
        }
        .distinct()
        .take(GRAMMAR_MAX_WORDS)
}

/** Parses the `issues` array; any kind other than style counts as grammar. */
fun grammarIssues(answer: JSONObject): List<GrammarIssue> {
    // A missing issues array yields an empty list, entries that are not objects are dropped, and
    // absent fields become empty strings through optString.
    val issues = answer.optJSONArray("issues") ?: JSONArray()
    return (0 until issues.length()).mapNotNull { index ->
        issues.optJSONObject(index)
    }.map { item ->
        GrammarIssue(
            find = item.optString("find"),
            replace = item.optString("replace"),
            kind = if (item.optString("kind") == "style") "style" else "grammar",
            note = item.optString("note"),
        )
    }
}

/**
 * Turns issues into inline marks. The model has no offsets, so find strings
 * resolve against the source by ordered search; a match must lie inside one
 * piece, must not overlap an earlier mark, and must not cover an object glyph
 * (images).
 */
fun grammarMarks(source: GrammarSource, issues: List<GrammarIssue>): List<GrammarMark> {
    val taken = mutableListOf<IntRange>()
    return issues.mapNotNull { issue ->
        if (issue.find.isEmpty() || issue.find == issue.replace) return@mapNotNull null
        var from = 0
        while (true) {
            val start = source.text.indexOf(issue.find, startIndex = from)
            if (start < 0) return@mapNotNull null
            val end = start + issue.find.length
            // Pieces are in ascending start order, so the last one starting at or before the match
            // holds it; a match that runs past its piece, across a newline, fails the end check.
            val piece = source.pieces.lastOrNull { it.start <= start }
            if (piece != null && end <= piece.start + piece.text.length &&
                taken.none { start <= it.last && end > it.first }
            ) {
                // The text is read from the piece, not the model-facing string, so object glyphs
                // are still visible here.
                val glyphs = piece.text.substring(start - piece.start, end - piece.start)
                if ('\uFFFC' !in glyphs) {
                    taken.add(start until end)
                    return@mapNotNull GrammarMark(
                        piece.pos + (start - piece.start),
                        piece.pos + (end - piece.start),
                        glyphs,
                        issue.replace,
                        issue.kind,
                        issue.note,
                    )
                }
            }
            // A rejected occurrence restarts the search one character later, so a later copy can
            // still be used; issues run in order, and earlier ones claim text first.
            from = start + 1
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }
}

/** Rounds up to whole credits, at least 1; non-finite input counts as 1. */
fun grammarCredits(creditsMax: Double): Int =
    if (creditsMax.isFinite()) ceil(creditsMax).toInt().coerceAtLeast(1) else 1

@Composable
fun GrammarSheet(
    state: EditorUiState,
    onAction: (String, Any?, JSONObject) -> Unit,
) {
    // Nothing is drawn while no grammar review is active.
    val grammar = state.grammar ?: return
    val palette = LocalNotesPalette.current
    HalfSheet(
        title = et("Revisar gramática y estilo", "Review grammar and style"),
        onDismiss = { onAction("grammarCancel", null, JSONObject()) },
    ) {
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NText(
                if (grammar.selection) {
                    et(
                        "La IA lee el texto seleccionado y marca lo que se puede mejorar. " +
                            "Nada cambia hasta que aceptes cada sugerencia.",
                        "The AI reads the selected text and marks what can be better. " +
                            "Nothing changes until you accept each suggestion.",
                    )
                } else {
                    et(
                        "La IA lee la nota y marca lo que se puede mejorar. " +
                            "Nada cambia hasta que aceptes cada sugerencia.",
                        "The AI reads the note and marks what can be better. " +
                            "Nothing changes until you accept each suggestion.",
                    )
                },
                size = 14,
                color = palette.sec,
            )
            // The 12,000 in this message matches the default cap used by grammarSource.
            if (grammar.truncated) {
                NText(
                    et(
                        "El texto es largo. Solo se revisan los primeros 12.000 caracteres.",
                        "The text is long. Only the first 12,000 characters are reviewed.",
                    ),
                    size = 13,
                    color = palette.warn,
                )
            }
        }
        // The button is enabled only after the cost is known and while no review is running; until
        // then the label says the cost is being worked out.
        CaptureCta(
            when {
                grammar.running -> et("Revisando…", "Reviewing…")
                else -> et("Revisar", "Review")
            },
            "grammarRun",
            { onAction(it, null, JSONObject()) },
            grammar.credits != null && !grammar.running,
            grammar.credits?.let { creditsLabel(it.toInt()) }
                ?: et("Calculando el costo…", "Working out the cost…"),
        )
    }
}
