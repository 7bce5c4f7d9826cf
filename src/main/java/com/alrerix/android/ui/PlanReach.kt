/*
 * Holds the plans-and-credits table and the arithmetic that turns credits into what they buy.
 * PLANS, NAMES, CREDITS and each row's reach list run in parallel and are indexed by plan column.
 * USES groups ROWS by id into capabilities. reachOf converts credits for one row, column picks the
 * plan index an account reads, and columns decides how many plan columns fit the width.
 */
package com.alrerix.android.ui

import kotlin.collections.emptyList
import kotlin.collections.listOf
import kotlin.math.roundToLong
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.UsageCounts
import com.alrerix.android.net.UsageEvents
import java.text.NumberFormat

/** The plans-and-credits table: what credits reach on each plan, one row per
 * capability. */
object PlanReach {
  /** The Free plan's monthly allowance. */
  const val FREE_CREDITS = 200
  /** What a trial opens with. */
  const val TRIAL_CREDITS = 900
  /** The plans as the reach table knows them. */
  val PLANS = listOf("free", "basic", "pro", "power")
  /** Their display names. */
  val NAMES = listOf("Free", "Starter", "Pro", "PowerUser")
  /** Monthly credits per plan. */
  val CREDITS: List<Int> = listOf(200, 2000, 10000, 20000)

  /** One quota row: what a credit costs per [per] unit ([rate]) and what each plan
   * reaches ([reach], one value per plan in [PLANS] order). */
  data class Row(val id: String, val use: String, val rate: Double, val per: String,
    val unit: Unit, val reach: List<Double>)

  /** How a row's reach is counted: hours, a count of operations, or pages. */
  enum class Unit { Hours, Count, Pages }

  /** The table in the design's order. */
  val ROWS = listOf(
    Row("meetings", "meetings", 150.0, "hour", Unit.Hours, listOf(1.3, 13.0, 67.0, 133.0)),
    Row("meetingsTranslate", "meetings", 225.0, "hour", Unit.Hours, listOf(0.88333333333333333333333333333333, 8.9, 44.0, 89.0)),
    Row("meetingsSpeakers", "meetings", 660.0, "hour", Unit.Hours, listOf(0.3, 3.0, 15.0, 30.0)),
    Row("dictate", "dictate", 180.0, "hour", Unit.Hours, listOf(1.1, 11.0, 56.0, 111.0)),
    Row("filesSpeakers", "files", 510.0, "hour", Unit.Hours, listOf(0.38333333333333333333333333333333, 3.9, 20.0, 39.0)),
    Row("files", "files", 120.0, "hour", Unit.Hours, listOf(1.7, 17.0, 83.0, 167.0)),
    Row("listen", "listen", 216.0, "hour", Unit.Hours, listOf(0.91666666666666666666666666666667, 9.3, 46.0, 93.0)),
    Row("ask", "ai", 2.4, "question", Unit.Count, listOf(85.0, 850.0, 4200.0, 8400.0)),
    Row("improve", "ai", 3.4, "text", Unit.Count, listOf(60.0, 590.0, 2900.0, 5900.0)),
    Row("suggest", "ai", 0.9, "suggestion", Unit.Count, listOf(215.0, 2150.0, 10700.0, 21500.0)),
    Row("translate", "translate", 1.0, "thousandLetters", Unit.Pages, listOf(66.0, 660.0, 3300.0, 6600.0)),
    Row("scan", "translate", 1.0, "page", Unit.Count, listOf(200.0, 2000.0, 10000.0, 20000.0)),
  )

  /** One capability of the design: its main row and the alternative rows. */
  data class Use(val id: String, val icon: String, val main: String, val alternatives: List<String>)

  /** Everything the app does with a credit, in display order. */
  val USES = listOf(
    Use("meetings", "groups", "meetings", listOf("meetingsTranslate", "meetingsSpeakers")),
    Use("dictate", "mic", "dictate", emptyList()),
    Use("files", "description", "filesSpeakers", listOf("files")),
    Use("listen", "volume_up", "listen", emptyList()),
    Use("ai", "auto_awesome", "ask", listOf("improve", "suggest")),
    Use("translate", "translate", "translate", listOf("scan")),
  )

