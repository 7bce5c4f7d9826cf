/*
 * Holds the capture screen's helpers for speaker labels, durations, reading text, menu counts and
 * language lists. Speaker decisions come in two layers: a quick pick tied to the conversation on
 * screen through speakersKey, or else a remembered default that defaultSpeakers gates by audio
 * length. The default is fileDiarization on the File and Batch pages and diarization elsewhere.
 * fileDiarization is loaded by rememberedCaptureState and saved by rememberFileSpeakers, while
 * toggleSpeakers only changes the in-memory state. Reading follows the chain readableText, then
 * readingParagraphs, then readingParagraph to track playback.
 */
package com.alrerix.android.ui

import android.content.Context
import android.text.Html
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.capture.LinkAudio
import java.util.Locale

/**
 * Two minutes in milliseconds (120000). A recording with a known length below this gets no
 * speakers by default.
 */
const val SHORT_RECORDING_MS = 2 * 60_000L

// The speaker choice for files is remembered across launches.
private const val CAPTURE_CHOICES = "alrerix-capture-choices"

private const val FILE_SPEAKERS = "fileSpeakers"

/**
 * optBoolean and optLong yield false and 0 for missing keys, so an item lacking either key is
 * never still separating.
 */
val CaptureItem.stillSeparating: Boolean
    get() = meta.optBoolean("diarization") && meta.optLong("remaining") > 0

/**
 * Whether the selected recording separates speakers, on the File and Retranscribe pages.
 * Null on other pages, without a selected item, or for items that are not recordings.
 */
fun CaptureViewState.recordingSeparates(items: List<CaptureItem>): Boolean? {
    if (page != CapturePage.File && page != CapturePage.Retranscribe) return null
    // A selectedId that matches no item in the feed gives null, the same as having no selection.
    val item = items.firstOrNull { it.row.id == selectedId } ?: return null
    val recordingy = item.row.kind == "MEETING" ||
        item.row.kind == "DICTATION"
    if (!recordingy) return null
    // An explicit recordingSpeakers entry wins even when it is false. The stillSeparating fallback
    // applies only on the File page, so on Retranscribe an item without an entry gives false.
    return recordingSpeakers[item.row.id] ?: (page == CapturePage.File && item.stillSeparating)
}

/** Batch rows still present in the feed that pass the current filter. */
fun batchVisible(state: CaptureViewState, items: List<CaptureItem>): List<CaptureItem> =
    items.filter { item ->
        state.batch.contains(item.row.id) &&
            when (state.filter) {
                // Filter codes: 1 shows errors, 2 shows completed rows, 3 shows every other state,
                // and any other value shows all batch rows.
                1 -> item.row.state == "ERROR"
                2 -> item.row.state == "COMPLETED"
                3 -> item.row.state !in listOf("ERROR", "COMPLETED")
                else -> true
            }
    }

/** Which conversation a quick decision was read for, so it can never outlive it. */
private fun CaptureViewState.speakersKey(): String = when (page) {
    CapturePage.Batch -> "batch"
    // The URL is trimmed so stray spaces in the field do not orphan a pick made for the same link.
    CapturePage.Link -> "link:${url.trim()}"
    else -> "item:$selectedId"
}

/** A quick decision, honoured only while it is about the conversation on screen. */
private fun CaptureViewState.pick(): Boolean? =
    if (speakersPickFor == speakersKey()) speakersPick else null

/**
 * Only the file/batch surfaces consult [fileDiarization]; Record / Note / Link fall back
 * to [diarization].
 */
val CaptureViewState.transcribingFiles: Boolean
    get() = page == CapturePage.File || page == CapturePage.Batch

/** The remembered speaker choice for the surface on screen. */
private fun CaptureViewState.remembered(): Boolean =
    if (transcribingFiles) fileDiarization else diarization

/**
 * Speaker labels for a read of the given length: the quick decision for this conversation
 * if there is one, otherwise the remembered default.
 */
fun CaptureViewState.speakersFor(millis: Long): Boolean =
    pick() ?: defaultSpeakers(remembered = remembered(), millis = millis)

/**
 * Whether the feed shows speakers, for a row or a batch of rows: the quick decision if there
 * is one, otherwise true when any of the lengths would get speakers by default.
 */
