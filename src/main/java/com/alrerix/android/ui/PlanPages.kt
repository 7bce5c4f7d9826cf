/*
 * Formats values for the plan pages. It maps credit actions to display labels and renders cent
 * amounts as currency text in the device locale. It counts how many days a balance runs short
 * before the next reset. It also parses ISO-8601 timestamps into epoch milliseconds, giving 0 on
 * failure, and declares a composition local for a cloud storage loader that throws unless a value
 * is provided.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.documents.CloudStorage
import java.text.NumberFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Currency
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import kotlin.math.roundToLong
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.alrerix.android.documents.formatStorageBytes
import kotlin.Pair
import kotlin.Result
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.ZoneId
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.net.UsageEvents
import androidx.compose.runtime.LaunchedEffect
import com.alrerix.android.diagnostics.TechLog

/**
 * One day in milliseconds (86,400,000), the unit for the ceiling division in daysShort.
 */
private const val DAY = 24L * 60L * 60L * 1000L

const val PLAY_PLAN_WEB = "play-plan-web"


/** Epoch milliseconds from an ISO-8601 timestamp, or 0 when missing or unparsable. */
internal fun instant(raw: String?): Long = raw?.let { text ->
    runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
} ?: 0L

/**
 * Any category not listed gets the generic other-actions label.
 */
@Composable
fun creditActionLabel(action: String): String = when (spendCategory(action)) {
    "live_meeting" -> et("Reuniones", "Meetings")
    "read_aloud" -> et("Lectura en voz alta", "Read aloud")
    "translation" -> et("Traducción", "Translation")
    "dictation" -> et("Dictado", "Dictation")
    "file_transcription" -> et("Archivos", "Files")
    "documents" -> et("Documentos escaneados", "Scanned documents")
    "assistant" -> et("Asistente", "Assistant")
    "debt_payment" -> et("Pago de saldo pendiente", "Pending balance payment")
    else -> et("Otras acciones", "Other actions")
}

/** Money formatted with the chosen currency and the device locale. */
@Composable
private fun money(cents: Int, currency: String?, decimals: Boolean): String {
    val symbol = runCatching {
        // A null currency falls back to usd, and an unknown code makes getInstance throw, which
        // yields "$".
        Currency.getInstance((currency ?: "usd").uppercase()).getSymbol(Locale.US)
    }.getOrDefault("$")
    val fmt = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply {
        // Whole amounts drop the fraction unless decimals is set, so 1200 cents gives "$12" and
        // 1250 gives "$12.50".
        val fraction = if (decimals || cents % 100 != 0) 2 else 0
        minimumFractionDigits = fraction
        maximumFractionDigits = fraction
    }
    // The symbol always goes in front, whatever the locale's usual placement.
    return symbol + fmt.format(cents / 100.0)
}

/**
 * Days between the balance running out and the next reset, rounded up and at least one;
 * null when the balance does not run out or no reset is known.
 */
fun daysShort(usage: AccountUsage, now: Long): Int? {
    val runsOut = usage.runsOutOn(now) ?: return null
    if (usage.nextResetAt <= 0) return null
    // Rounds up: a reset 2.5 days after run-out gives 3 days. A reset on or before run-out gives 0
    // or less, which is raised to 1.
    return ((usage.nextResetAt - runsOut + DAY - 1) / DAY).toInt().coerceAtLeast(1)
}

/*
 * Renders a credits meter: the remaining credit count, the total with an optional renewal day, a
 * track bar filled to usage.fraction, and a pace note. When creditBags returns a value, the filled
 * bar splits into two weighted segments and a CreditBagsDetail block follows it. The pace note is
 * picked from runsOutOn(now), daysShort(usage, now) and the withShortfall flag. The remaining
 * number is drawn dimmed whenever failed is set or the freshness local reports stale.
 */
/**
 * The remaining-credits block.
 *
 * It reads in the user's own terms: how much is left to spend and when that
 * runs out at their pace.
 */