  /** The row with the given [id]; throws if there is none. */
  fun row(id: String) = ROWS.first { it.id == id }

  /** How [hours] hours are shown: below one hour as whole minutes rounded down,
   * under ten hours to one decimal, past that as whole hours. */
  fun shownHours(hours: Double): Double = when {
    // Floors to whole minutes: 200 credits at 225 per hour give 0.8889 h, which is 53.33 min,
    // floored to 53, so 53/60 ≈ 0.8833 h. The 1e-9 stops a product that floating point leaves just
    // under a whole minute, such as 52.9999999, from dropping to the minute below.
    hours < 1 -> kotlin.math.floor(hours * 60 + 1e-9) / 60
    // Rounds to one decimal: 2000 credits at 225 per hour give 8.889 h, which is 88.89 tenths,
    // rounded to 89 and shown as 8.9.
    hours < 10 -> (hours * 10).roundToLong() / 10.0
    else -> hours.roundToLong().toDouble()
  }

  /** What [credits] credits reach for [row], in that row's unit: hours for the hour
   * rows, otherwise Starter's reach scaled by the credits against Starter's credits. */
  fun reachOf(row: Row, credits: Double, tariff: CreditTariff = CreditTariff.current): Double {
    // Hour rows ignore both the stored reach list and the tariff and divide credits by the rate:
    // 200 credits on meetings give 1.333 h, shown as 1.3.
    if (row.unit == Unit.Hours) return shownHours(credits / row.rate)
    val basic = PLANS.indexOf("basic")
    // Count and page rows scale Starter's reach by the credits against the tariff's Starter
    // credits, then floor. With a 2000-credit Starter, 200 credits on ask give floor(850 × 200 /
    // 2000) = 85.
    return kotlin.math.floor(row.reach[basic] * credits / tariff.planCredits[basic].toDouble())
  }

  /** The use a guide intent points to; meetings when there is none. */
  fun useFor(intent: GuideIntent?): String = when (intent) {
    // Each result is a Use id from USES; Transcribe goes to files, whose main row is
    // filesSpeakers.
    GuideIntent.Dictate -> "dictate"
    GuideIntent.Transcribe -> "files"
    GuideIntent.Notes -> "ai"
    else -> "meetings"
  }

  /** The trial's credit budget: the account's own limit when it reports one, the
   * tariff's trial credits otherwise. */
  fun trialCredits(usage: AccountUsage, tariff: CreditTariff = CreditTariff.current): Long =
    if (usage.limit > 0) usage.limit.roundToLong()
    else tariff.trialCredits

  /** Which plan column a person is on: an active trial and the starter plan both
   * count as Starter; an unknown plan falls back to the first column. */
  fun column(usage: AccountUsage, now: Long): Int {
    // A trial counts only while daysLeft(now) is above zero; a missing or run-out trial falls
    // through to the plan name.
    val trialing = usage.trial != null && usage.trial!!.daysLeft(now) > 0
    // This is checked before the plan, so a running trial shows the Starter column whatever
    // usage.plan holds; the account's "starter" maps to the table's "basic" key.
    if (trialing || usage.plan == "starter") return PLANS.indexOf("basic")
    val index = PLANS.indexOf(usage.plan)
    // indexOf gives -1 for a name not in PLANS, which lands on column 0, the Free column.
    return if (index < 0) 0 else index
  }

  /** How many plan columns fit a line: two below 340 dp, three otherwise. */
  fun columns(widthDp: Int): Int = if (widthDp < 340) 2 else 3
}

/*
 * Shows how far an account's credits go for one chosen task on a pricing screen. PlanReachSection
 * reads the account usage, resolves the plan column and trial state, and keeps the selected use as
 * the one piece of shared state. It draws the use tiles, then passes the use and column to
 * ReachCard, which shows a headline figure and alternatives, and to ReachTable, which is an
 * expandable list of every row for any plan. All figures pass through reachText, hoursText and
 * reachFigure, so locale formatting and the switch from hours to minutes stay in one place.
 */