fun CaptureViewState.speakersShown(millis: List<Long>): Boolean =
    pick() ?: millis.ifEmpty { listOf(0L) }.any {
        // An empty list is treated as one length of 0. Zero counts as unknown, so the remembered
        // choice alone decides.
        defaultSpeakers(remembered = remembered(), millis = it)
    }

/** A fresh state carrying the remembered speaker choice for files. */
fun rememberedCaptureState(context: Context): CaptureViewState =
    CaptureViewState().apply { fileDiarization = context.getSharedPreferences(CAPTURE_CHOICES, Context.MODE_PRIVATE).getBoolean(FILE_SPEAKERS, false) }

fun rememberFileSpeakers(context: Context, on: Boolean) {
    context.getSharedPreferences(CAPTURE_CHOICES, Context.MODE_PRIVATE).edit().putBoolean(FILE_SPEAKERS, on).apply()
}

/** The user overrides the smart default, and the override becomes the new remembered one. */
fun CaptureViewState.toggleSpeakers(shown: Boolean) {
    // The argument is what is shown now, so the pick is its inverse. The key is stored with it so
    // pick() honours the pick only on this conversation.
    val now = !shown
    speakersPick = now
    speakersPickFor = speakersKey()
    // Only the in-memory remembered choice changes here. Storing fileDiarization across launches
    // is left to rememberFileSpeakers.
    if (transcribingFiles) {
        fileDiarization = now
        return
    }
    diarization = now
}

/** Drops a quick speaker decision that was made for the batch. */
fun CaptureViewState.forgetBatchSpeakers() {
    // A pick made for a link or an item is left in place.
    if (speakersPickFor != "batch") return
    speakersPick = null
    speakersPickFor = null
}

/** The audio lengths the countdown hears, whichever surface is on screen. */
fun CaptureViewState.speakersMillis(items: List<CaptureItem>): List<Long> = when (page) {
    // Only rows that are both in the batch and selected count. An empty result makes speakersShown
    // treat the length as unknown.
    CapturePage.Batch -> items.filter { batch.contains(it.row.id) && it.row.id in selected }.map { it.row.duration }
    // Only the step for the URL currently typed counts.
    CapturePage.Link -> listOf(
        when (val step = LinkAudio.step?.takeIf { it.url == url.trim() }) {
            is LinkAudio.Step.Ready -> step.durationMs
            is LinkAudio.Step.Downloading -> step.durationMs
            else -> 0L
        },
    )
    else -> listOf(items.firstOrNull { it.row.id == selectedId }?.row?.duration ?: 0L)
}