@Composable
fun PlanMeter(
    usage: AccountUsage,
    now: Long,
    withShortfall: Boolean,
    failed: Boolean = false,
) {
    val p = LocalNotesPalette.current
    // The total is rounded after adding limit and bonus. For example, limit 100.0 and bonus 20.6
    // give 121, and if remaining were 130 the total shows 130.
    val total = (usage.limit + usage.bonus).roundToLong()
        // The total never reads smaller than what is still left.
        .coerceAtLeast(usage.remaining)
    // A failed load forces the stale look even when the freshness local says current. The number
    // then switches from p.text to p.ter.
    val fresh = !failed && LocalCreditsFreshness.current.current
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NText(
                text = formatCredits(usage.remaining),
                size = 30,
                color = if (fresh) p.text else p.ter,
                weight = FontWeight.SemiBold,
                modifier = Modifier.testTag("plan-credits-number"),
            )
            // The monthly total, followed by the renewal day when there is one.
            val renewal = if (usage.nextResetAt > 0) {
                // The renewal suffix appears only for a positive nextResetAt. Zero or a negative
                // value leaves an empty suffix, so only the total is shown.
                et(
                    " · se renuevan el {0}",
                    " · renew on {0}",
                    formatDay(usage.nextResetAt, false, true),
                )
            } else {
                ""
            }
            // weight(1f) gives this text the row width left after the large number, and longer
            // translations wrap to at most two lines.
            NText(
                text = et("de {0} créditos", "of {0} credits", formatCredits(total)) + renewal,
                size = 13,
                color = p.ter,
                modifier = Modifier.weight(1f).padding(bottom = 3.dp),
                maxLines = 2,
            )
        }
        // With credit bags the bar is split into an extra segment and a plan segment.
        val bags = creditBags(usage)
        Box(
            modifier = Modifier.fillMaxWidth().height(6.dp)
                .clip(Radius.pill).background(p.track),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bags == null) {
                // Without bags, a single segment covers usage.fraction of the track's width.
                Box(
                    Modifier.fillMaxWidth(usage.fraction).height(6.dp)
                        .clip(Radius.pill).background(p.accent2),
                )
            } else {
                // Extra first, plan bar after; each segment is a part of the filled width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(usage.fraction)
                        .height(6.dp)
                        .testTag("plan-bags-bar"),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Weights are relative, so extra 30 with plan 70 gives the extra segment about
                    // 30% of the filled width, less the 2dp gap.
                    Box(
                        Modifier.weight(bags.extra.toFloat()).height(6.dp)
                            .clip(Radius.pill).background(p.primary),
                    )
                    // No plan segment when the plan part is empty.
                    if (bags.plan > 0) {
                        Box(
                            Modifier.weight(bags.plan.toFloat()).height(6.dp)
                                .clip(Radius.pill).background(p.accent2),
                        )
                    }
                }
            }
        }
        if (bags != null) {
            // Trial accounts get no reset day.
            val reset = usage.nextResetAt.takeIf { it > 0 && usage.fairUse?.trial != true }
            CreditBagsDetail(bags, reset)
        }
        val runsOut = usage.runsOutOn(now)
        val days = daysShort(usage, now)
        // With a shortfall the note also tells how many days before renewal the credits run out.
        val pace = when {
            // Branch order matters. This one needs a run-out date, the shortfall flag and a day
            // count. Otherwise a run-out date alone gives the plain date sentence.
            runsOut != null && withShortfall && days != null ->
                et(
                    "A tu ritmo alcanzan hasta el ${formatDay(runsOut, false)}, " +
                        if (days == 1) {
                            // A gap of exactly one day uses the singular wording and passes no
                            // count.
                            tr("1 día antes de renovar", "1 day before renewal")
                        } else {
                            tr("{0} días antes de renovar", "{0} days before renewal", days)
                        },
                    "At your pace they last until ${formatDay(runsOut, false)}, " +
                        if (days == 1) {
                            "1 day before renewal"
                        } else {
                            "$days days before renewal"
                        },
                )
            runsOut != null ->
                et("A tu ritmo alcanzan hasta el {0}", "At your pace they last until {0}", formatDay(runsOut, false))
            // With no run-out date, the generic sentence shows only when a reset is scheduled and
            // some credit has been used. Otherwise there is no note.
            usage.nextResetAt > 0 && usage.used > 0.0 ->
                et("A tu ritmo alcanzan hasta que se renuevan", "At your pace they last until they renew")
            else -> null
        }
        // A null pace adds nothing below the bar.
        if (pace != null) NText(text = pace, size = 12, color = p.sec)
    }
}

/*
 * Shows a breakdown of credit balances. CreditBagsDetail reads the notes palette once and passes
 * it to two CreditBagsDetailRow calls, one for plan credits and one for extra credits, followed by
 * a note on which are spent first. Each row pairs a small colored dot with a title and an optional
 * muted detail line.
 */
// Plan and extra credit balances, with the plan credits' renewal date when known.
@Composable
private fun CreditBagsDetail(b: CreditBags, renewsAt: Long?) {
    val p = LocalNotesPalette.current
    Column(modifier = Modifier.testTag("plan-bags")) {
        // The template puts the limit in {0} and the plan balance in {1}, so the argument order
        // matters. When renewsAt is null, the renewal line is omitted.
        CreditBagsDetailRow(p, p.accent2, et("Del plan: {1} de {0}", "Plan: {1} of {0}", formatCredits(b.limit), formatCredits(b.plan)), renewsAt?.let { et("Se renuevan el {0}", "They renew on {0}", formatDay(it, true, true)) })
        CreditBagsDetailRow(p, p.primary, "Extra: ${formatCredits(b.extra)}", et("No vencen con el ciclo", "They don't expire with the cycle"))
        NText(et("Usas primero los del plan y después los extra.", "You use plan credits first, then the extra ones."), fontSize = 12, color = p.ter, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
private fun CreditBagsDetailRow(p: NotesPalette, color: Color, title: String, detail: String?) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 2.dp)) {
        // The 5dp top padding sets the 8dp dot lower, beside the title, instead of at the row's
        // top edge.
        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(Radius.pill).background(color))
        Column(modifier = Modifier.padding(start = 8.dp)) {
            NText(title, fontSize = 12, fontWeight = FontWeight.Medium)
            // With a null detail, the row shows only its title.
            if (detail != null) NText(detail, color = p.ter, fontSize = 12)
        }
    }
}

/*
 * Renders the plan settings page from a SettingsModel: a header card with the plan name and credit
 * meter, a reach section, a storage card, a spending breakdown and a closing note. Each block that
 * depends on usage picks one of three states: data present, load failed, or still loading. All
 * text goes through et with a Spanish and an English string.
 */