/** Formats a figure in the current locale with at most one decimal. */
@Composable
fun reachFigure(value: Double): String = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply { maximumFractionDigits = 1 }.format(value)

/** Below one hour the figure is shown in whole minutes. */
@Composable
fun hoursText(value: Double): String = if (value > 0 && value < 1) et("{0} min", "{0} min", reachFigure(Math.round(value * 60).toDouble())) else et("{0} h", "{0} h", reachFigure(value))

/**
 * Picks the formatting by the row's unit: Hours goes through hoursText, so 0.25 becomes "15 min"
 * and 12.34 becomes "12.3 h". Pages adds a pages suffix, and Count shows the bare figure.
 */
@Composable
private fun reachText(row: PlanReach.Row, value: Double): String = when (row.unit) {
    PlanReach.Unit.Hours -> hoursText(value)
    PlanReach.Unit.Pages -> et("{0} págin" + "as", "{0} pag" + "es", reachFigure(value))
    PlanReach.Unit.Count -> reachFigure(value)
}

/**
 * Gives the short tile label for a use id; any id not listed here falls through to the translate
 * label.
 */
@Composable
private fun useLabel(id: String): String = when (id) {
    "meetings" -> et("Graba reuniones", "Record meetings")
    "dictate" -> et("Dicta", "Dictate")
    "files" -> et("Transcribe archivos", "Transcribe files")
    "listen" -> et("Escucha tus textos", "Listen to your texts")
    "ai" -> et("Pregúntale a tu IA", "Ask your AI")
    else -> et("Traduce", "Translate")
}

/**
 * Gives the lead-in shown above the card's big figure; "ai" has no "up to" wording because its
 * figure is shown as a number of times.
 */
@Composable
private fun useVerb(id: String): String = when (id) {
    "meetings" -> et("Graba hasta", "Record up to")
    "dictate" -> et("Dicta hasta", "Dictate up to")
    "files" -> et("Transcribe hasta", "Transcribe up to")
    "listen" -> et("Escucha hasta", "Listen to up to")
    "ai" -> et("Pregúntale a tu IA", "Ask your AI")
    else -> et("Traduce hasta", "Translate up to")
}

/**
 * Builds one "or …" line under the headline from a value that is already formatted; ids not listed
 * fall through to the scanned-pages wording.
 */
@Composable
private fun alternativeLine(id: String, value: String): String = when (id) {
    "meetingsTranslate" -> et("o {0} si las traduces en vivo", "or {0} if you translate them live", value)
    "meetingsSpeakers" -> et("o {0} si separas hablantes", "or {0} if you separate speakers", value)
    "files" -> et("o {0} sin separar hablantes", "or {0} without separating speakers", value)
    "improve" -> et("o mejora {0} textos", "or improve {0} texts", value)
    "suggest" -> et("o recibe {0} sugerencias", "or get {0} suggestions", value)
    else -> et("o lee {0} páginas escaneadas", "or read {0} scanned pages", value)
}

/**
 * Gives the labels for the tariff rows in the expanded table; any id not listed is labelled as
 * scanned pages.
 */
@Composable
private fun rowLabel(id: String): String = when (id) {
    "meetings" -> et("Graba reuniones", "Record meetings")
    "meetingsTranslate" -> et("Graba y traduce en vivo", "Record and translate live")
    "meetingsSpeakers" -> et("Graba y separa hablantes", "Record and separate speakers")
    "dictate" -> et("Dicta", "Dictate")
    "filesSpeakers" -> et("Transcribe separando hablantes", "Transcribe and separate speakers")
    "files" -> et("Transcribe sin separar hablantes", "Transcribe without separating speakers")
    "listen" -> et("Escucha tus textos", "Listen to your texts")
    "ask" -> et("Pregúntale a tu IA", "Ask your AI")
    "improve" -> et("Mejora un texto seleccionado", "Improve a selected text")
    "suggest" -> et("Recibe sugerencias al escribir", "Get suggestions as you write")
    "translate" -> et("Traduce texto", "Translate text")
    else -> et("Lee páginas escaneadas", "Read scanned pages")
}

