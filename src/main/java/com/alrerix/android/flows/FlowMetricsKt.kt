/*
 * Formats a value as money in the flow's currency, which defaults to MXN, with prefix passed as
 * the position fallback.
 */
package com.alrerix.android.flows

import com.alrerix.android.ui.flowMoney

fun flowAmount(flow: FlowRecord, value: Double, compact: Boolean = true): String =
    flowMoney(
        value,
        flow.text("currency").ifBlank { "MXN" },
        flow.text("currencySymbolPosition", "prefix"),
        compact
    )
