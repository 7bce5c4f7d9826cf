/*
 * Converts spell-checker ranges into marks with absolute document positions, and draws a floating
 * card for the finding held in EditorUiState.spelling as a JSONObject. The card lies over a
 * transparent full-screen layer; tapping that layer clears the finding and returns to the editing
 * or reading page. The card measures its own height and places itself below or above the word,
 * using the word's top and bottom. A spelling entry lists suggestions with add and ignore rows,
 * while a grammar entry shows a diff with accept and ignore. Every choice calls onAction with an
 * action id, an optional payload and an empty JSONObject.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The misspelled words in a block as absolute document ranges. Ranges outside
 * the block text or shorter than two characters, known words, and words
 * carrying digits or the object replacement character are dropped.
 */
fun spellMarks(
    block: SpellBlock,
    ranges: List<SpellRange>,
    known: Set<String>
): List<SpellMark> = ranges.mapNotNull { range ->
    if (range.offset < 0 || range.length < 2 ||
        range.offset + range.length > block.text.length
    ) return@mapNotNull null
    // The bounds check above guarantees this substring is inside block.text, so it cannot throw.
    val word = block.text.substring(range.offset, range.offset + range.length)
    // Only the lowercased word is looked up, so known must hold lowercase entries to filter
    // anything.
    if (word.lowercase() in known) return@mapNotNull null
    if (word.any { it.isDigit() } || word.contains('\uFFFC')) return@mapNotNull null
    // Offsets are relative to the block, so block.pos is added: pos 100, offset 5, length 4 gives
    // from 105 and to 109.
    SpellMark(
        from = block.pos + range.offset,
        to = block.pos + range.offset + range.length,
        word = word,
        suggestions = range.suggestions
    )
}

/** Spelling card, or the grammar card when the entry is a grammar finding. */
@Composable
fun BoxScope.SpellingCard(state: EditorUiState, onAction: (String, Any?, JSONObject) -> Unit) {
    val palette = LocalNotesPalette.current
    // With no finding, neither the dismiss layer nor the card is drawn.
    val spelling = state.spelling ?: return
    // It is added before the card, so the card draws on top of it and only taps outside the card
    // reach this dismiss handler.
    Box(
        Modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = remember(state) {
                {
                    // Clearing the finding removes the card on the next composition, and the page
                    // follows the editing flag.
                    state.spelling = null
                    state.page = if (state.editing) EditorPage.Editing else EditorPage.Reading
                }
            }
        )
    )
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Clamp to the available height so a long suggestion list can never
        // push the card beyond the screen.
        val maxCardHeight = maxHeight
        // The card's measured height: the card sits below the word and flips
        // above it only when there is no room below.
        val heightPx = remember(spelling) { mutableIntStateOf(0) }
        // heightPx is keyed on the finding, so a new finding starts at height 0 and is placed as
        // if empty. Once onSizeChanged reports the real height, it is placed again.
        val cardHeight = with(density) { heightPx.intValue.toDp() }
        // The word's edges are read as dp values; a missing bottom falls back to 120 and a missing
        // top to 0.
        val bottom = spelling.optDouble("bottom", 120.0).toFloat().dp
        val top = spelling.optDouble("top", 0.0).toFloat().dp
        var y = bottom + 12.dp
        val above = top - 12.dp - cardHeight
        // Example with maxHeight 600, top 480, bottom 500, card 200: y is 512 and 712 overflows,
        // so above is 480-12-200=268 and is used. With top 100, above is -112, so y becomes
        // 600-200=400.
        if (y + cardHeight > maxCardHeight) {
            // Not enough room below the word: place it above, or pin it to the
            // bottom when it doesn't fit above either.
            y = if (above >= 0.dp) above else (maxCardHeight - cardHeight).coerceAtLeast(0.dp)
        }
        // heightIn caps the card at the screen height, so the inner scrolling column is what
        // shrinks when the content is tall.
        AnchoredCard(
            Modifier.padding(horizontal = 16.dp)
                .offset(y = y).fillMaxWidth()
                .heightIn(max = maxCardHeight)
                .onSizeChanged { heightPx.intValue = it.height }
                .testTag("spelling-card")
        ) {
            // A missing grammar flag reads as false and shows the spelling layout.
            if (spelling.optBoolean("grammar")) {
                GrammarCardBody(spelling, onAction)
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Symbol("spellcheck", 20, palette.warn)
                    NText(spelling.optString("word"), 15, weight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f), maxLines = 1)
                    NText(et("Ortografía", "Spelling"), 12, color = palette.ter, maxLines = 1)
                }
                // A missing suggestions array is treated as empty, which shows the no-suggestions
                // message instead.
                val suggestions = spelling.optJSONArray("suggestions") ?: JSONArray()
                // weight with fill=false lets this list take only the space it needs and scroll
                // within the height cap, so the header and the rows below stay visible.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    if (suggestions.length() == 0) {
                        NText(
                            et("No hay sugerencias para esta palabra.",
                                "There are no suggestions for this word."),
                            13, color = palette.sec,
                            modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 8.dp)
                        )
                    }
                    for (i in 0 until suggestions.length()) {
                        val word = suggestions.getString(i)
                        // Keyed on word, so each row's lambda carries its own suggestion as the
                        // payload.
                        val apply = remember(onAction, word) { { onAction("AND-120", word, JSONObject()) } }
                        MenuRow("check", word, tint = palette.primary, onClick = apply)
                    }
                }
                val addWord = et("Añadir al diccionario", "Add to dictionary")
                // This row and the ignore row send no payload and do not clear state here; closing
                // the card is left to whatever handles the action.
                val addAction = remember(onAction) { { onAction("AND-121", null, JSONObject()) } }
                MenuRow("library_add", addWord, onClick = addAction)
                val ignore = et("Ignorar", "Ignore")
                val ignoreAction = remember(onAction) { { onAction("AND-123", null, JSONObject()) } }
                MenuRow("visibility_off", ignore, onClick = ignoreAction)
            }
        }
    }
}