/**
 * now is passed through to the trial's days-left check and to PlanReach.column, so the trial state
 * shown depends on the time the caller supplies.
 */
@Composable
fun PlanReachSection(usage: AccountUsage, now: Long) {
    val P = LocalNotesPalette.current
    val context = LocalContext.current
    // The first selection comes from the guide's intent; rememberSaveable keeps the user's later
    // choice across configuration changes.
    var use by rememberSaveable { mutableStateOf(PlanReach.useFor(Access.guide.intent)) }
    // Each use is reported only the first time it is picked while this section stays composed.
    val seen = remember { mutableSetOf<String>() }
    // Keyed on Unit, so it fires once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UsageEvents.pricingOpened() }
    // A column index shared by the card and the table, which both use it to index reach,
    // planCredits and PLANS.
    val plan = PlanReach.column(usage, now)
    // True only when a trial exists and has more than zero days left; a null trial or zero days
    // gives false, and the card then uses the plan column.
    val trial = usage.trial?.daysLeft(now)?.let { it > 0 } == true
    Column(
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp).fillMaxWidth().testTag("plan-reach"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        NText(et("¿Qué quieres hacer?", "What do you want to do?"), 14, weight = FontWeight.SemiBold)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Splits the uses into rows of a width-dependent size; with n uses and c per row this
            // yields ceil(n/c) rows, and a shorter last row's weighted tiles stretch to fill the
            // width.
            for (fila in PlanReach.USES.chunked(PlanReach.columns(LocalConfiguration.current.screenWidthDp))) {
                // IntrinsicSize.Min together with each tile's fillMaxHeight makes every tile in a
                // row as tall as its tallest label.
                Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    fila.forEach { tile ->
                        UseTile(tile, on = tile.id == use, modifier = Modifier.weight(1f).fillMaxHeight()) {
                            // Tapping the tile that is already selected changes nothing and
                            // reports nothing.
                            if (tile.id == use) return@UseTile
                            use = tile.id
                            if (seen.add(tile.id)) UsageCounts.track(context, "pricing_use_selected", tile.id)
                        }
                    }
                }
            }
        }
        // Trial credits are always passed, but the card only reads them when trial is true.
        ReachCard(use, plan, trial, PlanReach.trialCredits(usage))
        // The per-plan table is left out entirely in the Play edition; the card still shows.
        if (!LocalPlayEdition.current) ReachTable(use, plan)
        NText(et("En todos los planes: notas, Flujos, tareas, grafo y vault de Obsidian.", "In every plan: notes, Flows, tasks, graph and Obsidian vault."), 12, P.sec, modifier = Modifier.testTag("plan-every"))
    }
}

/**
 * A single selectable use tile; merged semantics with the RadioButton role let assistive tools
 * announce the icon and label as one choice with its selected state.
 */
@Composable
private fun UseTile(tile: PlanReach.Use, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val P = LocalNotesPalette.current
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .heightIn(min = 70.dp)
            .clip(shape)
            .background(if (on) P.tint else P.raised)
            .border(1.dp, if (on) P.tint else P.edge, shape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                selected = on
                role = Role.RadioButton
            }
            .testTag("plan-use-${tile.id}")
            .padding(horizontal = 2.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Symbol(tile.icon, 20, if (on) P.primary else P.text, on)
        // Text colour follows the same selected state as the background and border, so all three
        // switch together.
        NText(useLabel(tile.id), 12, if (on) P.primary else P.text, FontWeight.Medium, lineHeight = 15f, textAlign = TextAlign.Center)
    }
}

