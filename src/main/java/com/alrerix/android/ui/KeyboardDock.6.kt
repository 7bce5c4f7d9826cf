/*
 * Draws one edge button for the bars in one of two looks, chosen by LocalWaLook. Both looks share
 * the icon tint and one accessibility block, so active and pinned state reach TalkBack as well as
 * the colors. The Paneles look hands everything to PanelesIconButton and returns early; the other
 * look builds a 48 dp IconButton that draws the pinned dot itself.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr

/** Botón de borde de las barras: caja de 48 × 48 con icono 23 (o su
 *  versión Paneles con icono 23). Con `active` el fondo pasa a
 *  secondaryContainer; con `active` o `pinned` el icono toma el color
 *  primary, salvo que se pase `color`. */
@Composable
fun AccessoryButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    pinned: Boolean = false,
    color: Color? = null,
    pinnedSaid: String? = tr("Con valor", "Set"),
    onClick: () -> Unit,
) {
    val wa = LocalNotesPalette.current
    // An explicit color always wins; otherwise active or pinned picks primary. For example, color
    // = null, active = false and pinned = true gives wa.primary, and all three unset gives wa.sec.
    val iconTint = color ?: if (active || pinned) wa.primary else wa.sec
    val look = LocalWaLook.current
    // Estado para TalkBack: además del color se expone `selected` y, si el
    // botón está fijado, `pinnedSaid` como descripción de estado.
    val a11yBlock = remember<SemanticsPropertyReceiver.() -> Unit>(label, active, pinned, pinnedSaid) {
        {
            contentDescription = label
            selected = active
            // The state description is set only when both conditions hold, so a caller that passes
            // pinnedSaid = null keeps the pin out of what TalkBack says.
            if (pinned && pinnedSaid != null) stateDescription = pinnedSaid
        }
    }
    // This branch applies neither the 48 dp size nor the secondaryContainer background, and it
    // draws no dot here; it passes active and pinned on to PanelesIconButton.
    if (look == WaLook.Paneles) {
        PanelesIconButton(
            icon,
            23,
            iconTint,
            true,
            modifier.semantics(mergeDescendants = false, properties = a11yBlock),
            active,
            pinned,
            onClick,
        )
        // Without this return, a second, standard button would also be emitted below.
        return
    }
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .semantics(mergeDescendants = false, properties = a11yBlock),
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
            contentColor = iconTint,
        ),
        shape = MaterialTheme.shapes.medium,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Symbol(icon, 23, iconTint)
            // The 10 dp raised circle, padded by 1.5 dp, leaves a 7 dp primary center ringed in
            // wa.raised. The 5 dp offset moves it up and right from the top-end corner.
            if (pinned) {
                // Marca de fijado: un puntito primary arriba a la derecha.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 5.dp, y = (-5).dp)
                        .size(10.dp)
                        .background(wa.raised, CircleShape)
                        .padding(1.5.dp)
                        .background(wa.primary, CircleShape),
                )
            }
        }
    }
}