@Composable
fun PlanPage(model: SettingsModel, actions: SettingsActions = SettingsActions()) {
    val n = LocalNotesPalette.current
    val usage = model.usage
    // Modifier order matters in Compose: the top padding sits outside segment(0, 1), and the 16/14
    // dp padding sits inside it.
    Column(Modifier.padding(top = 8.dp).fillMaxWidth().segment(0, 1).padding(16.dp, 14.dp).testTag("plan-head"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The title falls back to the generic label whenever usage is null, whether loading or
        // failed.
        NText(usage?.let { planName(it.plan) } ?: et("Tu plan", "Your plan"), 20, fontWeight = FontWeight.SemiBold)
        if (usage != null) {
            // usage and usageFailed can both hold at once, so the meter and StaleCredits get the
            // failure flag alongside the data.
            PlanMeter(usage, model.now, true, model.usageFailed)
            // creditsOutLine gets null when nextResetAt is zero or negative, or when fairUse
            // reports a trial; for example, nextResetAt = 0 gives null.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                NText(et("Tus créditos sirven para todo: graba reuniones, dicta, transcribe archivos y pregúntale a tu IA.", "Your credits work for everything: record meetings, dictate, transcribe files and ask your AI."), 13, color = n.sec, modifier = Modifier.testTag("plan-spends"))
                // No reset date is shown while the account is on a trial.
                NText(creditsOutLine(usage.nextResetAt.takeIf { it > 0 && usage.fairUse?.trial != true }), 12, color = n.ter)
                StaleCredits(model.usageFailed)
            }
        } else if (model.usageFailed) {
            NText(et("No se pudieron cargar tus créditos. Revisa tu conexión.", "Your credits could not be loaded. Check your connection."), 12, color = n.err)
        } else {
            NText(et("Cargando créditos…", "Loading credits…"), 12, color = n.ter)
        }
    }
    // Unlike the header, this section shows no loading or error placeholder; it is simply absent
    // until usage exists.
    if (usage != null) PlanReachSection(usage, model.now)
    NText(
        et("Crear y editar notas, carpetas y tareas nunca usa créditos.", "Creating and editing notes, folders and tasks never uses credits."),
        12, color = n.ter, modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp),
    )
    // StorageCard and PlanManagedNote take nothing from model, so they render in every usage
    // state.
    StorageCard()
    SettingsSection(et("En qué se fueron tus créditos", "Where your credits went"))
    SettingsGroup {
        // This repeats the header's three-way choice: the breakdown when usage exists, otherwise
        // an error or loading line chosen by usageFailed.
        val spentUsage = model.usage
        if (spentUsage != null) {
            PlanPageContent(model, actions)
        } else {
            NText(
                if (model.usageFailed) et(
                    "No se pudo cargar el desglose. Revisa tu conexión.",
                    "The breakdown could not be loaded. Check your connection.",
                )
                else et(
                    "Cargando tu actividad…",
                    "Loading your activity…",
                ),
                12, color = LocalNotesPalette.current.ter,
            )
        }
    }
    PlanManagedNote(
        Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
    )
}

/*
 * Builds two parts of the Plan settings page: a spending summary with a link to the usage history,
 * and a cloud-storage card. The storage card gets its loader from LocalCloudStorageLoad and runs
 * it once through produceState. It then passes the null, success or failure state to
 * storageCardContent, wrapped in a frame chosen by the current look.
 */
/**
 * Loader for the cloud-storage figures shown on the Plan page. It runs on the
 * IO dispatcher and is provided as a composition local so it can be replaced.
 */
val LocalCloudStorageLoad: ProvidableCompositionLocal<suspend (Context) -> CloudStorage> =
  staticCompositionLocalOf<suspend (Context) -> CloudStorage> {
    { context -> withContext(Dispatchers.IO) { localCloudStorageLoad(context) } }
  }

@Composable
private fun PlanPageContent(
  model: SettingsModel,
  actions: SettingsActions
) {
  // Spending by category, limited to the top four.
  val charges = model.charges
  // With no charges the spending column is skipped, but the history row below is always shown.
  if (charges != null) {
    Column(
      modifier = if (LocalInPanelesCard.current) {
        // Inside a Paneles card there is no padding here; the other looks get 16 by 14 dp.
        Modifier.fillMaxWidth()
      } else {
        Modifier
          .fillMaxWidth()
          .padding(horizontal = 16.dp, vertical = 14.dp)
      }.testTag(PLAN_SPENT_TAG),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // take(4) keeps the first four totals, and shows all of them when there are fewer.
      CategoryBars(spendTotals(charges).take(4))
    }
  }
  // Keying remember on actions keeps one click lambda across recompositions until actions changes.
  SettingsRow("receipt_long",
    title = et("Ver el historial", "View the history"),
    subtitle = et("Por día, por categoría y cada movimiento", "By day, by category and every movement"),
    showsChevron = true,
    onClick = remember(actions) { { actions.open(SettingsPage.Usage) } },
  )
}

private const val PLAN_SPENT_TAG = "plan-spent"

/**
 * Cloud-storage card on the Plan page: loads the storage once and shows it
 * inside the frame of the current look.
 */
