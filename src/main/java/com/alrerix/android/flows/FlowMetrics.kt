/*
 * Turns a flow's cards into dashboard figures for a chosen time window. The window start is found
 * from a period index. It is used to drop won cards that were closed or touched before it. A
 * card's standing always comes from the kind of its stage, looked up in the flow's stages. Values
 * then builds three value-and-label pairs whose meaning depends on the flow's preset. goalActual
 * sums or counts the won cards for goal tracking.
 */
package com.alrerix.android.flows

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

object FlowMetrics {
    /**
     * Periods 0 to 3 step back 7 days, 1 month, 3 months or 1 year. Any other index falls back to
     * one month. The result is the start of that day in the device's default zone, in epoch
     * milliseconds.
     */
    fun start(period: Int, today: LocalDate = LocalDate.now()): Long {
        val start = when (period) {
            0 -> today.minusDays(7)
            1 -> today.minusMonths(1)
            2 -> today.minusMonths(3)
            3 -> today.minusYears(1)
            else -> today.minusMonths(1)
        }
        return start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    fun won(flow: FlowRecord, card: FlowMetricCard): Boolean =
        stageKind(flow, card.stage) == "won"

    /**
     * A stage id missing from the flow gives an empty kind, so that card counts as neither won,
     * open nor lost.
     */
    fun stageKind(flow: FlowRecord, stage: String): String =
        flow.list("stages").firstOrNull { text(it, "id") == stage }?.let { text(it, "kind") }.orEmpty()

    /**
     * Unwon cards are always kept. A won card stays only if its wonAt or updatedAt is at or after
     * start.
     */
    fun cards(model: FlowsModel, flow: FlowRecord, start: Long): List<FlowMetricCard> =
        model.flowMetrics(flow).filter { card ->
            !won(flow, card) || card.wonAt >= start || card.updatedAt >= start
        }

    fun values(
        model: FlowsModel,
        flow: FlowRecord,
        cards: List<FlowMetricCard>,
        now: Long = System.currentTimeMillis()
    ): List<Pair<String, String>> {
        // Won and open split every card, so each card lands in exactly one list.
        val won = cards.filter { won(flow, it) }
        val open = cards.filterNot { won(flow, it) }

        // True when the card's stage has one of the given roles
        fun role(card: FlowMetricCard, vararg roles: String): Boolean =
            stageRole(flow, card.stage) in roles

        // Counts cards whose date field is set and lies before now
        fun overdue(list: List<FlowMetricCard>, key: String): Int =
            list.count { card ->
                val json = JSONObject().put("d", card.field(key)).toString()
                // The field is wrapped in a throwaway record so the shared timestamp parser reads
                // it. The lower bound 1 skips unset or zero dates.
                timestamp(FlowRecord("", "", json), "d") in 1 until now
            }

        // The preset id picks the metric set. Unknown presets get generic card, activity and
        // completed counts.
        return when (flow.text("presetId")) {
            "ventas" -> {
                // Only stages of kind open are valued, so cards with an unknown stage add nothing
                // here.
                val openCards = cards.filter { stageKind(flow, it.stage) == "open" }
                val lost = cards.count { stageKind(flow, it.stage) == "lost" }
                // Amounts that cannot be converted count as 0. The weighted sum scales each card
                // by its probability, so 1000 at 25 gives 250. Conversion uses integer division: 2
                // won and 1 lost gives 66 %.
                listOf(
                    flowAmount(flow, openCards.sumOf { model.converted(it.amount, it.currency, flow) ?: 0.0 }) to tr("Valor abierto", "Open value"),
                    flowAmount(flow, openCards.sumOf { (model.converted(it.amount, it.currency, flow) ?: 0.0) * it.probability / 100.0 }) to tr("Ponderado", "Weighted"),
                    "${if (won.size + lost == 0) 0 else 100 * won.size / (won.size + lost)} %" to tr("Conversión", "Conversion")
                )
            }
            "resolucion" -> listOf(
                open.size.toString() to tr("Tickets", "Tickets"),
                open.count { role(it, "waiting") || it.field("cf_bloqueado") == "true" }.let {
                    it.toString() to tr("Bloqueos", "Blockers")
                },
                won.size.toString() to tr("Resueltos", "Resolved")
            )
            "proyectos" -> listOf(
                open.size.toString() to tr("Producción", "Production"),
                open.count { role(it, "review") }.let {
                    it.toString() to tr("Revisión", "Review")
                },
                won.size.toString() to tr("Entregas", "Deliveries")
            )
            "ciclo" -> listOf(
                cards.sumOf { it.cycleCount }.let {
                    it.toString() to tr("Ciclos", "Cycles")
                },
                tr("Sin historial", "No history") to tr("Cumplimiento", "Compliance"),
                (cards.maxOfOrNull { it.fieldNumber("cf_racha").toInt() } ?: 0).let {
                    "$it" to tr("Racha", "Streak")
                }
            )
            "metas" -> listOf(
                "${if (cards.isEmpty()) 0 else cards.map { it.fieldNumber("cf_progreso") }.average().toInt()} %" to tr("Avance", "Progress"),
                open.count { role(it, "risk") || atRisk(flow, it.field("cf_riesgo")) }.let {
                    it.toString() to tr("En riesgo", "At risk")
                },
                overdue(open, "cf_fecha_objetivo").let { it.toString() to tr("Fuera de plazo", "Past deadline") }
            )
            else -> listOf(
                cards.size.toString() to tr("Tarjetas", "Cards"),
                cards.count { it.events > 0 || it.lastActivityAt > 0 }.let {
                    it.toString() to tr("Actividad", "Activity")
                },
                won.size.toString() to tr("Finalizadas", "Completed")
            )
        }
    }

    /**
     * Only won cards in the given list count. The measure amount sums their converted amounts; any
     * other measure counts them.
     */
    fun goalActual(model: FlowsModel, flow: FlowRecord, cards: List<FlowMetricCard>, measure: String): Double {
        val won = cards.filter { won(flow, it) }
        return if (measure == "amount") {
            won.sumOf { model.converted(it.amount, it.currency, flow) ?: 0.0 }
        } else {
            won.size.toDouble()
        }
    }

    // A risk value counts when it is any option after the first one
    private fun atRisk(flow: FlowRecord, value: String): Boolean {
        if (value.isBlank()) return false
        val options = flow.list("fields").firstOrNull { text(it, "key") == "cf_riesgo" }
            ?.let { array(it, "options") }?.let { items ->
                List(items.length()) { index -> items.getString(index) }
            }.orEmpty()
        // A missing field or an unlisted value gives -1, and the first option gives 0, so neither
        // is at risk.
        return options.indexOf(value) > 0
    }
}
