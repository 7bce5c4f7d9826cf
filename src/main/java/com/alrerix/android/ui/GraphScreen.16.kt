/*
 * Shows a dimmed overlay over the graph canvas with a card anchored to the bottom that explains
 * five touch gestures, then a confirm button and a footer note. Every string goes through tr,
 * which gets a Spanish and an English variant. The caller decides when the guide is visible, and
 * this composable only reports dismissal by calling onClose. All colors come from the current
 * LocalNotesPalette, so light and dark themes differ only through palette values.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

@Composable
private fun GraphGuide(onClose: () -> Unit) {
    val palette = LocalNotesPalette.current
    // The scrim Box has no pointer handling of its own, so the button is the only element here
    // that calls onClose.
    Box(Modifier
        .fillMaxSize()
        .background(BrandInk.scrim.copy(alpha = 0.22f)), contentAlignment = Alignment.TopStart) {
        // Modifier order matters here: elevation comes before clip so the shadow is not cut off,
        // clip comes before background so the fill is rounded, and the last padding insets the
        // content inside the border. BottomCenter overrides the parent's TopStart alignment for
        // this card only.
        Column(modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.menu, Radius.panel, palette.dark)
            .clip(Radius.panel)
            .background(palette.raised)
            .border(if (palette.dark) 1.dp else 0.dp, palette.edge, Radius.panel)
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 12.dp)
            .testTag("graph-guide")
            .semantics(mergeDescendants = true) {
                // Merging descendants with a polite live region lets screen readers announce the
                // card's combined text when it appears, without cutting off current speech.
                liveRegion = LiveRegionMode.Polite
            }, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            NText(
                tr("Muévete con los dedos", "Move with your fingers"),
                20,
                weight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            // Hint only groups each row's data; icon is a symbol name handed to GraphSymbol.
            data class Hint(val icon: String, val title: String, val body: String)
            // The order of this list is the order of the rows on screen.
            for (h in listOf(
                Hint("drag_pan", tr("Arrastra el fondo", "Drag the background"), tr("El lienzo sigue tu dedo y se desliza al soltarlo", "The canvas follows your finger and glides when you let go")),
                Hint("pinch_zoom_in", tr("Pellizca para acercar", "Pinch to zoom"), tr("El zoom se centra entre tus dedos", "The zoom centers between your fingers")),
                Hint("touch_app", tr("Toca un nodo", "Tap a node"), tr("Lo marca con sus vecinos y abre su ficha, sin mover la vista", "Marks it with its neighbors and opens its card, without moving the view")),
                Hint("pan_tool", tr("Arrastra un nodo", "Drag a node"), tr("Lo mueves y el resto se acomoda. Déjalo quieto un momento para ver su menú", "It moves and the rest settles around it. Hold it still for a moment to see its menu")),
                Hint("zoom_in", tr("Toca dos veces", "Double tap"), tr("Acerca ese punto. Con dos dedos, aleja", "Zooms in on that spot. With two fingers, zooms out")),
            )) {
                // The 52.dp minimum keeps rows the same height when a body fits on one line, and
                // the 44.dp icon tile still fits inside it.
                Row(modifier = Modifier.heightIn(min = 52.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier
                        .size(44.dp)
                        .clip(Radius.row)
                        .background(palette.tint), contentAlignment = Alignment.Center) { GraphSymbol(h.icon, 24, palette.primary) }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        NText(h.title, 15, weight = FontWeight.SemiBold)
                        NText(h.body, 13, palette.ter)
                    }
                }
            }
            // The clip comes before clickable so the press ripple follows the rounded control
            // shape. The Button role makes accessibility services announce this Box as a button.
            Box(modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(Radius.control)
                .background(palette.primary)
                .clickable(onClick = onClose)
                .semantics { role = Role.Button }, contentAlignment = Alignment.Center) {
                // With maxLines = 1 the label never wraps inside the fixed 48.dp height.
                NText(
                    tr("Entendido", "Got it"),
                    15,
                    palette.onPrimary,
                    FontWeight.SemiBold,
                    maxLines = 1
                )
            }
            // Text can only center within the card when it spans the card, which is why
            // fillMaxWidth is applied before textAlign takes effect.
            NText(
                tr("Vuelve a verlo con el botón de ayuda del lienzo", "See it again with the canvas help button"),
                12,
                palette.ter,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}