@Composable
private fun StorageCard() {
  val palette = LocalNotesPalette.current
  val context = LocalContext.current
  val loadStorage = LocalCloudStorageLoad.current
  // Null means still loading; the producer runs once on entering composition and is cancelled on
  // leaving.
  val storage: State<Result<CloudStorage>?> = produceState<Result<CloudStorage>?>(null) {
    value = try {
      Result.success(loadStorage(context))
    } catch (error: CancellationException) {
      // Rethrowing lets cancellation stop the load instead of being stored as a failure.
      throw error
    } catch (error: Exception) {
      Result.failure(error)
    }
  }
  SettingsSection(et("Almacenamiento en la nube", "Cloud storage"))
  // The Paneles look frames the card with PanelesFreeGroup; every other look uses SettingsGroup.
  val frame: @Composable (@Composable () -> Unit) -> Unit =
    if (LocalWaLook.current == WaLook.Paneles) {
      { content -> PanelesFreeGroup(content) }
    } else {
      { content -> SettingsGroup(content = content) }
    }
  frame { storageCardContent(palette, storage) }
}

/*
 * Renders the plan screen's cloud-storage card from a nullable Result, showing a loading line, an
 * error line or a usage gauge. It also totals credit charges by spend category. The card reads the
 * Result once and branches on it, so the caller only has to change the State value to move between
 * loading, failure and loaded. spendTotals groups charges by the spendCategory of their action,
 * sums the credits in each group and sorts the totals largest first. For example, charges of 2.0
 * and 3.0 in one category and 4.0 in another give that category 5.0 first, then 4.0. Equal totals
 * keep the order in which their categories first appear.
 */
// -- cloud-storage card ---------------------------------------------------------

@Composable
private fun storageCardContent(palette: NotesPalette, state: State<Result<CloudStorage>?>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("plan-storage"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Neutral while loading, a message when the call failed, the gauge otherwise.
        val outcome = state.value
        // getOrNull gives null for a failed Result, so once the null check below has run, a null
        // storage can only mean the call failed.
        val storage = outcome?.getOrNull()
        // A null outcome is the loading state, and testing it first keeps the failure branch from
        // catching it.
        if (outcome == null) {
            NText(et("Cargando tu espacio…", "Loading your space…"), size = 12, color = palette.ter)
        } else if (storage == null) {
            NText(
                et(
                    "No se pudo cargar tu espacio en la nube. Revisa tu conexión.",
                    "Your cloud space could not load. Check your connection.",
                ),
                size = 12,
                color = palette.err,
                modifier = Modifier.testTag("plan-storage-error"),
            )
        } else {
            // The two placeholders take the formatted used and limit byte counts, in that order.
            NText(et("{0} de {1} usados", "{0} of {1} used", formatStorageBytes(storage.usedBytes), formatStorageBytes(storage.limitBytes)), size = 15, weight = FontWeight.Medium)
            Box(
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(Radius.pill).background(palette.track),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth takes the share of the track to fill, which Compose expects to be
                // between 0 and 1, and TopStart makes the bar grow from the left edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(storage.fraction)
                        .height(6.dp)
                        .clip(Radius.pill)
                        .background(
                            when {
                                // full is tested before warn because the first matching branch
                                // wins, so a state that is both shows the error colour.
                                storage.full -> palette.err
                                storage.warn -> palette.warn
                                else -> palette.accent2
                            },
                        )
                        .testTag("plan-storage-bar"),
                )
            }
            // The order matches the bar colour, with full winning over warn, so at most one of
            // these notes shows.
            if (storage.full) {
                NText(
                    et(
                        "Tu espacio está lleno. Los adjuntos nuevos no se suben y todo lo que guardaste sigue ahí.",
                        "Your space is full. New attachments do not upload, and everything you saved stays.",
                    ),
                    size = 12,
                    color = palette.sec,
                    modifier = Modifier.testTag("plan-storage-full"),
                )
            } else if (storage.warn) {
                NText(
                    et(
                        "Estás cerca de tu límite. Cuando se llene, los adjuntos nuevos dejan de subirse. No se borra nada.",
                        "You are close to your limit. When it fills up, new attachments stop uploading. Nothing is deleted.",
                    ),
                    size = 12,
                    color = palette.sec,
                    modifier = Modifier.testTag("plan-storage-warn"),
                )
            }
            // This per-file limit shows in every loaded state, including when the space is full.
            NText(et("Hasta {0} por archivo.", "Up to {0} per file.", formatStorageBytes(storage.maxFileBytes)), size = 12, color = palette.ter)
        }
    }
}

// -- spending summary -----------------------------------------------------------

/** Total credits charged per spend category, largest first. */
fun spendTotals(charges: List<CreditCharge>): List<Pair<String, Double>> =
    charges.groupBy { spendCategory(it.action) }
        .mapValues { (_, items) -> items.sumOf { it.credits } }
        .entries
        .sortedByDescending { it.value }
        .map { it.toPair() }

/*
 * Renders the credit-usage bar list and the sentence explaining what happens when credits run out.
 * CategoryBars draws one row per action, with a label, a bar sized relative to the first entry,
 * and a rounded total. creditsOutLine picks a bilingual message based on whether a reset time is
 * known and on the edition flag. Both read composition locals, so they can only run inside
 * composition.
 */
