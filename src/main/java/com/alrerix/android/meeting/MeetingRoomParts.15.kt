/*
 * Compose building blocks for a meeting room screen: a notes field that keeps its own text and
 * reports every edit, a circular brand badge, and a full-screen scrollable column used as a
 * centered or top-anchored cover. All of them take their colors from LocalNotesPalette.current.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.BrandSymbol
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/**
 * The text is held in remembered local state, and each keystroke sends the whole current text to
 * onAct as RoomAct.Notes, not just the change.
 */
@Composable
private fun RoomNotes(onAct: (RoomAct) -> Unit) {
    val p = LocalNotesPalette.current
    val hint = notesHint()
    var notes by remember { mutableStateOf("") }
    BasicTextField(
        value = notes,
        onValueChange = {
            notes = it
            onAct(RoomAct.Notes(it))
        },
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // El texto de ayuda solo se ve mientras no hay notas.
                if (notes.isEmpty()) {
                    NText(hint, 14, p.ter)
                }
                // The field is drawn after the hint, so the editable text sits on top of it in the
                // Box.
                field()
            }
        },
    )
}

@Composable
fun notesHint(): String = et("Mis notas", "My notes")

@Composable
fun BrandRing(size: Dp = 92.dp) {
    val p = LocalNotesPalette.current
    Box(
        Modifier.size(size).clip(CircleShape).background(p.tint),
        contentAlignment = Alignment.Center,
    ) {
        // The symbol is 46% of the ring diameter, truncated to a whole number, so the default
        // 92.dp gives 42.32 and then 42.
        BrandSymbol((size.value * 0.46f).toInt(), p.primary)
    }
}

@Composable
fun CenteredCover(modifier: Modifier = Modifier, top: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalNotesPalette.current
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    BoxWithConstraints(modifier.fillMaxSize().background(p.canvas), contentAlignment = if (top) Alignment.TopCenter else Alignment.Center) {
        // Below 360dp of available width, the side padding shrinks from 34dp to 22dp.
        val compact = maxWidth < 360.dp
        // Cover anclada arriba con ~11 % del alto de pantalla.
        val topPad = if (top) screenHeight * 0.11f else WaTokens.Space.s16
        // With vertical scroll, tall content scrolls instead of being clipped, and the children
        // are spaced 10dp apart and centered horizontally.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = if (compact) 22.dp else 34.dp).padding(top = topPad, bottom = WaTokens.Space.s16), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally, content = content)
    }
}
