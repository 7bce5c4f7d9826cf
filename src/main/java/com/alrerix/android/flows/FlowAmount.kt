/*
 * Converts between typed amount text, Doubles and display strings. parse accepts '.' or ',' as the
 * decimal mark and strips grouping; editText renders values that parse reads back unchanged;
 * stored gives a plain canonical decimal; money formats currency in es-MX style, optionally moving
 * the symbol after the number.
 */
package com.alrerix.android.flows

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

object FlowAmount {
    private val grouped = Regex("^[-+]?[1-9]\\d{0,2}([.,])\\d{3}(?:\\1\\d{3})*$")
    private val threeDecimals = Regex("^-?[1-9]\\d{0,2}[.,]\\d{3}$")
    private val shape = Regex("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$")

    fun parse(text: String?): Double? {
        val cleaned = text.orEmpty().replace(Regex("\\s"), "")
        if (cleaned.isEmpty()) return null
        val last = maxOf(cleaned.lastIndexOf('.'), cleaned.lastIndexOf(','))
        val normalized = when {
            // One separator between exact three-digit groups counts as grouping, so "1.234" parses
            // as 1234.
            grouped.matches(cleaned) -> cleaned.replace(".", "").replace(",", "")
            // With both marks present, the last is the decimal mark and the other is dropped:
            // "1.234,5" becomes "1234.5".
            cleaned.contains('.') && cleaned.contains(',') ->
                cleaned.substring(0, last).replace(if (cleaned[last] == '.') "," else ".", "") + "." + cleaned.substring(last + 1)
            else -> cleaned.replaceFirst(',', '.')
        }
        // Rejects letters, extra separators and exponents; a sign, ".5" and "5." pass.
        if (!shape.matches(normalized)) return null
        val value = normalized.toDoubleOrNull()
        // Overlong digit strings become infinity, which is returned as null.
        return value?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    fun editText(value: Double, locale: Locale = Locale.getDefault()): String {
        val symbols = DecimalFormatSymbols.getInstance(locale).apply {
            zeroDigit = '0'
            minusSign = '-'
            // Other decimal marks become '.', as parse knows only these two.
            if (decimalSeparator != '.' && decimalSeparator != ',') decimalSeparator = '.'
        }
        val formatter = DecimalFormat("0.##########", symbols).apply { isGroupingUsed = false }
        val rendered = formatter.format(value)
        // parse would read "1.234" as thousands, so a zero is appended: 1.234 renders as "1.2340"
        // and reads back as 1.234.
        return if (threeDecimals.matches(rendered)) "${rendered}0" else rendered
    }

    /**
     * Shortest Double text minus trailing zeros: 100.0 gives "100" and 1.50 gives "1.5"; NaN or
     * infinity throws NumberFormatException.
     */
    fun stored(value: Double): String = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()

    fun money(value: Double, currency: String, position: String = "prefix"): String {
        val requested = currency.ifBlank { "MXN" }
        val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-MX")) as DecimalFormat
        val currencyFormat = try {
            Currency.getInstance(requested)
        } catch (e: IllegalArgumentException) {
            null
        }
        // Unknown codes fall back to two decimals and the code as given, using Locale.ROOT's '.'
        // mark.
        if (currencyFormat == null) return String.format(Locale.ROOT, "%.2f %s", value, requested)
        formatter.currency = currencyFormat
        formatter.maximumFractionDigits = 2
        val symbol = formatter.decimalFormatSymbols.currencySymbol
        val presentation = formatter.format(value)
            .let { source ->
                if (symbol.any(Char::isLetter) && source.startsWith(symbol) && source.getOrNull(symbol.length)?.isDigit() == true) {
                    symbol + "\u00A0" + source.substring(symbol.length)
                } else source
            }
            .let { source ->
                if (position !in setOf("suffix", "after")) return@let source
                // Drop the symbol and trim whitespace / no-break spaces around the number.
                val bare = source.replace(symbol, "")
                var start = 0
                var end = bare.length - 1
                var separator = false
                // First advances start past leading spaces; once a non-space is met, pulls end
                // back past trailing ones. All-space text ends empty.
                while (start <= end) {
                    val edge = if (separator) bare[end] else bare[start]
                    val spacer = edge.isWhitespace() || edge == '\u00A0'
                    if (!separator) {
                        if (spacer) start += 1 else separator = true
                    } else {
                        if (spacer) end -= 1 else break
                    }
                }
                val stripped = bare.substring(start, end + 1)
                if (symbol.isBlank() || stripped == source) source else "$stripped $symbol"
            }
        return presentation
    }
}