@Composable
private fun CategoryBars(list: List<Pair<String, Double>>) {
    val palette = LocalNotesPalette.current
    // Bars are scaled against the first row's value.
    val maxVal = list.firstOrNull()?.second?.takeIf { it > 0 } ?: 1.0
    // An empty list shows only this message, and the loop below then adds nothing.
    if (list.isEmpty()) {
        NText(
            et("Sin movimientos en estas fechas.", "No activity in these dates."),
            color = palette.ter,
            fontSize = 13,
        )
    }
    list.forEachIndexed { index, (action, value) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(
                creditActionLabel(action),
                color = palette.text,
                fontSize = 13,
                maxLines = 2,
                modifier = Modifier.width(112.dp),
            )
            Box(modifier = Modifier.weight(1f)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(((value / maxVal).toFloat().coerceIn(0.04f, 1f)) * 0.80f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .alpha(listOf(1f, 0.75f, 0.55f, 0.40f, 0.30f).getOrElse(index) { 0.30f })
                        .background(palette.accent2),
                )
            }
            // The total is rounded half up, so 12.5 shows as 13.
            NText(formatCredits(value.roundToLong()), color = palette.ter, fontSize = 13)
        }
    }
}


@Composable
fun creditsOutLine(reset: Long?): String {
    // The branch order matters: a known reset time takes priority over the edition flag.
    return when {
        reset != null -> et(
            "Si se acaban, tus créditos vuelven el {0}. Tus notas siguen contigo.",
            "If they run out, your credits come back on {0}. Your notes stay with you.",
            formatDay(reset, false, true),
        )
        LocalPlayEdition.current -> et(
            "Si se acaban, tus notas siguen contigo.",
            "If they run out, your notes stay with you.",
        )
        else -> et(
            "Si se acaban, elige un plan para seguir. Tus notas siguen contigo.",
            "If they run out, choose a plan to keep going. Your notes stay with you.",
        )
    }
}

/*
 * Builds the Compose text telling users where their plan is managed, keyed on the Play-edition
 * flag. playPlanWebText reads the play_plan_web string only when the flag is true and otherwise
 * yields null, and every other helper branches on that null. PlanManagedNote then falls back to a
 * bilingual account message, withPlayPlanWeb leaves the caller's text unchanged, and
 * PlayPlanWebLine shows nothing. The "play-plan-web" test tag is attached only when the hint is
 * shown.
 */
/** Info row saying where the plan is managed; shows the Play-build web hint when there is one. */
@Composable
private fun PlanManagedNote(modifier: Modifier) =
    with(LocalNotesPalette.current) {
        // Read once so the shown text and the test-tag choice below rest on the same null check.
        val playWeb = playPlanWebText()
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("info", 17, ter)
            NText(
                text = playWeb ?: et("Tu plan se administra desde tu cuenta.", "Your plan is managed from your account."),
                size = 12,
                color = ter,
                modifier = if (playWeb != null) Modifier.testTag("play-plan-web") else Modifier,
            )
        }
    }

/**
 * Play-build hint that plan management happens on the web.
 * Returns null when this is not the Play edition.
 */
@Composable
fun playPlanWebText(play: Boolean = LocalPlayEdition.current): String? =
    if (play) stringResource(R.string.play_plan_web) else null

/** Appends the Play-build web hint to an existing message, or returns the message unchanged. */
@Composable
fun withPlayPlanWeb(text: String): String = playPlanWebText()?.let { "$text $it" } ?: text

/**
 * Play-build only: a single line naming the web as the place to manage a plan. Renders nothing
 * outside the Play edition.
 */
@Composable
fun PlayPlanWebLine(
    modifier: Modifier = Modifier,
    play: Boolean = LocalPlayEdition.current,
    size: Int = 12,
    color: Color = LocalNotesPalette.current.ter,
) {
    // Returning early emits no node, so outside Play the caller's modifier is never applied.
    val hint = playPlanWebText(play) ?: return
    NText(hint, size, color, modifier = modifier.testTag("play-plan-web"))
}

/*
 * Renders the billing settings screen from a possibly null BillingInfo. While it is null, only a
 * loading or error message and the usage section appear. Once it is loaded, the screen shows the
 * plan with its price and renewal, the card, the receipts and a link out to the web. Every row
 * that leads to the billing panel shares one remembered click handler, which passes a URL to
 * actions.url. All text goes through et, which takes a Spanish and an English form.
 */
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
            val period = billing.periodEnd.takeIf { it > 0L }?.let { formatDay(it, false) }
            val money = billing.amountCents?.let { money(it, billing.currency, false) }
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
                    detail = "${money(receipt.amountCents, receipt.currency, true)} · $status ${
                        formatDay(receipt.date, false)}",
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

/*
 * Renders a usage page that charts credit charges by day and by category. Chips open half sheets
 * for filtering by category or choosing a time range. The caller owns the charge list, the failure
 * flag and the range, and receives range changes through setRange. Category, open sheet and list
 * expansion are local saveable state. A non-null charge list wins over the failure flag, and the
 * loading text appears only when both are absent.
 */
