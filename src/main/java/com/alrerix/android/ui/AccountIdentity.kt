/*
 * Holds the user's name, email, photo and last-sync time for display. `fromProfile` fills name and
 * email from a profile JSON string. `label` and `initial` are recomputed from those fields on
 * every read.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

/**
 * Who the user is, in plain language: a name or email.
 * Built from profile JSON; a missing or blank field simply reads as absent.
 */
data class AccountIdentity(
    val name: String? = null,
    val email: String? = null,
    val photo: ImageBitmap? = null,
    /** Last-sync timestamp, if known. */
    val lastSync: Long? = null,
) {
    /** The trimmed name, else the trimmed email, else an empty string. */
    val label: String get() = name?.trim()?.takeIf { it.isNotEmpty() } ?: email?.trim().orEmpty()

    /** First letter for a monogram, or a neutral mark when there is no label. */
    val initial: String
        get() = label.takeIf { it.isNotEmpty() }
            ?.substring(0, Character.charCount(label.codePointAt(0)))
            ?.uppercase()
            ?: "?"

    companion object {
        fun fromProfile(
            raw: String?,
            photo: ImageBitmap? = null,
            lastSync: Long? = null,
        ): AccountIdentity {
            // Null, blank or unparsable input leaves `json` null instead of throwing, so both
            // fields come out null. For example, raw `"{"` yields an identity with no name and no
            // email.
            val json = raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
            fun text(key: String): String? {
                // An explicit JSON null counts as absent rather than being read through
                // `optString`.
                if (json == null || json.isNull(key)) return null
                // Values are trimmed, and whitespace-only values become null. For example, `" Ana
                // "` becomes `"Ana"` and `"  "` becomes null.
                return json.optString(key).trim().takeIf { it.isNotEmpty() }
            }
            return AccountIdentity(
                name = text("name"),
                email = text("email"),
                photo = photo,
                lastSync = lastSync,
            )
        }
    }
}

/*
 * Builds the account identity and credit-balance parts of the Compose UI: an avatar that shows a
 * photo or a sized initial, helpers that turn raw credit figures and timestamps into balances and
 * localized text, and CreditsBlock, which puts these together into the balance readout. The photo,
 * usage and freshness state arrive through composition locals, so screens read them implicitly and
 * a provider can override them. creditsRemaining prefers a balance reported by the server over a
 * computed one, and safeCredits clamps non-finite or negative figures to zero. CreditsBlock
 * chooses between the loading, error and loaded states, and it dims the number and the bar when
 * the balance is not fresh.
 */
/**
 * This is a static local, so changing its value recomposes the whole subtree under the provider,
 * not only the readers. A null value makes PersonAvatar draw the initial.
 */
val LocalAccountPhoto = staticCompositionLocalOf<ImageBitmap?> { null }

/**
 * This value stays null until a provider supplies usage, so every reader must handle its absence.
 */
val LocalAccountUsage = compositionLocalOf<AccountUsage?> { null }

val LocalCreditsFreshness = compositionLocalOf { CreditsFreshness() }

/**
 * Takes the third and then the second gradient stop, in that reversed order. BrandInk.gradient
 * therefore needs at least three entries. The getter builds a new list on each access.
 */
private val avatarGradient: List<Color>
    get() = BrandInk.gradient.let { listOf(it[2], it[1]) }

/**
 * The size in dp sets both the circle and the text size of the initial. When tonal is set, the
 * avatar uses a flat tint with a primary-coloured initial instead of the gradient with a white
 * initial.
 */
@Composable
fun PersonAvatar(
    initial: String,
    size: Int,
    photo: ImageBitmap? = LocalAccountPhoto.current,
    modifier: Modifier = Modifier,
    tonal: Boolean = false,
) {
    val c = LocalNotesPalette.current
    val background = if (tonal) {
        Modifier.background(c.tint2)
    } else {
        Modifier.background(Brush.linearGradient(avatarGradient))
    }
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .then(background),
        contentAlignment = Alignment.Center,
    ) {
        // The photo is cropped to fill the circle, so the edges of a non-square image are lost,
        // and no initial is drawn.
        if (photo != null) {
            Image(
                bitmap = photo,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The checks run from the largest size down. For example, size 46 fails the 76 and 48
            // checks and matches 44, giving 18sp, while size 40 falls through to 14.
            val textSp = when {
                size >= 76 -> 30
                size >= 48 -> 20
                size >= 44 -> 18
                else -> 14
            }
            // The line height is half the avatar size, so a 48 avatar gets a 24sp line height.
            NText(
                initial,
                size = textSp,
                color = if (tonal) c.primary else BrandInk.white,
                weight = FontWeight.SemiBold,
                lineHeightSp = size * .5f,
            )
        }
    }
}

/**
 * Listed actions map to themselves, and some fold into a shared bucket: "autocomplete" becomes
 * "assistant" and "realtime" becomes "live_meeting". Any unknown action becomes "other".
 */
