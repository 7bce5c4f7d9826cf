/*
 * Turns the remaining credit balance and the price of each kind of use into the rows of a settings
 * page that say how far the credits go. CostsPage shows an error line, a loading line or the full
 * list, depending on whether usage has arrived and whether loading failed. Once usage exists,
 * CreditReach.rows builds the rows from the remaining credits, the AI rates and whether the
 * balance is still untouched. Each row combines a label, a cost line with an optional description,
 * and a right-hand value from reachValueText. Numbers are formatted for the first locale of the
 * current configuration.
 */
package com.alrerix.android.ui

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
            for (row in CreditReach.rows(usage.remaining, model.aiRates, usage.remaining == usage.limit)) {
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