@Composable
fun UsagePage(model: SettingsModel,
    charges: List<CreditCharge>?,
    failed: Boolean,
    range: Int,
    setRange: (Int) -> Unit) {
  val p = LocalNotesPalette.current
  // Holds a value produced by spendCategory rather than a raw action; null means every charge is
  // included.
  val categoryState = rememberSaveable { mutableStateOf<String?>(null) }
  var category: String? by categoryState
  // 0 means no sheet, 1 the category sheet and 2 the range sheet; every pick or dismiss sets it
  // back to 0.
  val sheetState = rememberSaveable { mutableIntStateOf(0) }
  var sheet: Int by sheetState
  var expanded: Boolean by rememberSaveable { mutableStateOf(false) }
  // The period, category and range chips; category and range open their selection sheets.
  Row(
      modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 8.dp),
      verticalAlignment = Alignment.Top) {
        UsageChip(et("Este periodo", "This period"), range == 0, "date_range") {
          setRange(0)
        }
        // If creditActionLabel returns null for the chosen category, the chip still shows as
        // selected but falls back to the generic Category label.
        UsageChip(category?.let { creditActionLabel(it) } ?: et("Categoría", "Category"), category != null, "category") {
          sheet = 1
        }
        UsageChip(
            if (range == 0) et("Rango", "Range") else et("{0} días", "{0} days", range),
            range != 0, "calendar_month") { sheet = 2 }
      }
  when {
    charges != null -> {
      // Matching goes through spendCategory, so several actions that map to the same category all
      // pass the filter.
      val filtered = charges.filter { category == null || spendCategory(it.action) == category }
      val zone = ZoneId.systemDefault()
      val today = Instant.ofEpochMilli(model.now).atZone(zone).toLocalDate()
      // Chart days start at the billing period start when known, otherwise on the first of the
      // month; a fixed range covers its last days up to today.
      val start =
          if (range == 0)
              // A missing usage, or a periodStart of 0 or less, falls back to the first day of the
              // current month.
              model.usage?.periodStart?.takeIf { it > 0 }
                  ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
                  ?: today.withDayOfMonth(1)
          else today.minusDays(range - 1L)
      // Days run from start through today inclusive, so range 7 starts at today minus 6 and gives
      // seven bars. takeLast keeps at most the 31 most recent days, so a period that began 40 days
      // ago shows only its last 31.
      val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(today) }.toList().takeLast(31)
      // Uses the same zone as days, so each charge's credits are summed under the local date its
      // bar uses.
      val byDay = filtered.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }
          .mapValues { (_, v) -> v.sumOf { it.credits } }
      UsageCard(et("Créditos por día", "Credits per day")) {
        UsageBars(days, zone, p, byDay, today)
      }
      UsageCard(et("Créditos por categoría", "Credits by category")) {
        UsageCategories(filtered)
      }
      // The individual movements are shown only on request.
      Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp).testTag("usage-movements"),
          contentAlignment = Alignment.TopStart) {
        TonalAction(
            when {
              expanded -> et("Ocultar los movimientos", "Hide the movements")
              // Exactly one charge gets the singular wording; an empty list falls through to the
              // plural with a count of 0.
              filtered.size == 1 -> et("Ver el movimiento", "View the movement")
              else -> et("Ver los {0} movimientos", "View the {0} movements", filtered.size)
            }) { expanded = !expanded }
      }
      if (expanded) {
        SettingsGroup {
          UsageCharges(filtered)
        }
      }
    }
    failed ->
        NText(
            et(
                "No se pudo cargar tu uso. Revisa tu conexión.",
                "Your usage could not be loaded. Check your connection."),
            13,
            p.err,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
    else ->
        NText(et("Cargando uso…", "Loading usage…"), 13, p.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
  }
  if (sheet == 1) {
    HalfSheet(et("Categoría", "Category"), onDismiss = { sheet = 0 }) {
      // Options come from the unfiltered charges, so other categories stay selectable after one is
      // chosen; with null charges only All is offered.
      UsagePageCategories(charges, categoryState, sheetState)
    }
  }
  if (sheet == 2) {
    HalfSheet(et("Rango", "Range"), onDismiss = { sheet = 0 }) {
      // The chosen day count is passed straight to setRange; 0 is reserved for the billing period.
      UsagePageDays(range, setRange, sheetState)
    }
  }
}

/*
 * Draws a usage panel from per-day credit totals and a list of charges. UsageBars scales one bar
 * per day against the highest day and then writes a caption giving the date range and, when any
 * day is above zero, the peak day. UsageCategories passes the charges through spendTotals into
 * CategoryBars. UsageCharges shows one row per charge with its day, its local short time and its
 * rounded cost.
 */
// This excerpt is one part of the usage page of the plan screens. It holds the
// composable content of the usage cards: the daily bars with their caption, the
// category bars, and the list of individual charges. The other parts of the file
// declare the members listed here, which this part uses:
//   @Composable fun creditActionLabel(action: String): String
//   fun spendTotals(charges: List<CreditCharge>): List<Pair<String, Double>>
//   @Composable private fun CategoryBars(list: List<Pair<String, Double>>)

