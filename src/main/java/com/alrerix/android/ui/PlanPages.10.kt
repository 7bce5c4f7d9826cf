/*
 * Renders a usage page that charts credit charges by day and by category. Chips open half sheets
 * for filtering by category or choosing a time range. The caller owns the charge list, the failure
 * flag and the range, and receives range changes through setRange. Category, open sheet and list
 * expansion are local saveable state. A non-null charge list wins over the failure flag, and the
 * loading text appears only when both are absent.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId

@Composable
fun UsagePage(model: SettingsModel,
    charges: List<CreditCharge>?,
    failed: Boolean,
    range: Int,
    setRange: (Int) -> Unit) {
  val p = LocalNotesPalette.current
  // Holds a value produced by spendCategory rather than a raw action; null means every charge is
  // included.
  var category: String? by rememberSaveable { mutableStateOf<String?>(null) }
  // 0 means no sheet, 1 the category sheet and 2 the range sheet; every pick or dismiss sets it
  // back to 0.
  var sheet: Int by rememberSaveable { mutableIntStateOf(0) }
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
        DayBars(days, byDay, selected = today, zone = zone, palette = p)
      }
      UsageCard(et("Créditos por categoría", "Credits by category")) {
        CategoryBars(filtered)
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
          filtered.forEach { charge ->
            ListRow("toll",
                creditActionLabel(charge.action),
                "${Instant.ofEpochMilli(charge.at).atZone(ZoneId.systemDefault()).toLocalDate()} · ${
                  et("{0} créditos", "{0} credits", charge.credits)
                }",
                divider = false)
          }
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
      SheetAction(
          et("Todos los motivos", "All reasons"),
          null,
          category == null,
          onPick = {
            category = null
            sheet = 0
          })
      // Options come from the unfiltered charges, so other categories stay selectable after one is
      // chosen; with null charges only All reasons is offered.
      charges.orEmpty().map { spendCategory(it.action) }.distinct()
          .forEach { option ->
            val label = creditActionLabel(option)
            // Categories that creditActionLabel cannot name are left out of the sheet.
            if (label != null)
                SheetAction(
                    label,
                    null,
                    category == option,
                    onPick = {
                      category = option
                      sheet = 0
                    })
          }
    }
  }
  if (sheet == 2) {
    HalfSheet(et("Rango", "Range"), onDismiss = { sheet = 0 }) {
      SheetAction(
          et("Este periodo", "This period"),
          null,
          range == 0,
          onPick = {
            setRange(0)
            sheet = 0
          })
      // The chosen day count is passed straight to setRange; 0 is reserved for the billing period.
      listOf(7, 30).forEach { days ->
        SheetAction(
            et("{0} días", "{0} days", days),
            null,
            range == days,
            onPick = {
              setRange(days)
              sheet = 0
            })
      }
    }
  }
}