/**
 * Shows the headline reach of the selected use's main row, plus one line for each of its
 * alternative rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReachCard(use: String, column: Int, trial: Boolean, trialCredits: Long) {
    val P = LocalNotesPalette.current
    val reduce = LocalReducedMotion.current
    val usage = CreditTariff.current
    // Precondition: use must be an id present in USES, because first throws when nothing matches.
    val u = PlanReach.USES.first { it.id == use }
    val row = usage.row(u.main)
    // During a trial the reach comes from the trial credits; otherwise from the plan's column.
    val reachOf = remember(trial, trialCredits, usage, column) {
        { r: PlanReach.Row -> if (trial) PlanReach.reachOf(r, trialCredits.toDouble(), usage) else r.reach[column].toDouble() }
    }
    // The headline value comes from the use's main row, so the card figure matches the table row
    // that shares the same id.
    val h = reachOf(row)
    // Follows the same trial switch as reachOf, so the credit amount and the figures always come
    // from the same source.
    val credits = formatCredits(if (trial) trialCredits else usage.planCredits[column].toLong())
    // For "ai" the row's unit is ignored and the figure is shown as a count of times; every other
    // use goes through reachText.
    val n = if (use == "ai") et("{0} vece" + "s", "{0} time" + "s", reachFigure(h)) else reachText(row, h)
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(P.raised).border(1.dp, P.edge, shape).padding(horizontal = 16.dp, vertical = 14.dp).testTag("plan-reach-card"),
    ) {
        NText(
            if (trial) et("{0} créditos de prueba", "{0} trial credits", credits) else et("{0} créditos cada mes", "{0} credits every month", credits),
            14,
            weight = FontWeight.SemiBold,
        )
        // The confirmed-email qualifier is tied to the plan key "free" at this column, not to its
        // display name.
        if (PlanReach.PLANS[column] == "free") NText(et("con tu correo confirmado", "with your email confirmed"), 12, P.ter)
        NText(useVerb(use), 13, P.sec, modifier = Modifier.padding(top = 8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), itemVerticalAlignment = Alignment.Bottom) {
            // The target state is the formatted string, so switching uses animates only when the
            // visible text actually changes.
            AnimatedContent(
                targetState = n,
                transitionSpec = {
                    when {
                        // With reduced motion the figures only cross-fade; otherwise the new
                        // figure slides in from half its height below while the old one slides out
                        // upward.
                        reduce -> fadeIn(motionSpec(true, Motion.arrive(200))) togetherWith fadeOut(motionSpec(true, Motion.leave(200)))
                        else -> slideInVertically { it / 2 } + fadeIn() togetherWith slideOutVertically { -it / 2 } + fadeOut()
                    }
                },
                label = "plan-reach-figure",
            ) { shown ->
                NText(
                    shown,
                    20,
                    P.primary,
                    FontWeight.Bold,
                    Modifier.testTag("plan-reach-big"),
                    lineHeight = 28f,
                    tabular = true,
                )
            }
            // Only meetings and files get a trailing phrase inside the flow row, bottom-aligned
            // with the larger figure.
            if (use == "meetings") NText(et("de reuniones", "of meetings"), 13, P.sec, modifier = Modifier.padding(bottom = 4.dp))
            if (use == "files") NText(et("de audio y video", "of audio and video"), 13, P.sec, modifier = Modifier.padding(bottom = 4.dp))
        }
        if (use == "dictate") NText(et("con tu texto ya pulido", "with your text already polished"), 13, P.ter)
        if (use == "listen") NText(et("de tus notas o de cualquier texto", "of your notes or any text"), 13, P.ter)
        // Alternatives use the same reachOf as the headline, so in a trial they are also computed
        // from the trial credits.
        u.alternatives.forEach { alt ->
            val altRow = usage.row(alt)
            NText(alternativeLine(alt, reachText(altRow, reachOf(altRow))), 13, P.ter, modifier = Modifier.testTag("plan-reach-alt"))
        }
    }
}

/**
 * A collapsible list in which the user can browse any plan's full reach, independent of the plan
 * shown on the card.
 */
