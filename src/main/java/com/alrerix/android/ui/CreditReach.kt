/*
 * Converts a remaining credit balance into how much of each activity it still buys, one row per
 * reach key. rows divides the balance, clamped at zero, by a per-unit price: non-AI prices come
 * from tariffs and AI prices from aiRates. shown and exact then turn a row's amount into a number
 * and a display unit, and both cut it with roughly. aiRates averages charges over distinct
 * operations, using use to merge sub and tool rows. Everything is pure computation with no shared
 * state.
 */
package com.alrerix.android.ui

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

/**
 * How far the user's balance actually reaches.
 *
 * A bare credit count means nothing unless you already know what it buys,
 * so the home screen speaks differently: *"~41 h of dictation"*.
 *
 *  1. **Never show a precision we don't have.** Figures are rounded to the
 *     magnitude they are true to.
 *  2. **Price what is known.** An AI reply is priced from the charges
 *     measured for its tier.
 *  3. **Hours for activities, responses for AI.**
 *
 * Pure arithmetic: no Android types.
 */
object CreditReach {

    /** What is sold, and the unit it is counted in. */
    enum class Per { Minute, Page, Response }

    /** A reach row: its icon name and the unit its amount is counted in. */
    enum class Key(val icon: String, val unit: Per) {
        /**
         * Declaration order matters: rows maps over Key.entries, so this is the order rows appear.
         */
        Dictation("mic", Per.Minute),
        LiveMeeting("groups", Per.Minute),
        FileTranscription("audio_file", Per.Minute),
        AiBasic("auto_awesome", Per.Response),
        AiHigh("psychology", Per.Response),
        ReadAloud("record_voice_over", Per.Minute),
        Translation("translate", Per.Page),
        Documents("description", Per.Page),
    }

    /** Characters counted as one page. */
    const val PAGE_CHARS = 3_000

    /**
     * An amount already converted to its own unit, ready to render.
     */
    sealed interface Value {
        /** An exact number. */
        data class Exact(val amount: Double, val unit: Per) : Value

        /** `~` — true to the magnitude, honest about the rest. */
        data class Approx(val amount: Double, val unit: Per) : Value

        /** Less than one full unit left: say so, do not round it up. */
        data object Short : Value

        /** No honest estimate: no price, or nothing measured. */
        data object Unknown : Value
    }

    /**
     * credits is the per-unit price that was divided into the balance, and is null only for
     * Unknown rows; measured is true only for AI rows priced from a measured rate.
     */
    data class Row(
        val key: Key,
        val value: Value,
        val credits: Double?,
        val measured: Boolean,
    )

    /** What came out the other side of the arithmetic. */
    enum class Shown { Min, H, Page, Response }

    /**
     * `amount` with its unit already named.
     *
     * Two hours or more of minutes are shown as hours.
     */
    fun shown(amount: Double, unit: Per): Pair<Long, Shown> = when (unit) {
        Per.Minute -> when {
            // 120 minutes or more become hours, then cut by roughly: 2500 min gives 41.67 h,
            // floored to 41, so (41, H); 119 min stays (119, Min).
            amount >= 2 * 60 -> roughly(amount / 60).toLong() to Shown.H
            else -> roughly(amount).toLong() to Shown.Min
        }
        Per.Page -> roughly(amount).toLong() to Shown.Page
        Per.Response -> roughly(amount).toLong() to Shown.Response
    }

    /**
     * The amount in its own unit, with finer precision than [shown].
     *
     * Under an hour: whole minutes; under ten hours: tenths of an hour;
     * otherwise whole hours.
     */
    fun exact(amount: Double, unit: Per): Pair<Double, Shown> = when (unit) {
        Per.Minute -> {
            if (amount < 60) {
                // The epsilon keeps float error from dropping a whole minute.
                floor(amount + 1e-9) to Shown.Min
            } else {
                // For example, 150 min is 2.5 h, kept to tenths as 2.5; 750 min is 12.5 h, rounded
                // to the nearest whole hour, 13.0.
                val hours = amount / 60
                (if (hours < 10) (hours * 10).roundToLong() / 10.0 else hours.roundToLong().toDouble()) to Shown.H
            }
        }
        // Pages and responses get no finer precision here than in shown: 1489 pages still become
        // 1400.
        Per.Page -> roughly(amount) to Shown.Page
        Per.Response -> roughly(amount) to Shown.Response
    }

