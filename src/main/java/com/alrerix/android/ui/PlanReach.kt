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
