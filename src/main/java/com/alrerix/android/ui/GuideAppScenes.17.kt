/*
 * Draws a practice graph scene: five labelled nodes at fixed fractional positions, joined by
 * lines, plus a movable hub whose position is also kept as a fraction of the available size.
 * Progress runs through three steps of the given Practice. Step 0 passes through a GraphHub
 * callback, step 1 through the pin button in the details sheet, and step 2 through the save button
 * in the views sheet. Two local flags open the sheets, and each sheet renders only while its step
 * is current.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun GraphPractice(palette: NotesPalette, practice: Practice) {
    val notebook = et("Cálculo", "Calculus")
    val history = et("Historia", "History")
    val systems = et("Sistemas", "Systems")
    // Labels are looked up by anchor index, so this list must have at least as many entries as
    // anchors (five each).
    val labels = listOf(notebook, history, systems, et("Guía", "Guide"), et("Referencias", "References"))
    val hub = "Sistemas operativos"
    val saved = et("Vistas guardadas: Todo, Solo lectura, Sistemas", "Saved views: All, Read-only, Systems")
    // Remembered flags that open the two bottom sheets; each sheet's button clears its flag.
    var detailsShown by remember { mutableStateOf(false) }
    var viewsShown by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Pixel sizes scale the fractional offsets; for example, anchor (.20, .20) in a 1000×800
        // px box lands at (200, 160).
        val width = with(LocalDensity.current) { maxWidth.toPx() }
        val height = with(LocalDensity.current) { maxHeight.toPx() }
        // Pin and anchors are fractions of the available size.
        val pin = remember { mutableStateOf(Offset(0.5f, 0.45f)) }
        val anchors = listOf(Offset(.20f,.20f), Offset(.80f,.22f), Offset(.18f,.72f), Offset(.82f,.70f), Offset(.50f,.85f))
        Canvas(Modifier.fillMaxSize()) {
            // zipWithNext joins anchors 0→1→2→3→4 as an open path of four segments, not a loop.
            // The next two lines tie anchors 0 and 4 to the pin. Because pin.value is read inside
            // the draw block, a pin move redraws these lines.
            anchors.zipWithNext().forEach { (a,b) -> drawLine(palette.edge, Offset(a.x*width,a.y*height), Offset(b.x*width,b.y*height), 1.5f) }
            drawLine(palette.edge, Offset(anchors[0].x*width,anchors[0].y*height), Offset(pin.value.x*width,pin.value.y*height), 1.5f)
            drawLine(palette.edge, Offset(anchors[4].x*width,anchors[4].y*height), Offset(pin.value.x*width,pin.value.y*height), 1.5f)
        }
        anchors.forEachIndexed { i, p ->
            GraphDot(labels[i], Offset(p.x*width,p.y*height), if (i==3) palette.accent3 else if (i==4) palette.warn else palette.primary)
        }
        GraphHub(
            hub,
            pin.value,
            width,
            height,
            practice.on(0) || practice.on(1) && !detailsShown,
            practice.at >= 2,
            { pin.value = it },
            { practice.pass(0) },
            { if (practice.on(1)) detailsShown = true },
        )
        // Both the flag and step 1 are required, so the sheet hides if the step moves on even
        // while detailsShown stays true.
        if (detailsShown && practice.on(1)) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).clip(Radius.card).background(palette.raised).border(1.dp, palette.edge, Radius.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NText(hub, 15, weight = FontWeight.SemiBold)
                // on(1) is checked again before passing, so a tap after the step has changed does
                // not pass step 1 a second time.
                Box(Modifier.cue(true, Radius.pill)) { PrimaryButton(et("Fijar aquí", "Pin here"), "push_pin", { if (practice.on(1)) practice.pass(1); detailsShown = false }, Modifier.testTag("guide-graph-pin"), 48.dp, true) }
            }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The saved-views chip appears only once the practice is done.
            if (practice.done) Row(Modifier.clip(Radius.pill).background(palette.tint).padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Symbol("bookmarks", 16, palette.primary); NText(saved, 13, palette.primary, FontWeight.Medium) }
            // The icon is cued during step 2 only until the views sheet opens.
            TouchIcon("bookmarks", et("Vistas guardadas", "Saved views"), Modifier.cue(practice.on(2) && !viewsShown, CircleShape).testTag("guide-graph-views"), active = practice.on(2)) { viewsShown = true }
        }
        if (viewsShown && practice.on(2)) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).clip(Radius.card).background(palette.raised).border(1.dp, palette.edge, Radius.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NText(et("Vistas guardadas", "Saved views"), 15, weight = FontWeight.SemiBold)
                NText(saved, 14, modifier = Modifier.fillMaxWidth().clip(Radius.control).background(palette.surface).border(1.dp, palette.edge, Radius.control).padding(12.dp,10.dp))
                // Same guard as the pin button: step 2 passes only while current, then the sheet
                // closes.
                Box(Modifier.cue(true, Radius.control)) { PrimaryButton(et("Guardar como nueva", "Save as new"), "bookmark", { if (practice.on(2)) practice.pass(2); viewsShown = false }, Modifier.fillMaxWidth().testTag("guide-graph-save"), 48.dp) }
            }
        }
    }
}