    /**
     * The reach rows, in the order they are shown.
     *
     * Non-AI rows are priced from [tariff]; AI rows from [rates].
     */
    fun rows(
        remaining: Double,
        rates: AiRates,
        full: Boolean = false,
        tariff: CreditTariff = CreditTariff.current,
    ): List<Row> {
        // Prices are derived once and shared by every row of this call.
        val prices = tariffs(tariff)
        return Key.entries.map { key -> row(key, remaining, rates, full, prices) }
    }

    /**
     * Average measured cost per request of each AI tier; null where nothing
     * was measured.
     */
    data class AiRates(val basic: Double? = null, val high: Double? = null)

    private fun row(
        key: Key,
        remaining: Double,
        rates: AiRates,
        full: Boolean,
        prices: Map<Key, Double>,
    ): Row {
        /**
         * Only AI keys carry a measured rate; every other key leaves this null and is priced from
         * the tariff map.
         */
        val measured = when (key) {
            Key.AiBasic -> rates.basic
            Key.AiHigh -> rates.high
            else -> null
        }
        val billable = when (key) {
            Key.AiBasic, Key.AiHigh -> measured
            else -> prices[key]
        }
        /**
         * The negated comparison also rejects NaN, and zero or negative prices, so the division
         * below never sees a non-positive divisor.
         */
        if (billable == null || !(billable > 0.0)) {
            return Row(key, Value.Unknown, null, false)
        }
        /**
         * A negative balance is clamped to zero, so it comes out as Short instead of a negative
         * amount.
         */
        val out = remaining.coerceAtLeast(0.0) / billable
        val value = when {
            // Zero remaining also lands here, since 0 is below one unit.
            out < 1 -> Value.Short
            // Exact only where there is no measurement to distrust.
            full && measured == null -> Value.Exact(out, key.unit)
            else -> Value.Approx(out, key.unit)
        }
        /**
         * With a measured rate, measured is true and the value is always Approx, even when full is
         * set.
         */
        return Row(key, value, billable, measured != null)
    }

    fun tariffs(tariff: CreditTariff = CreditTariff.current): Map<Key, Double> {
        // Divides the tariff row's rate by 60 to price a single minute.
        fun perMin(tariffKey: String) = tariff.row(tariffKey).rate / 60.0
        return mapOf(
            Key.Dictation to perMin("dictate"),
            Key.LiveMeeting to perMin("meetings"),
            Key.FileTranscription to perMin("filesSpeakers"),
            Key.ReadAloud to perMin("listen"),
            // Translation is billed per 1000 characters; converted here to a
            // page of PAGE_CHARS characters.
            Key.Translation to tariff.row("translate").rate * PAGE_CHARS / 1000.0,
            Key.Documents to tariff.row("scan").rate,
        )
    }

    /** AI tier priced from what single *charges* already measured. */
    fun aiRates(charges: List<CreditCharge>) = AiRates(
        basic = rateOf(charges, "basic"),
        high = rateOf(charges, "high"),
    )

    /**
     * A charge split into sub or tool rows is still *one* operation:
     * counting its rows would invent requests.
     */
    fun use(charge: CreditCharge): String {
        val operation = charge.operationId ?: return charge.id
        // The regex matches from the first ":sub-" or ":tool-" to the end of the string, so
        // "a:tool-x" and "a:sub-2" both reduce to "a". A charge without an operationId is counted
        // under its own id.
        return operation.replace(Regex(":(sub|tool)-.*$"), "")
    }

    private fun rateOf(charges: List<CreditCharge>, tier: String): Double? {
        // Only charges of this tier with positive credits count, in both the sum and the request
        // count.
        val priced = charges.filter { it.tier == tier && it.credits > 0 }
        val requests = priced.map { use(it) }.toSet()
        // The total is split across distinct operations, not rows: 3 and 2 under "a:sub-1" and
        // "a:tool-1", plus 5 under "b", give 10 / 2 = 5. No priced charges gives null.
        return priced.sumOf { it.credits }.takeIf { requests.isNotEmpty() }?.div(requests.size)
    }

    /**
     * Keep the first two significant digits, drop the rest.
     *
     * 1489 → 1400: the precision a balance can support at its own scale,
     * so the same truth keeps the same face instead of ticking digit by
     * digit. Below 100 there is nothing to drop.
     */
    fun roughly(n: Double): Double {
        // The negated comparison also sends NaN, zero and negatives to 0.
        if (!(n > 0)) return 0.0
        if (n < 100) return floor(n)
        // The scale is ten to the power of one less than the digit count: 25,300 has log10 ≈ 4.4,
        // so the scale is 1000 and the result is 25,000.
        val scale = 10.0.pow(floor(log10(n)) - 1)
        return floor(n / scale) * scale
    }
}