fun spendCategory(action: String): String = when (action) {
    "dictation", "translation", "file_transcription", "debt_payment", "read_aloud",
    "live_meeting", "documents", "assistant", -> action
    "selection", "autocomplete" -> "assistant"
    "storage" -> "file_transcription"
    "realtime" -> "live_meeting"
    else -> "other"
}

@Composable
fun creditsProjection(
    usage: AccountUsage,
    sheet: Boolean,
    now: Long = System.currentTimeMillis(),
): String? {
    // When no run-out date is available, a positive nextResetAt wins and shows the renewal day in
    // UTC. Otherwise the function shows a no-usage message if nothing has been used, or returns
    // null so the caller draws nothing.
    val date = usage.runsOutOn(now)
        ?: return if (usage.nextResetAt > 0) {
            et(
                "Se renuevan el {0}",
                "They renew on {0}",
                formatDay(usage.nextResetAt, longMonth = true, utc = true),
            )
        } else if (usage.used <= 0) {
            et("Aún no hay consumo para estimar cuánto duran", "No usage yet to estimate how long they last")
        } else {
            null
        }
    // In the sheet variant, sheet selects the full month name and the longer phrasing.
    val day = formatDay(date, longMonth = sheet)
    return if (sheet) {
        et("Alcanzan hasta el {0} a tu ritmo actual", "They last until {0} at your current pace", day)
    } else {
        et("A tu ritmo alcanzan hasta el {0}", "At your pace they last until {0}", day)
    }
}

/**
 * A reported value wins outright. Otherwise the unspent allowance, clamped at zero, is added to
 * the bonus, and each part is rounded separately. For example, limit 100, used 130.4 and bonus
 * 20.6 give 0 + 21 = 21. A reported value of -5 gives 0.
 */
fun creditsRemaining(used: Double, limit: Double, bonus: Double, reported: Double?): Long {
    if (reported != null) return Math.round(safeCredits(reported))
    return Math.round((safeCredits(limit) - safeCredits(used)).coerceAtLeast(0.0)) + Math.round(safeCredits(bonus))
}

fun creditsRemaining(credits: JSONObject?): Long? {
    credits ?: return null
    // A count needs either remaining, or both limit and used. Bonus is optional, and missing
    // fields default to 0.
    if (!credits.has("remaining") && (!credits.has("limit") || !credits.has("used"))) return null
    return creditsRemaining(
        used = credits.optDouble("used", 0.0),
        limit = credits.optDouble("limit", 0.0),
        bonus = credits.optDouble("bonus", 0.0),
        reported = credits.optDouble("remaining").takeIf { credits.has("remaining") },
    )
}

/**
 * Splits the remaining balance into included and bonus parts, but only for accounts with a bonus.
 * For example, limit 100, used 40 and remaining 90 give included 60 and bonus 30. With remaining
 * 50, included is capped at 50, bonus is 0, and the result is null.
 */
fun creditBags(usage: AccountUsage): CreditBags? {
    if (usage.bonus <= 0) return null
    val included = Math.round((usage.limit - usage.used).coerceAtLeast(0.0)).coerceAtMost(usage.remaining)
    val bonus = usage.remaining - included
    return if (bonus > 0) CreditBags(included, Math.round(usage.limit), bonus) else null
}

// Numeric values below 10^10 are taken as epoch seconds; otherwise the value is epoch millis or an ISO instant.
internal fun usageTimestamp(raw: String): Long {
    raw.toLongOrNull()?.let { return if (it < 10_000_000_000L) it * 1000 else it }
    // A non-numeric string is parsed as an ISO-8601 instant, and an unparseable one gives 0.
    return runCatching { java.time.Instant.parse(raw).toEpochMilli() }.getOrDefault(0L)
}

/**
 * "basic" and "starter" share one name. Other codes are only capitalized, so "enterprise" becomes
 * "Enterprise".
 */
fun planName(plan: String): String = when (plan) {
    "free" -> "Free"
    "basic", "starter" -> "Starter"
    "pro" -> "Pro"
    "power" -> "PowerUser"
    else -> plan.replaceFirstChar { it.uppercase() }
}

/**
 * Groups the digits for the current locale, so 12345 becomes "12,345" in English.
 */
@Composable
fun formatCredits(value: Long): String =
    NumberFormat.getIntegerInstance(LocalConfiguration.current.locales[0]).format(value)

@Composable
fun formatDay(millis: Long, longMonth: Boolean, utc: Boolean = false): String {
    val cfg = LocalConfiguration.current
    val locale = cfg.locales[0]
    // The best pattern puts day and month in the locale's order. trimEnd then drops the trailing
    // dot that some locales add to month abbreviations.
    val fmt = android.text.format.DateFormat.getBestDateTimePattern(locale, if (longMonth) "dMMMM" else "dMMM")
    val format = SimpleDateFormat(fmt, locale)
    // A UTC zone makes an instant show its UTC calendar day whatever the device's time zone is.
    if (utc) format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(millis)).trimEnd('.')
}