@Composable
private fun ColumnScope.UsageBars(days: List<LocalDate>, zone: ZoneId, palette: NotesPalette, totals: Map<LocalDate, Double>, today: LocalDate) {
    // Highest daily total, or 1 when no day is above zero, so bar heights never divide by zero.
    val maxValue = days.maxOfOrNull { totals[it] ?: 0.0 }?.takeIf { it > 0 } ?: 1.0
    Row(
        Modifier.fillMaxWidth().height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        days.forEach { day ->
            val value = totals[day] ?: 0.0
            // The height fraction is the value over maxValue, floored at 0.04 so empty days still
            // show a stub. For example, 30 of 120 gives 0.25 and 0 gives 0.04.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight((value / maxValue).toFloat().coerceIn(0.04f, 1f))
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                    .background(if (day == today) palette.primary else palette.primary.copy(alpha = .4f)),
            )
        }
    }
    // maxByOrNull returns the first of any tied days. The takeIf drops the peak when every day is
    // zero, which leaves peakNote empty.
    val peak = days.maxByOrNull { totals[it] ?: 0.0 }
        ?.takeIf { (totals[it] ?: 0.0) > 0 }
    // This needs days to be non-empty, because first() and last() are called on it.
    val range = formatDay(days.first().atStartOfDay(zone).toInstant().toEpochMilli(), false) + " " +
        et("a", "to") + " " +
        formatDay(days.last().atStartOfDay(zone).toInstant().toEpochMilli(), false)
    val peakNote = peak?.let {
        // getValue cannot miss here, since peak is only set when totals holds a positive value for
        // that day.
        val credits = formatCredits(Math.round(totals.getValue(it)))
        // Only today and the day before get relative words. Any older peak falls through to its
        // formatted date.
        val whenText = when (it) {
            today -> et("hoy", "today")
            today.minusDays(1) -> et("ayer", "yesterday")
            else -> et("el {0}", "on {0}", formatDay(it.atStartOfDay(zone).toInstant().toEpochMilli(), false))
        }
        // The template puts credits at {0} and whenText at {1}, so the argument order differs from
        // the reading order.
        et(" · el día más alto fue {1}: {0} créditos", " · the highest day was {1}: {0} credits", credits, whenText)
    }.orEmpty()
    NText(range + peakNote, 11, palette.ter)
}

@Composable
private fun ColumnScope.UsageCategories(charges: List<CreditCharge>) {
    CategoryBars(spendTotals(charges))
}

@Composable
private fun UsageCharges(charges: List<CreditCharge>) {
    charges.forEach { charge ->
        val timestamp = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            LocalConfiguration.current.locales[0],
        ).format(Date(charge.at))
        SettingsRow(
            null,
            creditActionLabel(charge.action),
            formatDay(charge.at, false) + " · " + timestamp,
        ) {
            // A charge of 0.3 rounds to 0 and is raised to show −1. A charge of 2.5 shows −3.
            NText("−${formatCredits(Math.round(charge.credits).coerceAtLeast(1))}", size = 14, weight = FontWeight.SemiBold)
        }
    }
}

/*
 * Builds the option rows for a usage filter and the chip that shows one filter. Each option is a
 * radio-style LibraryAction whose icon is checked only for the current value. Tapping an option
 * first stores the choice, through the category state or the onDays callback, and then sets the
 * shared visible counter to 0.
 */
// Usage page option lists (category and day period) and the chip that shows one usage filter.

// Category options: "All" (null) followed by the distinct spend categories of the loaded charges.
@Composable
private fun ColumnScope.UsagePageCategories(
    charges: List<CreditCharge>?,
    category: MutableState<String?>,
    visible: MutableIntState,
) {
    // weight(1f, fill = false) lets the column shrink to its rows but never take more than the
    // remaining height, so a long category list scrolls.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        // Null charges count as empty, which leaves only the "All" row; distinct keeps first-seen
        // order, so categories X, Y, X give the rows All, X, Y.
        val categories = (charges ?: emptyList()).map { spendCategory(it.action) }.distinct()
        (listOf<String?>(null) + categories).forEach { c ->
            val on = c == category.value
            // The remember keys rebuild the click lambda only when the state holders or this
            // option change.
            OptionRow(
                LibraryAction(
                    if (on) "radio_button_checked" else "radio_button_unchecked",
                    label = c?.let { creditActionLabel(it) } ?: et("Todas", "All"),
                    click = remember(category, c, visible) {
                        {
                            category.value = c
                            visible.intValue = 0
                        }
                    },
                ),
            )
        }
    }
}

// Day-period options; 0 means the current period.
@Composable
private fun ColumnScope.UsagePageDays(days: Int, onDays: (Int) -> Unit, visible: MutableIntState) {
    // An option is checked only when it equals days exactly; 30 is labelled "Last 30 days" by
    // filling {0}.
    listOf(0, 7, 30, 90).forEach { d ->
        val on = d == days
        OptionRow(
            LibraryAction(
                if (on) "radio_button_checked" else "radio_button_unchecked",
                label = if (d == 0) et("Este periodo", "This period") else et("Últimos {0} días", "Last {0} days", d),
                click = remember(onDays, d, visible) {
                    {
                        onDays(d)
                        visible.intValue = 0
                    }
                },
            ),
        )
    }
}

@Composable
private fun UsageChip(label: String, active: Boolean, icon: String, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // One colour is used for both the icon and the label, so both switch together when active
    // changes.
    val fg = if (active) p.primary else p.sec
    // The 48dp minimum height keeps the tap target usable, and selected reports active to
    // accessibility services.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .semantics { selected = active }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 19, color = fg)
        NText(label, size = 13, color = fg, weight = FontWeight.Medium, maxLines = 1)
    }
}