/*
 * Turns the remaining credit balance and the price of each kind of use into the rows of a settings
 * page that say how far the credits go. CostsPage shows an error line, a loading line or the full
 * list, depending on whether usage has arrived and whether loading failed. Once usage exists,
 * CreditReach.rows builds the rows from the remaining credits, the AI rates and whether the
 * balance is still untouched. Each row combines a label, a cost line with an optional description,
 * and a right-hand value from reachValueText. Numbers are formatted for the first locale of the
 * current configuration.
 */
/**
 * The when has no else branch, so adding a Key value stops compilation until it gets a label here.
 */
@Composable
private fun reachLabel(key: CreditReach.Key): String = when (key) {
    CreditReach.Key.Dictation -> et("Dictado", "Dictation")
    CreditReach.Key.LiveMeeting -> et("Reuniones", "Meetings")
    CreditReach.Key.FileTranscription -> et("Transcribir archivos", "File transcription")
    CreditReach.Key.AiBasic -> et("Asistente normal", "Standard assistant")
    CreditReach.Key.AiHigh -> et("Asistente con razonamiento profundo", "Assistant with deep reasoning")
    CreditReach.Key.ReadAloud -> et("Lectura en voz alta", "Read aloud")
    CreditReach.Key.Translation -> et("Traducci\u00f3n", "Translation")
    CreditReach.Key.Documents -> et("Documentos escaneados", "Scanned documents")
}

// Extra line under the cost, only for rows whose price needs explaining.
@Composable
private fun reachDescription(key: CreditReach.Key): String? = when (key) {
    CreditReach.Key.FileTranscription -> et(
        "Con hablantes. Sin ellos cuesta menos.",
        "With speakers. It costs less without them.",
    )
    CreditReach.Key.AiBasic -> et(
        "Asistente, autocompletado y mejora de selecci\u00f3n.",
        "Assistant, autocomplete and selection edits.",
    )
    CreditReach.Key.AiHigh -> et(
        "Para las preguntas que piden pensar m\u00e1s.",
        "For the questions that need more thought.",
    )
    else -> null
}

/**
 * Gives the per-unit price line for a row, with the wording chosen by the key's unit.
 */
@Composable
fun reachCostText(row: CreditReach.Row): String {
    // A null price means the cost is not fixed, so the function returns before any number
    // formatting happens.
    val credits = row.credits
        ?: return et("Var\u00eda con cada respuesta", "Varies with each reply")
    val format = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0])
    // Fewer decimals as the price grows.
    format.maximumFractionDigits = if (credits < 1.0) 2 else if (credits < 10.0) 1 else 0
    // Worked examples: 0.456 keeps two decimals and shows as 0.46, 3.27 keeps one and shows as
    // 3.3, and 42.7 keeps none and shows as 43.
    val figure = format.format(credits)
    // Singular wording when the price shows as exactly one credit.
    val one = figure == format.format(1L)
    // The when has no else branch, so every Per value needs its own wording here.
    return when (row.key.unit) {
        CreditReach.Per.Minute ->
            if (one) {
                et("cerca de 1 cr\u00e9dito por minuto", "about 1 credit per minute")
            } else {
                et("unos {0} cr\u00e9ditos por minuto", "about {0} credits per minute", figure)
            }
        CreditReach.Per.Page ->
            if (one) {
                et("cerca de 1 cr\u00e9dito por p\u00e1gina", "about 1 credit per page")
            } else {
                et("unos {0} cr\u00e9ditos por p\u00e1gina", "about {0} credits per page", figure)
            }
        CreditReach.Per.Response ->
            if (one) {
                et(
                    "cerca de 1 cr\u00e9dito por respuesta, seg\u00fan tu uso",
                    "about 1 credit per reply, from your use",
                )
            } else {
                et(
                    "unos {0} cr\u00e9ditos por respuesta, seg\u00fan tu uso",
                    "about {0} credits per reply, from your use",
                    figure,
                )
            }
    }
}

/**
 * Short and Unknown give fixed text. Exact amounts go through CreditReach.exact and reachFigure,
 * and approximate amounts go through CreditReach.shown and whole-number formatting.
 */
