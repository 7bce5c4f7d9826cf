/*
 * Loads the signed-in user's usage totals from a backend query and derives their combined audio
 * time and an emptiness flag. load runs the query on the IO dispatcher with a minute-bucketed
 * timestamp, then hands the returned JSON object to parse.
 */
package com.alrerix.android.ui

import android.content.Context

import com.alrerix.android.net.ConvexClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.UsageCounts
import java.text.NumberFormat
import java.util.concurrent.CancellationException

/**
 * The signed-in user's own usage totals, as returned by the usage:yourUsage query.
 */
data class YourUsage(
    val dictatedWords: Long,
    val transcribedSeconds: Long,
    val meetingSeconds: Long,
    val savedSeconds: Long,
    val partial: Boolean,
) {
    val audioSeconds get() = transcribedSeconds + meetingSeconds
    /**
     * Only words and audio time count here, so savedSeconds and partial never affect whether the
     * usage is empty.
     */
    val empty get() = dictatedWords == 0L && audioSeconds == 0L

    companion object {
        // Typing speed baseline, in words per minute.
        const val TYPING_WORDS_PER_MINUTE = 40

        // Manual transcription time as a multiple of the audio length.
        const val MANUAL_TRANSCRIPTION_FACTOR = 4

        suspend fun load(context: Context, now: Long = System.currentTimeMillis()): YourUsage =
            withContext(Dispatchers.IO) {
                // Round down to the minute so the query arguments stay the same within a minute.
                val bucketed = now / 60_000 * 60_000
                val json = ConvexClient.queryObject(
                    context,
                    "usage:yourUsage",
                    JSONObject().put("now", bucketed),
                )
                parse(json)
            }

        /**
         * optLong and optBoolean turn missing keys into 0 and false, so a response lacking fields
         * gives zero totals instead of throwing.
         */
        fun parse(json: JSONObject) = YourUsage(
            dictatedWords = json.optLong("dictatedWords"),
            transcribedSeconds = json.optLong("transcribedSeconds"),
            meetingSeconds = json.optLong("meetingSeconds"),
            savedSeconds = json.optLong("savedSeconds"),
            partial = json.optBoolean("partial"),
        )
    }
}

/*
 * Shows a seven-day usage summary: a replaceable suspend loader runs inside produceState keyed on
 * a retry counter, and the summary renders one of three states (loading, an error row with Retry,
 * or the figures). Bumping the counter restarts the producer, which resets the value to null
 * before loading again. Each figure is drawn by UsageFigure, and durations go through
 * yourUsageDuration, which rounds to whole minutes before choosing a format. The "how we count it"
 * section below is static and shows whatever the load state.
 */
/**
 * The loader used by [YourUsagePage], provided through a composition local ([LocalYourUsageLoad]) so it
 * can be replaced.
 */
val LocalYourUsageLoad = staticCompositionLocalOf<suspend (Context) -> YourUsage> {
    { context -> YourUsage.load(context) }
}

/**
 * What you dictated and transcribed in the last 7 days, and the time that saved, loaded on open.
 *
 * A failed load shows an error row with Retry instead of an empty summary.
 */
