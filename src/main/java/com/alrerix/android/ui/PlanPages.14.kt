/*
 * Builds the body of a credits sheet as a lambda that runs inside a caller's Column. The body
 * shows a usage meter, or a loading or error line, and the last charge. It then shows at most one
 * usage warning, a renewal-failure notice and a closing plan line. All of this sits in one
 * scrolling column. Both notices navigate through onNavigate with a route or URL string.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.UsageEvents

/**
 * The lambda has ColumnScope as its receiver so that weight(1f, fill = false) is allowed. That
 * lets the scroll area shrink to its content instead of filling the remaining height.
 */
@Composable
fun creditsSheetContent(
  usage: AccountUsage?,
  planOpen: Boolean,
  info: BillingInfo?,
  palette: NotesPalette,
  onNavigate: (String) -> Unit,
  now: Long,
  loadFailed: Boolean,
  charge: CreditCharge?,
): @Composable ColumnScope.() -> Unit = {
  Column(
    modifier =
      Modifier.weight(1f, fill = false)
        .verticalScroll(rememberScrollState())
        .testTag("credits-sheet")
  ) {
    Column(
      modifier = Modifier.padding(horizontal = 20.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      if (usage != null)
        PlanMeter(usage = usage, now = now, planOpen = false, loadFailed = loadFailed)
      else if (loadFailed)
        NText(
          et(
            "No se pudieron cargar tus créditos. Revisa tu conexión.",
            "Your credits could not be loaded. Check your connection.",
          ),
          fontSize = 12,
          color = palette.err,
        )
      else NText(et("Cargando créditos…", "Loading credits…"), fontSize = 12, color = palette.ter)
      if (charge != null) {
        // Rounded to whole credits and never shown below one.
        val credits = Math.round(charge.credits).coerceAtLeast(1)
        NText(
          et(
            "Última operación: {1} · −{0}",
            "Last operation: {1} · −{0}",
            formatCredits(credits),
            creditActionLabel(charge.action),
          ),
          fontSize = 12,
          color = palette.sec,
        )
      }
    }

    val days = usage?.let { daysShort(it, now) }
    // The branches are checked in order, so an empty balance wins over a days-short warning. The
    // few-credits case applies only when nextResetAt is not positive and under 10% is left, so
    // 0.08 warns and 0.1 does not.
    val notice =
      when {
        usage == null -> null
        usage.remaining <= 0 -> et("Te quedaste sin créditos", "You ran out of credits")
        days != null ->
          if (days == 1)
            et("Se acaban 1 día antes de renovar", "They run out 1 day before renewal")
          else
            et(
              "Se acaban {0} días antes de renovar",
              "They run out {0} days before renewal",
              days,
            )
        usage.nextResetAt <= 0 && usage.fraction < 0.1f ->
          et("Te quedan pocos créditos", "You have few credits left")
        else -> null
      }
    if (notice != null) {
      CreditsNotice(
        icon = "battery_alert",
        color = palette.warn,
        background = palette.warn.copy(alpha = 0.08f),
        message = notice,
        actionLabel = if (planOpen) null else et("Ver planes", "View plans"),
        onClick = {
          UsageEvents.pricingOpened()
          onNavigate("/dashboard/billing")
        },
      )
    }
    // This notice appears only when the plan view is closed and the billing info reports failing.
    if (!planOpen && info != null && info.failing) {
      CreditsNotice(
        icon = "credit_card_off",
        color = palette.err,
        background = palette.err.copy(alpha = 0.06f),
        message = et("No pudimos cobrar la renovación", "We could not charge the renewal"),
        actionLabel = et("Resolver", "Resolve"),
        onClick = { onNavigate(info.portalUrl ?: "/dashboard/billing") },
      )
    }
    PlayPlanWebLine(
      modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 0.dp),
      planOpen = planOpen,
    )
  }
}