@Composable
fun reachValueText(row: CreditReach.Row): String = when (val value = row.value) {
    CreditReach.Value.Short -> et("Saldo insuficiente", "Not enough balance")
    CreditReach.Value.Unknown -> et("Se calcula con tu primer uso", "Shown after your first use")
    is CreditReach.Value.Exact -> {
        val (amount, shown) = CreditReach.exact(value.amount, value.unit)
        when (shown) {
            CreditReach.Shown.Min -> et("{0} min", "{0} min", reachFigure(amount))
            CreditReach.Shown.H -> et("{0} h", "{0} h", reachFigure(amount))
            else -> et("{0} p\u00e1ginas", "{0} pages", reachFigure(amount))
        }
    }
    is CreditReach.Value.Approx -> {
        val (count, shown) = CreditReach.shown(value.amount, value.unit)
        // The integer formatter adds the locale's grouping, for example 12345 prints as "12,345"
        // in English.
        val figure = NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0]).format(count)
        when (shown) {
            // A count of exactly 1 drops the "about" wording. Every other count, including 0,
            // keeps it.
            CreditReach.Shown.Min ->
                if (count == 1L) et("{0} min", "{0} min", figure)
                else et("unos {0} min", "about {0} min", figure)
            CreditReach.Shown.H ->
                if (count == 1L) et("{0} h", "{0} h", figure)
                else et("unas {0} h", "about {0} h", figure)
            CreditReach.Shown.Page ->
                if (count == 1L) et("1 p\u00e1gina", "1 page")
                else et("unas {0} p\u00e1ginas", "about {0} pages", figure)
            CreditReach.Shown.Response ->
                if (count == 1L) et("1 respuesta", "1 reply")
                else et("unas {0} respuestas", "about {0} replies", figure)
        }
    }
}

@Composable
fun CostsPage(model: SettingsModel) {
    val palette = LocalNotesPalette.current
    val usage = model.usage
    NText(
        et(
            "Calculado con tu saldo actual y el precio de cada uso.",
            "Estimated with your current balance and the price of each use.",
        ),
        13,
        palette.sec,
        modifier = Modifier.padding(20.dp, 10.dp, 20.dp, 4.dp),
    )
    // The failure message replaces the list only when no usage has ever loaded. If earlier usage
    // exists, the list stays and the stale notice below marks it instead.
    if (usage == null && model.usageFailed) {
        NText(
            et(
                "No se pudieron cargar tus cr\u00e9ditos. Revisa tu conexi\u00f3n.",
                "Your credits could not be loaded. Check your connection.",
            ),
            13,
            palette.err,
            modifier = Modifier.padding(20.dp, 12.dp),
        )
    } else if (usage == null) {
        NText(
            et("Cargando cr\u00e9ditos\u2026", "Loading credits\u2026"),
            13,
            palette.ter,
            modifier = Modifier.padding(20.dp, 12.dp),
        )
    } else {
        // A failed rate load shows the same message above the list, but the rows still render
        // using whatever model.aiRates holds.
        if (model.aiRatesFailed) {
            NText(
                et(
                    "No se pudieron cargar tus cr\u00e9ditos. Revisa tu conexi\u00f3n.",
                    "Your credits could not be loaded. Check your connection.",
                ),
                13,
                palette.err,
                modifier = Modifier.padding(20.dp, 12.dp),
            )
        }
        // The stale notice appears when the last usage load failed or when the credits freshness
        // local says the data is not current.
        if (model.usageFailed || !LocalCreditsFreshness.current.current) {
            Box(Modifier.padding(20.dp, 4.dp)) {
                StaleCredits(model.usageFailed)
            }
        }
        SettingsSection(et("Cu\u00e1nto te alcanza", "What your credits cover"))
        SettingsGroup {
            // The third argument is true only when the remaining credits equal the limit, meaning
            // nothing has been spent yet.
            for (row in CreditReach.rows(usage.remaining.toDouble(), model.aiRates, usage.remaining.toDouble() == usage.limit)) {
                // The tag is "reach-" followed by the key's name, one tag per row, so each row can
                // be found in tests.
                Box(Modifier.testTag("reach-" + row.key.name)) {
                    SettingsRow(
                        row.key.icon,
                        reachLabel(row.key),
                        listOfNotNull(reachCostText(row), reachDescription(row.key)).joinToString("\n"),
                    ) {
                        NText(
                            reachValueText(row),
                            14,
                            palette.text,
                            FontWeight.SemiBold,
                            maxLines = 1,
                            tabular = true,
                        )
                    }
                }
            }
        }
    }
}
