/*
 * Renders the plan screen's cloud-storage card from a nullable Result, showing a loading line, an
 * error line or a usage gauge. It also totals credit charges by spend category. The card reads the
 * Result once and branches on it, so the caller only has to change the State value to move between
 * loading, failure and loaded. spendTotals groups charges by the spendCategory of their action,
 * sums the credits in each group and sorts the totals largest first. For example, charges of 2.0
 * and 3.0 in one category and 4.0 in another give that category 5.0 first, then 4.0. Equal totals
 * keep the order in which their categories first appear.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.documents.CloudStorage
import com.alrerix.android.documents.formatStorageBytes
import kotlin.Pair
import kotlin.Result

// -- cloud-storage card ---------------------------------------------------------

@Composable
private fun storageCardContent(palette: NotesPalette, state: State<Result<CloudStorage>?>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("plan-storage"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Neutral while loading, a message when the call failed, the gauge otherwise.
        val outcome = state.value
        // getOrNull gives null for a failed Result, so once the null check below has run, a null
        // storage can only mean the call failed.
        val storage = outcome?.getOrNull()
        // A null outcome is the loading state, and testing it first keeps the failure branch from
        // catching it.
        if (outcome == null) {
            NText(et("Cargando tu espacio…", "Loading your space…"), size = 12, color = palette.ter)
        } else if (storage == null) {
            NText(
                et(
                    "No se pudo cargar tu espacio en la nube. Revisa tu conexión.",
                    "Your cloud space could not load. Check your connection.",
                ),
                size = 12,
                color = palette.err,
                modifier = Modifier.testTag("plan-storage-error"),
            )
        } else {
            // The two placeholders take the formatted used and limit byte counts, in that order.
            NText(et("{0} de {1} usados", "{0} of {1} used", formatStorageBytes(storage.usedBytes), formatStorageBytes(storage.limitBytes)), size = 15, weight = FontWeight.Medium)
            Box(
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(Radius.pill).background(palette.track),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth takes the share of the track to fill, which Compose expects to be
                // between 0 and 1, and TopStart makes the bar grow from the left edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(storage.fraction)
                        .height(6.dp)
                        .clip(Radius.pill)
                        .background(
                            when {
                                // full is tested before warn because the first matching branch
                                // wins, so a state that is both shows the error colour.
                                storage.full -> palette.err
                                storage.warn -> palette.warn
                                else -> palette.accent2
                            },
                        )
                        .testTag("plan-storage-bar"),
                )
            }
            // The order matches the bar colour, with full winning over warn, so at most one of
            // these notes shows.
            if (storage.full) {
                NText(
                    et(
                        "Tu espacio está lleno. Los adjuntos nuevos no se suben y todo lo que guardaste sigue ahí.",
                        "Your space is full. New attachments do not upload, and everything you saved stays.",
                    ),
                    size = 12,
                    color = palette.sec,
                    modifier = Modifier.testTag("plan-storage-full"),
                )
            } else if (storage.warn) {
                NText(
                    et(
                        "Estás cerca de tu límite. Cuando se llene, los adjuntos nuevos dejan de subirse. No se borra nada.",
                        "You are close to your limit. When it fills up, new attachments stop uploading. Nothing is deleted.",
                    ),
                    size = 12,
                    color = palette.sec,
                    modifier = Modifier.testTag("plan-storage-warn"),
                )
            }
            // This per-file limit shows in every loaded state, including when the space is full.
            NText(et("Hasta {0} por archivo.", "Up to {0} per file.", formatStorageBytes(storage.maxFileBytes)), size = 12, color = palette.ter)
        }
    }
}

// -- spending summary -----------------------------------------------------------

/** Total credits charged per spend category, largest first. */
fun spendTotals(charges: List<CreditCharge>): List<Pair<String, Double>> =
    charges.groupBy { spendCategory(it.action) }
        .mapValues { (_, items) -> items.sumOf { it.credits } }
        .entries
        .sortedByDescending { it.value }
        .map { it.toPair() }
