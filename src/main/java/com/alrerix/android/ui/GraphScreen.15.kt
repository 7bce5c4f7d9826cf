/*
 * Draws the floating controls over the graph canvas and the helper that renders graph icons.
 * GraphCanvasButtons stacks three buttons: one opens the gesture guide, one jumps to the last
 * note, and one frames the whole graph. Each button reads or changes GraphState and hands its work
 * to GraphActions or to the camera motion. GraphSymbol draws names found in GraphGlyphs as one
 * font character and passes every other name to Symbol.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

// Icons drawn as Material Symbols font codepoints instead of through Symbol.
private val GraphGlyphs = mapOf(
    "drag_pan" to 0xF71E,
    "pinch_zoom_in" to 0xF1FA,
    "pan_tool" to 0xE925,
    "route" to 0xEACD,
)

/**
 * Each button is a 48dp square, spaced 8dp apart. Its localized description serves as both the
 * click label and the content description.
 */
@Composable
private fun GraphCanvasButtons(
    state: GraphState,
    actions: GraphActions,
    motion: GraphCameraMotion,
    modifier: Modifier,
) {
    val palette = LocalNotesPalette.current
    val noRecentNote = tr(
        "Todav\u00eda no hay una nota reciente en el grafo.",
        "There is no recent note in the graph yet.",
    )
    // remember keeps a single formatter lambda across recompositions. The lambda passes the note
    // to tr, which fills the {0} slot.
    val hiddenNote = remember {
        { note: String ->
            tr(
                "Tu \u00faltima nota, {0}, no se ve con estos filtros.",
                "Your last note, {0}, is hidden by these filters.",
                note,
            )
        }
    }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Triple holds an icon name, a description and a click action, so adding a button
        // only takes another entry here.
        listOf<Triple<String, String, () -> Unit>>(
            Triple("help", tr("Gestos del grafo", "Graph gestures")) { state.guide = true },
            Triple("history", tr("Ir a la \u00faltima nota", "Go to the last note")) {
                // The result from recentNotes goes to goToLastNote, together with both messages
                // and the actions.
                actions.recentNotes { state.goToLastNote(it, noRecentNote, hiddenNote, actions) }
            },
            Triple(
                "fit_screen",
                tr("Encuadrar todo", "Fit everything"),
            ) {
                // When fitTarget returns null, the tap does nothing. Otherwise its scale and
                // center are unpacked and the camera travels there.
                state.fitTarget()?.let { (scale, center) -> motion.travel(scale, center) }
            },
        ).forEach { (icon, description, click) ->
            Box(
                Modifier.size(48.dp)
                    .waElevation(WaTokens.Elevation.module, Radius.card, palette.dark)
                    .clip(Radius.card)
                    .background(palette.raised)
                    .border(1.dp, palette.edge, Radius.card)
                    .clickable(onClickLabel = description, onClick = click)
                    .semantics { contentDescription = description },
                contentAlignment = Alignment.Center,
            ) {
                Symbol(icon, 22, palette.text)
            }
        }
    }
}

@Composable
fun GraphSymbol(name: String, size: Int, color: Color) {
    // Unmapped names draw through Symbol and return early, so the Text below only runs for names
    // in GraphGlyphs.
    val codepoint = GraphGlyphs[name] ?: run {
        Symbol(name, size, color)
        return
    }
    // The size is converted from dp to sp through the current density, so the glyph fills its box.
    // Semantics are cleared because the raw character means nothing to screen readers.
    Text(
        String(Character.toChars(codepoint)),
        Modifier.size(size.dp)
            .wrapContentSize(Alignment.Center, unbounded = true)
            .clearAndSetSemantics {},
        color,
        fontSize = with(LocalDensity.current) { size.dp.toSp() },
        fontFamily = materialSymbols,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )
}
