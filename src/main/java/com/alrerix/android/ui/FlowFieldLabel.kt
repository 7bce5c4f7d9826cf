/*
 * Names a board card's field for people: the built-in fields of a card by their Spanish or English
 * label, and any other key (a custom "cf_" field, a new server field) spelled out from the key
 * itself, so "cf_contract_end" reads "Contract end" and "renewalDate" reads "Renewal date".
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.tr

/** The label of the card field [key]. */
fun flowFieldLabel(key: String): String = when (key) {
    "name" -> tr("Nombre", "Name")
    "stage" -> tr("Etapa", "Stage")
    "company" -> tr("Empresa", "Company")
    "phone" -> tr("Teléfono", "Phone")
    "email" -> tr("Correo", "Email")
    "country" -> tr("País", "Country")
    "address" -> tr("Dirección", "Address")
    "note" -> tr("Nota", "Note")
    "nextStep" -> tr("Siguiente paso", "Next step")
    "expectedRevenue" -> tr("Ingreso", "Revenue")
    "currency" -> tr("Moneda", "Currency")
    "probability" -> tr("Probabilidad", "Probability")
    "revenueKind" -> tr("Tipo", "Type")
    "billingCadence" -> tr("Cadencia", "Cadence")
    "expectedCloseDate" -> tr("Cierre", "Closing")
    "tags" -> tr("Etiquetas", "Tags")
    "source" -> tr("Fuente", "Source")
    "lostReason" -> tr("Motivo de pérdida", "Loss reason")
    "customFields" -> tr("Campos propios", "Custom fields")
    "trackingStatus" -> tr("Seguimiento", "Follow-up")
    "createdAt" -> tr("Creación", "Created")
    "generatedAt" -> tr("Generación", "Generated")
    "updatedAt" -> tr("Última edición", "Last edited")
    else -> key.removePrefix("cf_")
        .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
        .replace('_', ' ')
        .trim()
        .lowercase()
        .replaceFirstChar { it.uppercase() }
        .ifBlank { key }
}