@Composable
private fun ReachTable(use: String, column: Int) {
    val P = LocalNotesPalette.current
    val usage = CreditTariff.current
    val reduce = LocalReducedMotion.current
    // Starts collapsed, and the open state survives configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    // Starts on the account's own column and follows it when that changes.
    var plan by rememberSaveable(column) { mutableIntStateOf(column) }
    val chevron by
    animateFloatAsState(targetValue = if (open) 90f else 0f, animationSpec = motionSpec(reduce, Motion.arrive(200)), label = "plan-reach-chevron")
    Column {
        // The rotation is only visual, so the expanded or collapsed state is also given to
        // assistive tools as a state description.
        val stateText = if (open) et("Abierta", "Expanded") else et("Cerrada", "Collapsed")
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button) { open = !open }.semantics { stateDescription = stateText }.testTag("plan-reach-toggle"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.rotate(chevron)) { Symbol("chevron_right", 20, P.ter) }
            NText(et("Ver todo lo que rinde cada plan", "See everything each plan gets you"), 14, P.sec, modifier = Modifier.weight(1f))
        }
        AnimatedVisibility(visible = open, enter = expandVertically(motionSpec(reduce, Motion.arrive(200))), exit = shrinkVertically(motionSpec(reduce, Motion.leave(200)))) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // The plan picker changes only this table's local index; the card and the
                    // account's column stay as they are.
                    PlanReach.PLANS.forEachIndexed { index, key ->
                        Box(
                            Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(8.dp)).background(if (index == plan) P.tint else Color.Transparent).clickable { plan = index }.semantics {
                                selected = index == plan
                                role = Role.RadioButton
                            }.testTag("plan-reach-plan-$key"),
                            contentAlignment = Alignment.Center,
                        ) {
                            NText(
                                PlanReach.NAMES[index],
                                13,
                                if (index == plan) P.primary else P.text,
                                FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
                }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(P.raised).border(1.dp, P.edge, RoundedCornerShape(12.dp)).testTag("plan-reach-list")) {
                    // The first line has no divider and is emphasized; it shows the monthly
                    // credits of the plan picked in the table.
                    ReachLine(et("Créditos cada mes", "Credits every month"), formatCredits(usage.planCredits[plan].toLong()), first = true, emphasized = true, focus = false)
                    // Each tariff row is tinted when its use matches the selected tile, which
                    // links the table to the card's choice.
                    usage.rows.forEach { row ->
                        ReachLine(rowLabel(row.id), reachText(row, row.reach[plan].toDouble()), first = false, emphasized = false, focus = row.use == use)
                    }
                }
                // This footnote sets the assumptions behind every figure above: all credits spent
                // on one thing, with page counts based on about 3,000 letters.
                NText(
                    et(
                        "Cifras aproximadas si usas todos tus créditos en una sola cosa. Repártelos como quieras. El razonamiento profundo de tu IA y algunas voces de lectura usan más. Cada página son unas 3.000 letras.",
                        "Approximate figures if you use all your credits on one thing. Split them however you want. Your AI\u2019s deep reasoning and some reading voices use more. Each page is about 3,000 letters.",
                    ),
                    12,
                    P.ter,
                    modifier = Modifier.padding(horizontal = 4.dp).testTag("plan-reach-note"),
                )
            }
        }
    }
}

/** One label/value line of the plan list; every line but the first gets a divider above it. */
@Composable
private fun ReachLine(label: String, value: String, first: Boolean, emphasized: Boolean, focus: Boolean) {
    val P = LocalNotesPalette.current
    val weight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal
    Column {
        if (!first) Box(Modifier.fillMaxWidth().height(1.dp).background(P.edge))
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (focus) P.primary.copy(alpha = if (P.dark) 0.14f else 0.1f) else Color.Transparent)
                .heightIn(min = 40.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(label, 13, weight = weight, modifier = Modifier.weight(1f))
            // Tabular digits keep the values aligned from line to line.
            NText(value, 13, weight = weight, tabular = true)
        }
    }
}
