/*
 * Builds the sheet that asks for confirmation before text recognition runs on a document, plus a
 * private header used inside it. OcrSheet reads the estimate carried by DocSheet.Ocr and works out
 * the cost, whether the balance covers it and how many pages would be converted. It then lays out
 * SheetLead, Stat rows, a checkbox and buttons inside HalfSheet. The page count the user accepts
 * goes back through onConfirm, while onDismiss and onPlans are handed straight to the sheet and
 * buttons. The checkbox state lives only in this composition.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.localNotesPalette

/* Cabecera de hoja: icono, título y, si lo hay, el texto que lo explica. */
@Composable
private fun SheetLead(icon: String, title: String, body: String? = null, color: Color = localNotesPalette.current.primary) {
    val p = localNotesPalette.current
    Column(Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon sits on a tile tinted with the same colour at 8% alpha, so a custom colour
        // changes both tile and icon.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
            Symbol(icon, 26, color)
        }
        NText(title, sp = 20, weight = FontWeight.SemiBold)
        // With no body, the header shows only the icon and title.
        if (body != null) NText(body, sp = 14, color = p.sec, lineHeight = 21.7f)
    }
}

/* ── Confirmación de OCR ──────────────────────────────────────────
   El coste se dice antes de gastarlo: cuántas páginas lleva y cuántos
   créditos cuestan. */
@Composable
fun OcrSheet(
    ocr: DocSheet.Ocr,
    onConfirm: (maxPages: Int) -> Unit,
    onDismiss: () -> Unit,
    onPlans: (() -> Unit)? = null,
) {
    val e = ocr.estimate
    // An estimate of zero pages still counts as one, so the singular wording and onConfirm always
    // get at least 1.
    val total = e.ocrPages.coerceAtLeast(1)
    // Sin estimación, el coste cuenta como cero.
    val cost = e.estimatedCredits ?: 0
    val balance = e.creditsRemaining
    // An unknown balance counts as enough, so a missing balance never cuts the run short; with
    // balance 30 and cost 40 the sheet switches to the partial case.
    val enough = balance == null || balance >= cost
    // Si el saldo no llega, solo las páginas que caben en él.
    val willConvert = if (enough) total else DocumentConverter.partialPages(cost, total, balance ?: 0)

    // The box starts ticked, so the main button is usable at once without an extra tap.
    var confirmed by remember { mutableStateOf(true) }

    // The image check comes first, so force only changes the headline for non-image documents.
    val headline = when {
        ocr.doc.type.kind == DocKind.IMAGE -> tr("Esta imagen no tiene texto", "This image has no text")
        ocr.force -> tr("Reconocer el texto del PDF", "Recognize the text of the PDF")
        else -> tr("Este PDF es una imagen", "This PDF is an image")
    }

    // The tr placeholders {0} and {1} take the trailing arguments in order; with 3 pages, cost 30
    // and balance 50 this reads "The 3 pages cost 30 credits and you have 50."
    val full = buildString {
        append(tr("Para sacar el texto hay que reconocerlo. ", "To get the text out it has to be recognized. "))
        append(
            if (total == 1) tr("La página cuesta {0} créditos", "The page costs {0} credits", cost)
            else tr("Las {1} páginas cuestan {0} créditos", "The {1} pages cost {0} credits", cost, total)
        )
        // Without a known balance the sentence just ends after the cost.
        if (balance != null) append(tr(" y tienes {0}.", " and you have {0}.", balance)) else append(".")
    }

    HalfSheet(null, onDismiss) {
        SheetLead(icon = "upload", title = headline, body = full)

        // When the balance falls short, the rows state how many pages fit today against the full
        // count and the full cost.
        if (!enough) {
            Stat(
                "warn", tr("{0} páginas hoy, no {1}", "{0} pages today, not {1}", willConvert, total),
                tr("Reconocerlas todas cuesta {0} créditos.", "Recognizing all of them costs {0} credits.", cost),
            )
            Stat("ok", tr("Mañana sigues donde lo dejaste", "You pick up where you left off tomorrow"), tr("Lo transcrito quedará guardado y el resto se convertirá solo.", "What you transcribe is kept and the rest converts on its own."))
        } else {
            Stat("doc", tr("Se guarda en tu cuenta", "Saved in your account"), tr("Queda como un documento más: lo puedes leer, buscar y releer las veces que quieras.", "It is kept as another document: read it, search it and reread it as many times as you want."))
            Stat("sparkle", tr("La IA empieza a trabajar", "The AI starts to work"), tr("En vez de tirarlo, le das sobre qué contestar.", "Instead of throwing it away, you give it something to answer about."))
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Checkbox(confirmed, { confirmed = it })
            NText(
                tr("He entendido que se consume al extraer el texto.", "I understand it uses credits to extract the text."),
                sp = 12, lineHeight = 18f,
            )
        }

        // In the covered case, unticking removes the button entirely, while in the short case the
        // button stays visible but disabled.
        if (enough) {
            if (confirmed) Btn(label = tr("Reconocer el texto", "Recognize the text"), onClick = { onConfirm(total) })
        } else {
            Btn(
                label = tr("Reconocer las {0} primeras", "Recognize the first {0}", willConvert),
                enabled = confirmed,
                onClick = { onConfirm(willConvert) },
            )
            // The upgrade button only appears when credits fall short and the caller supplies
            // onPlans, and it ignores the checkbox.
            if (onPlans != null) Btn(label = tr("Ampliar el plan", "Upgrade the plan"), primary = false, enabled = true, onClick = onPlans)
        }
    }
}
