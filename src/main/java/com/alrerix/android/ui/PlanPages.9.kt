/*
 * Renders the billing settings screen from a possibly null BillingInfo. While it is null, only a
 * loading or error message and the usage section appear. Once it is loaded, the screen shows the
 * plan with its price and renewal, the card, the receipts and a link out to the web. Every row
 * that leads to the billing panel shares one remembered click handler, which passes a URL to
 * actions.url. All text goes through et, which takes a Spanish and an English form.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
fun BillingPage(
    model: SettingsModel,
    billing: BillingInfo?,
    failed: Boolean,
    actions: SettingsActions,
) {
    val palette = LocalNotesPalette.current
    // Keyed on actions and billing, so the lambda is rebuilt when either changes. It falls back to
    // "/dashboard/billing" when there is no billing or no portalUrl.
    val openPanel = remember(actions, billing) {
        { actions.url(billing?.portalUrl ?: "/dashboard/billing") }
    }
    // The failed flag only picks the wording and colour; any non-null billing overrides it.
    if (billing == null) {
        NText(
            if (failed) {
                et("No se pudo cargar tu facturación. Revisa tu conexión.",
                    "Your billing could not be loaded. Check your connection.")
            } else {
                et("Cargando facturación…", "Loading billing…")
            },
            size = 13, tone = if (failed) palette.err else palette.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
        )
    }

    // Plan — type and renewal state.
    if (billing != null) {
        SettingsSection(et("Plan", "Plan"))
        SettingsGroup {
            // A periodEnd of zero or below counts as no date, so no renewal text is built.
            val period = billing.periodEnd.takeIf { it > 0L }?.let { formatDay(it, en = false, short = true) }
            val money = billing.amountCents?.let { money(it, billing.currency, en = false) }
            val renews = period?.let {
                // cancelAtEnd switches the wording from a renewal to an end date.
                if (billing.cancelAtEnd) et("termina el {0}", "ends on {0}", it)
                else et("se renueva el {0}", "renews on {0}", it)
            }
            // The detail joins the price and renewal with " · " and capitalises the first letter.
            // With neither, the empty string turns into null, so no detail line is shown.
            SettingsRow(
                icon = "event_repeat",
                title = planName(billing.plan),
                detail = listOfNotNull(money, renews).joinToString(" · ")
                    .replaceFirstChar { it.uppercase() }
                    .ifEmpty { null },
            )
        }
    }

    // Reach — usage against the plan.
    model.usage?.let { PlanReachSection(it, model.now) }

    // Payment method — shows the card state; the rows open the billing panel.
    if (billing != null) {
        SettingsSection(et("Método de pago", "Payment method"))
        SettingsGroup {
            // With no last4, a generic row points to the panel instead; both rows open it.
            if (billing.last4 != null) {
                SettingsRow(
                    icon = "credit_card",
                    title = et("Tarjeta terminada en {0}", "Card ending in {0}", billing.last4),
                    detail = billing.brand?.replaceFirstChar { it.uppercase() },
                    onClick = openPanel,
                    trailing = { WebHint() },
                )
            } else {
                SettingsRow(
                    icon = "credit_card",
                    title = et("Tarjeta y datos de pago", "Card and payment details"),
                    detail = et("Se consultan en el panel de facturación",
                        "Shown in the billing panel"),
                    onClick = openPanel,
                    trailing = { WebHint() },
                )
            }
        }

        // Receipts — one row per receipt; the PDF, when present, opens through actions.url.
        SettingsSection(et("Recibos", "Receipts"))
        SettingsGroup {
            // An empty list yields one row pointing to the panel; otherwise only receipt rows
            // appear.
            if (billing.receipts.isEmpty()) {
                SettingsRow(
                    icon = "receipt",
                    title = et("Tus recibos están en el panel de facturación",
                        "Your receipts are in the billing panel"),
                    onClick = openPanel, trailing = { WebHint() },
                )
            }
            billing.receipts.forEach { receipt ->
                val locale = LocalConfiguration.current.locales[0]
                val month = java.text.SimpleDateFormat("LLLL", locale)
                    .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                    .format(java.util.Date(receipt.date))
                // Any status other than paid or failed reads as pending.
                val status = when (receipt.status) {
                    "paid" -> et("pagado", "paid")
                    "failed" -> et("no se pudo cobrar", "not charged")
                    else -> et("pendiente", "pending")
                }
                SettingsRow(
                    icon = "receipt",
                    title = et("Recibo de {0}", "Receipt for {1}", month,
                        month.replaceFirstChar { it.uppercase() }),
                    detail = "${money(receipt.amountCents, receipt.currency, en = true)} · $status ${
                        formatDay(receipt.date, en = false, short = true)}",
                    onClick = receipt.pdfUrl?.let { url -> { actions.url(url) } },
                    trailing = {
                        if (receipt.pdfUrl != null) {
                            Symbol("download", size = 20, color = palette.primary)
                        }
                    },
                )
            }
        }

        SettingsSection(et("Más", "More"))
        SettingsGroup {
            SettingsRow(
                icon = "open_in_new",
                title = et("Panel de facturación", "Billing panel"),
                detail = et("Datos fiscales, ciclo anual o cancelar. Se abre en la web",
                    "Tax details, yearly cycle or cancel. Opens on the web"),
                chevron = true, onClick = openPanel,
            )
        }
    }
}