/*
 * Builds the credits half-sheet from caller-supplied account data: its body is the scrolling
 * column from creditsSheetContent, and link taps are passed up through the url callback. UsageCard
 * is the titled card the usage page stacks.
 */
// Titled card: a segmented-group header above a single full-width segment holding the content.
@Composable
private fun UsageCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    SegmentedGroupHeader(title)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .segment(0, 1)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}

/**
 * Dismissal is handled by HalfSheet through dismiss, and the sheet holds no state of its own.
 */
@Composable
fun CreditsSheet(
    usage: AccountUsage?,
    failed: Boolean,
    last: CreditCharge?,
    billing: BillingInfo?,
    play: Boolean,
    now: Long,
    dismiss: () -> Unit,
    url: (String) -> Unit
) {
    val c = LocalNotesPalette.current
    // The sheet body is the scrolling credits column; with the plan page closed it offers the plans
    // link and the renewal notice.
    HalfSheet(et("Créditos", "Credits"), dismiss, content = creditsSheetContent(usage, false, billing, c, url, now, failed, last))
}

/*
 * Builds the body of a credits sheet as a lambda that runs inside a caller's Column. The body
 * shows a usage meter, or a loading or error line, and the last charge. It then shows at most one
 * usage warning, a renewal-failure notice and a closing plan line. All of this sits in one
 * scrolling column. Both notices navigate through onNavigate with a route or URL string.
 */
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
        PlanMeter(usage = usage, now = now, withShortfall = false, failed = loadFailed)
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
        tone = palette.warn,
        background = palette.warn.copy(alpha = 0.08f),
        text = notice,
        action = if (planOpen) null else et("Ver planes", "View plans"),
        onAction = {
          UsageEvents.pricingOpened()
          onNavigate("/dashboard/billing")
        },
      )
    }
    // This notice appears only when the plan view is closed and the billing info reports failing.
    if (!planOpen && info != null && info.failing) {
      CreditsNotice(
        icon = "credit_card_off",
        tone = palette.err,
        background = palette.err.copy(alpha = 0.06f),
        text = et("No pudimos cobrar la renovación", "We could not charge the renewal"),
        action = et("Resolver", "Resolve"),
        onAction = { onNavigate(info.portalUrl ?: "/dashboard/billing") },
      )
    }
    PlayPlanWebLine(
      modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 0.dp),
      // With the plan page open, its own note already names where the plan is managed.
      play = LocalPlayEdition.current && !planOpen,
    )
  }
}

/*
 * Draws a rounded, tinted notice strip with a leading symbol, a message and, when an action label
 * is given, a trailing label with an open-in-new glyph. The caller supplies the icon tint and
 * background, while the message and action colours come from the ambient notes palette.
 */
// A credits notice row with an icon, a text line and an optional tappable action.
@Composable
private fun CreditsNotice(
    icon: String,
    tone: Color,
    background: Color,
    text: String,
    action: String?,
    onAction: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // Outer padding comes before clip so the margin stays outside the rounded shape. Clickable
    // sits before heightIn and the inner padding, so the tap area covers the whole padded strip,
    // which is at least 48dp tall.
    Row(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .then(if (action != null) Modifier.clickable(onClick = onAction) else Modifier)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 19, tone)
        // Weight gives the message all the width left over, which pushes the action to the far
        // end.
        NText(text, 13, color = p.text, modifier = Modifier.weight(1f))
        // With a null action, the label is not drawn and onAction can never fire.
        if (action != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A single line keeps the label from wrapping while the message beside it may
                // wrap.
                NText(action, 13, color = p.primary, weight = FontWeight.SemiBold, maxLines = 1)
                Symbol("open_in_new", 15, color = p.primary)
            }
        }
    }
}

/*
 * Shows the credits sheet. On first composition it refreshes usage, then looks up the latest
 * charge from the past 31 days and, outside Play builds, web billing info. Failed lookups are
 * logged and left null.
 */
@Composable
fun CreditsSheetHost(
    vm: AppViewModel,
    dismiss: () -> Unit,
    url: (String) -> Unit,
) {
    val context = LocalContext.current
    val play = LocalPlayEdition.current
    var charge by remember { mutableStateOf<CreditCharge?>(null) }
    var info by remember { mutableStateOf<BillingInfo?>(null) }
    // A Unit key runs these loads once while the host stays composed, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.refreshUsage()
        try {
            // 31 days is 2,678,400,000 ms, which exceeds Int's maximum, so the Long literal keeps
            // the product from overflowing.
            val since = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000
            charge = PlanData.charges(context, since, 1).firstOrNull()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so leaving composition stops the effect instead of logging
            // it.
            throw e
        } catch (failure: Exception) {
            // A failed charge lookup still lets billing load.
            TechLog.e("plan", "last charge unavailable", failure)
        }
        // Play builds don't load web billing details.
        if (play) return@LaunchedEffect
        try {
            info = PlanData.billing(context)
        } catch (e: CancellationException) {
            throw e
        } catch (failure: Exception) {
            TechLog.e("plan", "billing unavailable", failure)
        }
    }
    CreditsSheet(
        vm.usage,
        vm.usageFailed,
        charge,
        info,
        play,
        System.currentTimeMillis(),
        dismiss,
        url,
    )
}

/*
 * Loads CloudStorage for a context.
 */
private fun localCloudStorageLoad(context: Context): CloudStorage = CloudStorage.load(context)
