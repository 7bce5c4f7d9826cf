/*
 * Builds the credits half-sheet from caller-supplied account data, stacked as three titled cards:
 * period usage, subscription plans and extra credit packs. Every card shares the UsageCard layout,
 * and link taps are passed up through the url callback.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Titled card: a segmented-group header above a single full-width segment holding the content.
@Composable
private fun UsageCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    SegmentedGroupHeader(title)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .segment(0, 1)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}

/**
 * Dismissal is handled by HalfSheet through dismiss, and the sheet holds no state of its own.
 */
@Composable
fun CreditsSheet(
    usage: AccountUsage?,
    failed: Boolean,
    last: CreditCharge?,
    billing: BillingInfo?,
    play: Boolean,
    now: Long,
    dismiss: () -> Unit,
    url: (String) -> Unit
) {
    val c = LocalNotesPalette.current
    HalfSheet(et("Créditos", "Credits"), dismiss) {
        UsageCard(et("CONSUMO ESTE PERÍODO", "USAGE THIS PERIOD")) {
            // With null usage the five rows are skipped, but the card and its header still render
            // and may be empty.
            if (usage != null) {
                UsageRow(et("Créditos incluidos", "Included credits"), creditFormat(usage.includedCredits))
                UsageRow(et("Créditos usados", "Credits used"), creditFormat(usage.usedCredits))
                UsageRow(et("Restantes del plan", "Plan credits left"), creditFormat(usage.planRemaining))
                UsageRow(et("Bolsa extra", "Extra bag"), creditFormat(usage.extraBalance))
                UsageRow(et("Créditos agregados", "Credits added"), creditFormat(usage.addedCredits))
            }
            // Shown whenever last is non-null, regardless of usage.
            last?.let { UsageRow(et("Última carga", "Last charge"), it.summary(c, now, failed)) }
        }
        UsageCard(et("PLANES", "PLANS")) {
            CreditCatalog.plans.forEach { plan -> SubscriptionPlanOption(plan, billing, url) }
        }
        UsageCard(et("CRÉDITOS EXTRA", "EXTRA CREDITS")) {
            CreditCatalog.packs.forEach { pack ->
                if (play) {
                    // The safe calls yield null when billing or its packs are missing, and == true
                    // turns that into false, so it is true only when some billing pack id equals
                    // pack.id.androidId.
                    CreditPackOption(pack, billing?.packs?.any { it.id == pack.id.androidId } == true, url)
                } else {
                    CreditPackUnavailableRow(pack)
                }
            }
        }
    }
}