/** Grammar or style finding: header, optional note, strike-through diff, accept and ignore. */
@Composable
private fun ColumnScope.GrammarCardBody(spell: JSONObject, onAction: (String, Any?, JSONObject) -> Unit) {
    val palette = LocalNotesPalette.current
    // Any kind other than "style", including a missing one, is shown as grammar.
    val isStyle = spell.optString("kind") == "style"
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol(
            if (isStyle) "auto_awesome" else "spellcheck", 20,
            if (isStyle) palette.ai else palette.warn
        )
        val title = if (isStyle) et("Estilo", "Style") else et("Gramática", "Grammar")
        NText(title, 15, weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f), maxLines = 1)
    }
    Column(
        Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A missing or blank note adds no row, so the diff moves up.
        spell.optString("note").takeIf { it.isNotBlank() }?.let { note ->
            NText(note, 13, color = palette.sec)
        }
        // Strike-through diff: removed text in the error colour, replacement in the AI colour.
        Text(
            buildAnnotatedString {
                // The text to be removed is always struck through, even if it is empty.
                withStyle(SpanStyle(
                    color = palette.err, background = palette.err.copy(alpha = 0.10f),
                    textDecoration = TextDecoration.LineThrough
                )) { append(spell.optString("find")) }
                val replace = spell.optString("replace")
                // With an empty replacement only the struck text shows, which marks a deletion;
                // the space is added only when there is a replacement.
                if (replace.isNotEmpty()) {
                    append(" ")
                    withStyle(SpanStyle(color = palette.ai, background = palette.tint)) { append(replace) }
                }
            },
            Modifier.testTag("grammar-diff"),
            color = palette.text, fontSize = 14.sp, fontFamily = skinSans, lineHeight = 21.sp
        )
    }
    val accept = et("Aceptar", "Accept")
    // Accept sends no payload, so the handler must take the replacement from its own state.
    val acceptAction = remember(onAction) { { onAction("AND-122", null, JSONObject()) } }
    MenuRow("check", accept, tint = palette.primary, onClick = acceptAction)
    val ignore = et("Ignorar", "Ignore")
    // Same action id and null payload as the spelling card's ignore row, so both kinds of finding
    // are ignored through one path.
    val ignoreAction = remember(onAction) { { onAction("AND-123", null, JSONObject()) } }
    MenuRow("visibility_off", ignore, onClick = ignoreAction)
}