@Composable
internal fun YourUsagePage() {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // The loader comes from the composition local, so a provider higher in the tree can swap it
    // without changing this page.
    val load = LocalYourUsageLoad.current
    // attempts is a key of produceState, so each increment cancels any running producer and starts
    // a fresh load.
    var attempts by remember { mutableIntStateOf(0) }
    // null means loading, and a non-null Result holds success or failure, so three UI states need
    // no extra flags.
    val usage by produceState<Result<YourUsage>?>(null, attempts) {
        value = null // a retry shows "loading" again, not the previous failure
        value = try {
            Result.success(load(context))
        } catch (cause: CancellationException) {
            throw cause // cancellation propagates instead of being shown as a failure
        } catch (cause: Exception) {
            TechLog.e("settings", "your usage unavailable", cause)
            Result.failure(cause)
        }
    }

    // With Unit as the key, the tracking call runs once per entry into composition, and retries do
    // not repeat it.
    LaunchedEffect(Unit) {
        UsageCounts.track(context, "your_usage", "opened")
    }

    NText(
        et(
            "Lo que dictaste y transcribiste con tu cuenta en los últimos 7 días.",
            "What you dictated and transcribed with your account in the last 7 days.",
        ),
        size = 13,
        color = palette.sec,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 0.dp),
    )

    SettingsGroup {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .testTag("your-usage"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copying the delegated state into a local lets the when branches smart-cast it;
            // getOrNull gives null for a failure.
            val loaded = usage
            val figures = loaded?.getOrNull()
            when {
                // The loading check must come first, because figures is also null while loaded is
                // null.
                loaded == null -> NText(
                    et("Cargando tus números…", "Loading your numbers…"),
                    size = 12,
                    color = palette.ter,
                )
                // Here loaded is non-null but holds a failure.
                figures == null -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    NText(
                        et("No se pudieron cargar tus números", "Your numbers could not be loaded"),
                        size = 12,
                        color = palette.err,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("your-usage-error"),
                    )
                    // The 48dp minimum height keeps a usable touch target. Because clickable sits
                    // before padding, the padded area also responds, and the tap bumps attempts to
                    // reload.
                    NText(
                        et("Reintentar", "Retry"),
                        size = 13,
                        color = palette.primary,
                        weight = FontWeight.SemiBold,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable { attempts += 1 }
                            .padding(horizontal = 8.dp, vertical = 15.dp)
                            .testTag("your-usage-retry"),
                    )
                }
                else -> {
                    // Words are formatted with the default locale's integer grouping; for example,
                    // 12345 becomes "12,345" in an English locale.
                    UsageFigure(
                        label = et("Palabras dictadas", "Words dictated"),
                        value = java.text.NumberFormat.getIntegerInstance().format(figures.dictatedWords),
                        tag = "your-usage-words",
                    )
                    // The meeting note appears only when meetingSeconds is positive, with minutes
                    // rounded half up: 150 s is 2.5, which gives "3 min". A value as small as 20 s
                    // still shows "0 min".
                    UsageFigure(
                        label = et("Audio transcrito", "Audio transcribed"),
                        value = yourUsageDuration(figures.audioSeconds),
                        tag = "your-usage-audio",
                        note = if (figures.meetingSeconds > 0) {
                            // {0} is the meetings' share of "audio transcribed", not an addition to it.
                            et(
                                "{0} min de eso son reuniones",
                                "{0} min of it from meetings",
                                Math.round(figures.meetingSeconds / 60.0),
                            )
                        } else {
                            // With no meeting time, no note row is drawn under the audio figure.
                            null
                        },
                    )
                    UsageFigure(
                        label = et("Tiempo ahorrado, aproximado", "Time saved, approximately"),
                        value = yourUsageDuration(figures.savedSeconds),
                        tag = "your-usage-saved",
                        accent = true,
                    )
                    // The empty and partial checks are independent, so both notes can show
                    // together.
                    if (figures.empty) {
                        NText(
                            et(
                                "En estos 7 días no dictaste ni transcribiste nada. Cuando lo hagas, tus números aparecen aquí.",
                                "You have not dictated or transcribed anything in these 7 days. When you do, your numbers show up here.",
                            ),
                            size = 12,
                            color = palette.sec,
                            modifier = Modifier.testTag("your-usage-empty"),
                        )
                    }
                    // partial marks the counts as incomplete, so this note qualifies every figure
                    // above it.
                    if (figures.partial) {
                        // The figures are a floor, not the total.
                        NText(
                            et(
                                "Usaste mucho Alrerix esta semana, así que estos números son un mínimo.",
                                "You used Alrerix a lot this week, so these numbers are a minimum.",
                            ),
                            size = 12,
                            color = palette.sec,
                            modifier = Modifier.testTag("your-usage-partial"),
                        )
                    }
                }
            }
        }
    }

    // How the figures above are computed.
    SettingsSection(et("Cómo lo calculamos", "How we count it"))
    // This explanation sits outside the SettingsGroup and does not depend on usage.
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .testTag("your-usage-how"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The rate is a literal filled into the text, while the figures themselves arrive already
        // computed from the loader.
        NText(
            et(
                "Escribir en el teclado va a unas {0} palabras por minuto. A ese tiempo le restamos lo que duró tu voz al dictar.",
                "Typing runs at about {0} words a minute. From that time we subtract how long you spoke while dictating.",
                40,
            ),
            size = 12,
            color = palette.sec,
        )
        // The multiplier is likewise a literal placed into the text.
        NText(
            et(
                "Pasar un audio a texto a mano toma unas {0} veces lo que dura. Lo contamos para los archivos y enlaces que transcribiste.",
                "Writing down audio by hand takes about {0} times as long as the audio. We count it for the files and links you transcribed.",
                4,
            ),
            size = 12,
            color = palette.sec,
        )
        // This explains why savedSeconds can stay low even when audioSeconds includes a lot of
        // meeting time.
        NText(
            et(
                "Las reuniones no suman tiempo ahorrado, porque igual estabas en ellas. Solo mostramos cuánto audio quedó escrito.",
                "Meetings add no saved time, because you were in them anyway. We only show how much audio was written down.",
            ),
            size = 12,
            color = palette.sec,
        )
    }
}

@Composable
/** One figure of the summary: a small label over the number it belongs to. */
private fun UsageFigure(
    label: String,
    value: String,
    tag: String,
    note: String? = null,
    accent: Boolean = false,
) {
    // The palette is read here because UsageFigure draws its own text colors.
    val palette = LocalNotesPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        NText(label, size = 12, color = palette.sec)
        // accent swaps the value's color to primary, which highlights the saved time, the only
        // caller that passes true.
        NText(
            value,
            size = 20,
            color = if (accent) palette.primary else palette.text,
            weight = FontWeight.SemiBold,
        )
        // The note row exists only when the caller passes text.
        if (note != null) {
            NText(note, size = 12, color = palette.ter)
        }
    }
}

/**
 * Formats a span of seconds the way the summary states it: "{0} min" under an hour (rounded to whole
 * minutes) and "{0} h {1} min" from one hour on. Durations under half a minute round to "0 min".
 */
@Composable
internal fun yourUsageDuration(seconds: Long): String {
    // Dividing by 60.0 and rounding half up gives whole minutes: 29 s gives 0, 89 s gives 1
    // (1.48), and 90 s gives 2 (1.5).
    val minutes = Math.round(seconds / 60.0)
    // Rounding happens before the hour check, so 3570 s (59.5 min) becomes 60 and reads "1 h 0
    // min".
    return if (minutes >= 60) {
        // Whole hours come from integer division and the rest from the remainder: 5430 s rounds to
        // 91 min, which reads "1 h 31 min".
        et("{0} h {1} min", "{0} h {1} min", minutes / 60, minutes % 60)
    } else {
        // Under an hour, only rounded minutes are shown.
        et("{0} min", "{0} min", minutes)
    }
}
