/*
 * Shows the credits sheet. On first composition it refreshes usage, then looks up the latest
 * charge from the past 31 days and, outside Play builds, web billing info. Failed lookups are
 * logged and left null.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.diagnostics.TechLog
import java.util.concurrent.CancellationException

@Composable
fun CreditsSheetHost(
    vm: AppViewModel,
    dismiss: () -> Unit,
    url: (String) -> Unit,
) {
    val context = LocalContext.current
    val play = LocalPlayEdition.current
    var charge by remember { mutableStateOf<CreditCharge?>(null) }
    var info by remember { mutableStateOf<BillingInfo?>(null) }
    // A Unit key runs these loads once while the host stays composed, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.refreshUsage()
        try {
            // 31 days is 2,678,400,000 ms, which exceeds Int's maximum, so the Long literal keeps
            // the product from overflowing.
            val since = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000
            charge = PlanData.charges(context, since, 1).firstOrNull()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving composition stops the effect instead of logging
            // it.
            throw e
        } catch (failure: Exception) {
            // A failed charge lookup still lets billing load.
            TechLog.e("plan", "last charge unavailable", failure)
        }
        // Play builds don't load web billing details.
        if (play) return@LaunchedEffect
        try {
            info = PlanData.billing(context)
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Exception) {
            TechLog.e("plan", "billing unavailable", failure)
        }
    }
    CreditsSheet(
        vm.usage,
        vm.usageFailed,
        charge,
        info,
        play,
        System.currentTimeMillis(),
        dismiss,
        url,
    )
}