@Composable
fun syncLine(lastSync: Long?, now: Long = System.currentTimeMillis()): String {
    if (lastSync == null || lastSync <= 0L) return et("Aún sin sincronizar", "Not synced yet")
    // The difference is clamped so that a sync time in the future reads as "just now".
    val diff = (now - lastSync).coerceAtLeast(0L)
    val isEs = LocalConfiguration.current.locales[0].language == "es"
    val phrase = when {
        diff < 60_000L -> tr(!isEs, "hace un momento", "just now")
        // Integer division floors each value. So 119 s gives 1 min, 23.9 h gives 23 h, 47 h gives
        // one day, shown as "yesterday", and 48 h gives 2 days.
        diff < 3_600_000L -> tr(!isEs, "hace {0} min", "{0} min ago", diff / 60_000L)
        diff < 86_400_000L -> tr(!isEs, "hace {0} h", "{0} h ago", diff / 3_600_000L)
        else -> {
            val days = diff / 86_400_000L
            if (days == 1L) tr(!isEs, "ayer", "yesterday") else tr(!isEs, "hace {0} días", "{0} days ago", days)
        }
    }
    return tr(!isEs, "Sincronizado {0}", "Synced {0}", phrase)
}

@Composable
fun StaleCredits(failed: Boolean = false) {
    // The caller's failure flag is merged into the ambient freshness, so either source marks the
    // balance as stale. Nothing is rendered when no text applies.
    val fresh = LocalCreditsFreshness.current.let { it.copy(failed = it.failed || failed) }
    val text = staleCreditsText(fresh) ?: return
    val c = LocalNotesPalette.current
    NText(text, size = 12, color = c.sec, modifier = Modifier.testTag("credits-stale"))
}

@Composable
fun staleCreditsText(fresh: CreditsFreshness): String? = when {
    fresh.failed && fresh.readAt > 0 -> et(
        "No se pudo actualizar · saldo de las {0}",
        "Couldn't update · balance as of {0}",
        java.text.DateFormat
            .getTimeInstance(java.text.DateFormat.SHORT, LocalConfiguration.current.locales[0])
            .format(Date(fresh.readAt)),
    )
    fresh.failed -> et("Saldo sin actualizar", "Balance not updated")
    fresh.updating -> et("Actualizando saldo…", "Updating balance…")
    else -> null
}

@Composable
fun CreditsBlock(
    usage: AccountUsage?,
    failed: Boolean,
    sheet: Boolean,
    modifier: Modifier = Modifier,
    now: Long = System.currentTimeMillis(),
) {
    val c = LocalNotesPalette.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (sheet) 8.dp else 6.dp)) {
        if (usage == null) {
            if (failed) {
                NText(et("No se pudieron cargar tus créditos. Revisa tu conexión.", "Your credits could not be loaded. Check your connection."), size = 12, color = c.err)
            } else {
                NText(et("Cargando créditos…", "Loading credits…"), size = 12, color = c.ter)
            }
        } else {
            // The number and the bar use full colour only when nothing failed and the ambient
            // freshness is current.
            val freshCredits = !failed && LocalCreditsFreshness.current.current
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                NText(formatCredits(usage.remaining), size = if (sheet) 20 else 22, color = if (freshCredits) c.text else c.ter, weight = FontWeight.SemiBold, modifier = Modifier.testTag("credits-number"), lineHeightSp = if (sheet) 24f else 26f)
                NText(et("créditos restantes", "credits remaining"), size = 13, color = if (sheet) c.sec else c.ter, modifier = Modifier.weight(1f).padding(bottom = 2.dp), maxLines = 2)
                // Only the sheet variant shows the plan name, after the label.
                if (sheet) NText(et("Plan ", "Plan ") + planName(usage.plan), size = 12, color = c.ter, maxLines = 1, modifier = Modifier.padding(bottom = 2.dp))
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(Radius.pill)
                    .background(c.track),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(usage.fraction)
                        .height(6.dp)
                        .clip(Radius.pill)
                        .background(if (freshCredits) c.accent2 else c.ter),
                )
            }
            creditsProjection(usage, sheet, now)?.let { NText(it, size = 12, color = c.ter) }
            trialMeterLabel(usage.trial, now)?.let {
                NText(it, size = 12, color = c.primary, weight = FontWeight.Medium, modifier = Modifier.testTag("credits-trial"))
            }
            // The trial-ending notice appears only outside the sheet.
            if (!sheet) trialEndingNotice(usage.trial, now)?.let {
                NText(it, size = 12, color = c.sec)
            }
            // The stale note comes last, after the projection and trial lines.
            StaleCredits(failed)
        }
    }
}

/**
 * NaN, infinities, zero and negative values all become 0.0.
 */
private fun safeCredits(value: Double) = if (value.isFinite() && value > 0) value else 0.0
