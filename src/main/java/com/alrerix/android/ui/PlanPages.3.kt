/*
 * Shows a breakdown of credit balances. CreditBagsDetail reads the notes palette once and passes
 * it to two CreditBagsDetailRow calls, one for plan credits and one for extra credits, followed by
 * a note on which are spent first. Each row pairs a small colored dot with a title and an optional
 * muted detail line.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Plan and extra credit balances, with the plan credits' renewal date when known.
@Composable
private fun CreditBagsDetail(b: CreditBags, renewsAt: Long?) {
    val p = LocalNotesPalette.current
    Column(modifier = Modifier.testTag("plan-bags")) {
        // The template puts the limit in {0} and the plan balance in {1}, so the argument order
        // matters. When renewsAt is null, the renewal line is omitted.
        CreditBagsDetailRow(p, p.accent2, et("Del plan: {1} de {0}", "Plan: {1} of {0}", formatCredits(b.limit), formatCredits(b.plan)), renewsAt?.let { et("Se renuevan el {0}", "They renew on {0}", formatDay(it, true, true)) })
        CreditBagsDetailRow(p, p.primary, "Extra: ${formatCredits(b.extra)}", et("No vencen con el ciclo", "They don't expire with the cycle"))
        NText(et("Usas primero los del plan y después los extra.", "You use plan credits first, then the extra ones."), fontSize = 12, color = p.ter, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
private fun CreditBagsDetailRow(p: NotesPalette, color: Color, title: String, detail: String?) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 2.dp)) {
        // The 5dp top padding sets the 8dp dot lower, beside the title, instead of at the row's
        // top edge.
        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(Radius.pill).background(color))
        Column(modifier = Modifier.padding(start = 8.dp)) {
            NText(title, fontSize = 12, fontWeight = FontWeight.Medium)
            // With a null detail, the row shows only its title.
            if (detail != null) NText(detail, color = p.ter, fontSize = 12)
        }
    }
}
