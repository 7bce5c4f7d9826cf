/*
 * Turns a billing JSON payload into an immutable snapshot whose defaults describe an up-to-date
 * free account when fields are missing. parse reads the top-level fields, the optional
 * payment_method object and the receipts array. It uses text so that null or blank strings become
 * null. failing is derived only from state.
 */
package com.alrerix.android.ui

import org.json.JSONObject

// Vista de billing.
data class BillingInfo(
    val state: String = "al-dia",
    val plan: String = "free",
    val brand: String? = null,
    val last4: String? = null,
    val periodEnd: Long = 0,
    val cancelAtEnd: Boolean = false,
    val amountCents: Int? = null,
    val currency: String? = null,
    val portalUrl: String? = null,
    val receipts: List<Receipt> = emptyList(),
) {
    /** ¿El cobro está fallando (reintentos, gracia o plan degradado)? */
    val failing: Boolean get() = state in setOf("reintentando", "gracia", "degradado")

    data class Receipt(
        val id: String,
        val date: Long,
        val amountCents: Int,
        val currency: String,
        val status: String,
        val pdfUrl: String?,
    )

    companion object {
        fun parse(json: String): BillingInfo {
            // Throws JSONException when json is not a valid JSON object; nothing here catches it.
            val o = JSONObject(json)
            // brand and last4 stay null when payment_method is missing or is not an object.
            val pm = o.optJSONObject("payment_method")
            // A missing receipts array gives the range 0 until 0, so receipts is empty; entries
            // that are not objects are skipped by mapNotNull.
            val receipts = o.optJSONArray("receipts")
            // amountCents is checked with has and isNull first because optInt alone returns 0 for
            // a missing or null value, which would hide the absence.
            return BillingInfo(
                state = o.optString("state", "al-dia"),
                plan = o.optString("plan", "free"),
                brand = pm?.let { text(it, "brand") },
                last4 = pm?.let { text(it, "last4") },
                periodEnd = instant(text(o, "current_period_end")),
                cancelAtEnd = o.optBoolean("cancel_at_period_end", false),
                amountCents = if (o.has("amount_cents") && !o.isNull("amount_cents")) o.optInt("amount_cents") else null,
                currency = text(o, "currency"),
                portalUrl = text(o, "portal_url"),
                receipts = (0 until (receipts?.length() ?: 0)).mapNotNull { i ->
                    receipts?.optJSONObject(i)?.let {
                        // A receipt without event_id gets an empty id, and one without
                        // amount_cents gets 0, while a missing currency or status falls back to
                        // usd and pending.
                        Receipt(
                            id = it.optString("event_id"),
                            date = instant(text(it, "date")),
                            amountCents = it.optInt("amount_cents"),
                            currency = it.optString("currency", "usd"),
                            status = it.optString("status", "pending"),
                            pdfUrl = text(it, "pdf_url"),
                        )
                    }
                },
            )
        }

        // Texto del campo, o null si falta, es null o está en blanco.
        private fun text(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).ifBlank { null }
    }
}