/** Duration for the small header and rows, as minutes:seconds. */
fun captureTime(milliseconds: Long): String {
    // Negative input clamps to zero. For example, 125400 ms becomes 125 s and then "2:05".
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** Runtime in whole minutes (at least one), with hours once it reaches an hour. */
fun openFor(milliseconds: Long): String {
    // Thirty seconds gives 0 minutes, which is raised to 1 and shown as "1 min". 3900000 ms gives
    // 65 minutes, shown as "1 h 05 min". The non-breaking spaces keep each unit next to its
    // number.
    val minutes = (milliseconds.coerceAtLeast(0) / 60_000).coerceAtLeast(1)
    return if (minutes >= 60) "%d\u00a0h\u00a0%02d\u00a0min".format(minutes / 60, minutes % 60) else "$minutes\u00a0min"
}

/**
 * Makes cooked text fit for a reading surface: HTML (full document or fragment) stripped with
 * its blocks becoming line breaks; trailing space trimmed per line; blank-line runs collapsed to one.
 */
fun readableText(content: String): String {
    val plain =
        if (Regex("<[a-zA-Z!/][^>]*>").containsMatchIn(content)) {
            Html.fromHtml(
                content,
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or
                    Html.FROM_HTML_MODE_COMPACT,
            ).toString()
        } else {
            content
        }
    // Keep interior lines and blank reading gaps. Trim only each line's right edge and
    // collapse only excessive blank runs.
    return plain.lines().joinToString("\n") { it.trimEnd() }.replace(Regex("\n{3,}"), "\n\n").trim()
}

/**
 * The text is split on single newlines, each line is trimmed, and blanks are dropped. The blank
 * reading gaps kept by readableText therefore never become paragraphs.
 */
fun readingParagraphs(text: String): List<String> = text.split('\n').map(String::trim).filter(String::isNotEmpty)

/**
 * Maps audio position to the paragraph index currently reached, by cumulative character
 * length — the cooked text carries no per-paragraph timestamps, so this is an
 * approximation to "read along". Empty input or no duration maps to the first paragraph.
 */
fun readingParagraph(paragraphs: List<String>, position: Int, duration: Int): Int {
    if (paragraphs.isEmpty() || duration <= 0) return 0
    val total = paragraphs.sumOf { it.length }.coerceAtLeast(1)
    // The product is formed in Long before dividing, since position times total can exceed the Int
    // range. Example: paragraph lengths 10, 30 and 60 (total 100) at position 50 of 100 give a
    // target of 50. The running sums are 10, 40 and 100, so the result is index 2.
    val target = position.coerceIn(0, duration).toLong() * total / duration
    var acc = 0L
    for (i in paragraphs.indices) {
        acc += paragraphs[i].length
        // The comparison is strict, so a target exactly on a boundary lands in the following
        // paragraph.
        if (target < acc) return i
    }
    // Reached when the position equals the duration, which makes the target equal the total.
    return paragraphs.lastIndex
}

/**
 * Counts rows that are not trashed, have a kind naming a CaptureKind entry, are SAVED or ERROR,
 * and are not paused as CANCELLED. A row is also skipped while a transcribe operation for its id
 * sits in pending, sending or retry_wait.
 */
fun captureMenuCount(snapshot: CaptureUiSnapshot): Int =
    snapshot.items.count { item ->
        val row = item.row
        // Rows with a transcription still queued in the journal are not counted.
        val active = snapshot.operations.any {
            it.captureId == row.id &&
                it.command == "transcribe" &&
                it.state in listOf("pending", "sending", "retry_wait")
        }
        !row.trashed &&
            CaptureKind.entries.any { it.name == row.kind } &&
            row.state in listOf("SAVED", "ERROR") &&
            row.pause != "CANCELLED" &&
            !active
    }

val TRANSLATE_LANGUAGES = listOf(
    "es" to "Español", "en" to "English", "fr" to "Français", "pt" to "Português",
    "de" to "Deutsch", "it" to "Italiano", "ja" to "日本語", "ko" to "한국어", "zh" to "中文",
)

/**
 * The translation languages come first, so both pickers share their order.
 */
val TRANSCRIBE_LANGUAGES =
    TRANSLATE_LANGUAGES + listOf(
        "hi" to "हिन्दी", "bn" to "বাংলা", "mr" to "मराठी",
        "ta" to "தமிழ்", "te" to "తెలుగు", "ml" to "മലയാളം", "gu" to "ગુજરાતી",
        "kn" to "ಕನ್ನಡ", "pa" to "ਪੰਜਾਬੀ", "ur" to "اردو",
    )

/** The listed name of a spoken language, or the general language name for other codes. */
fun spokenLanguageName(code: String): String = TRANSCRIBE_LANGUAGES.firstOrNull { it.first == code }?.second ?: languageName(code)

/**
 * Speakers on by default when remembered, except for recordings known to be shorter than
 * [SHORT_RECORDING_MS]. This is not analytics and does not infer voices.
 */
fun defaultSpeakers(remembered: Boolean, millis: Long): Boolean {
    // 90000 ms is short, so the result is false. Both 0 (unknown) and 300000 ms leave the answer
    // to the remembered choice.
    val unknownOrLong = millis !in 1 until SHORT_RECORDING_MS
    return remembered && unknownOrLong
}

/**
 * Transcription languages matching the query by listed name, code or display name;
 * all of them for an empty query.
 */
fun spokenLanguages(query: String, locale: Locale = Locale.getDefault()): List<Pair<String, String>> {
    val needle = query.trim()
    // A blank or whitespace-only query returns the full list unfiltered.
    if (needle.isEmpty()) return TRANSCRIBE_LANGUAGES
    return TRANSCRIBE_LANGUAGES.filter { (code, name) ->
        val tag = Locale.forLanguageTag(code)
        // A language matches on a substring of its listed name, an exact code, or a substring of
        // its Locale display name in the given locale or in English. For example, "hindi" finds
        // "hi" through the English display name.
        name.contains(needle, ignoreCase = true) ||
            code.equals(needle, ignoreCase = true) ||
            // In the reader's own catalog and in English, one field for both.
            tag.getDisplayLanguage(locale).contains(needle, ignoreCase = true) ||
            tag.getDisplayLanguage(Locale.ENGLISH).contains(needle, ignoreCase = true)
    }
}
