/*
 * Builds the parts of a meeting link picker. Two helpers report a chosen option to a callback as
 * "meeting-pick:" followed by the link's URL. A mapping turns each rejection reason of a
 * LinkReading into a two-language message through et. Small composables draw a status line and a
 * compact button. The status line takes its colors from LocalNotesPalette by tone, so its look
 * depends on whichever palette the composition supplies.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.LinkReading

/** Pasa la dirección de una opción de la lista, para reconocer la elegida. */
private fun linkSayFound(onPick: (String) -> Unit, found: LinkReading.Found) {
    // The prefix and the URL are joined into one string, so a link with URL u is reported as
    // "meeting-pick:u".
    onPick("meeting-pick:" + found.link.url)
}

/** Pasa la dirección de una opción dudosa, para reconocer la elegida. */
private fun linkSayAsk(onPick: (String) -> Unit, reading: LinkReading) {
    // The cast requires the reading to be LinkReading.Ask, and any other subtype throws
    // ClassCastException. The reported string has the same form as for a Found option.
    onPick("meeting-pick:" + (reading as LinkReading.Ask).found.link.url)
}

/** La explicación que toca a un intento que la app no puede usar. */
@Composable
private fun rejectedText(rejected: LinkReading.Rejected): String = when (rejected.why) {
    // The when is an expression with no else branch, so every Why value needs its own branch here
    // or the code will not compile.
    LinkReading.Why.WRAPPED -> et(
        "Este enlace pasa por otro sitio. Ábrelo una vez en tu navegador y copia la dirección final.",
        "This link goes through another site. Open it once in your browser and copy the final address.",
    )
    LinkReading.Why.NEW_MEETING -> et(
        "Este enlace crea una reunión nueva y pide iniciar sesión.",
        "This link creates a new meeting and asks you to sign in.",
    )
    LinkReading.Why.RECORDING -> et(
        "Este enlace es de una grabación de Zoom, no de una reunión.",
        "This link is a Zoom recording, not a meeting.",
    )
    LinkReading.Why.REGISTER -> et(
        "Esta reunión pide registrarte. Regístrate y pega aquí el enlace que te llegue.",
        "This meeting asks you to register. Register and paste here the link you receive.",
    )
    LinkReading.Why.ZOOM_NOT_MEETING -> et(
        "Este enlace es de Zoom, pero no de una reunión.",
        "This link is from Zoom, but not a meeting.",
    )
    LinkReading.Why.GOVERNMENT -> et(
        "Este tipo de Zoom no se puede abrir aquí.",
        "This kind of Zoom cannot be opened here.",
    )
    LinkReading.Why.OTHER_APP -> {
        // The app name may be null. In that case an empty string fills the {0} slot of the
        // message.
        val app = rejected.app
        et(
            "Este enlace es de {0}. Android no deja grabar a los demás en esa app.",
            "This link is from {0}. Android does not let anyone record the others in that app.",
            app ?: "",
        )
    }
    LinkReading.Why.NOT_A_MEETING -> et(
        "Este enlace no es de Zoom ni de Meet. Revisa la invitación.",
        "This link is not from Zoom or Meet. Check the invitation.",
    )
}

/**
 * Una línea de estado del selector. Lleva su ícono cuando avisa, y una
 * etiqueta de prueba cuando se le da una.
 */
@Composable
private fun Say(text: String, tone: SayTone, tag: String? = null) {
    val palette = LocalNotesPalette.current
    // Help uses palette.ter, Ok uses palette.ok and Bad uses palette.err. The same color tints
    // both the icon and the text.
    val color = when (tone) {
        SayTone.Help -> palette.ter
        SayTone.Ok -> palette.ok
        SayTone.Bad -> palette.err
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
        verticalAlignment = Alignment.Top,
    ) {
        // Help lines show no icon and use normal weight. Ok lines show check_circle and Bad lines
        // show error, both in medium weight.
        if (tone != SayTone.Help) {
            // The 1 dp top padding moves the 16-size icon down beside the top-aligned text.
            Box(modifier = Modifier.padding(top = 1.dp), contentAlignment = Alignment.TopStart) {
                Symbol(
                    name = if (tone == SayTone.Ok) "check_circle" else "error",
                    size = 16,
                    tint = color,
                    filled = true,
                )
            }
        }
        // Weight 1f lets the text take the rest of the row's width and wrap next to the icon.
        NText(
            text = text,
            size = 13,
            color = color,
            weight = if (tone == SayTone.Help) FontWeight.Normal else FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Un botón pequeño con ícono y etiqueta de prueba. */
@Composable
private fun MiniButton(icon: String, label: String, tag: String, onClick: () -> Unit) {
    // The button always has a height of 38 and is always enabled. The label is its visible text
    // and the tag is set through testTag.
    PrimaryButton(
        text = label,
        icon = icon,
        onClick = onClick,
        modifier = Modifier.testTag(tag),
        height = 38,
        enabled = true,
    )
}
