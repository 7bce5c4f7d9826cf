package com.alrerix.android.meeting

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.LiveText
import com.alrerix.android.capture.LiveTurn
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.ui.InAppNotices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part 8 of 13 of the MeetingRoomActivity class. This part handles live
// text arriving from the capture, choosing and sending lines for translation, and reading
// the note title. The other parts declare the members listed here that this part uses:
//   private var sheet: RoomSheet
//   private var original: Boolean
//   private var turns: List<RoomTurn>
//   private var liveLine: String
//   private var target: String?
//   private var translated: Int
//   private var folder: String?
//   private var noteFixed: Boolean
//   private var noteTitle: String?
//   private val store: CaptureStore
//   private fun saveChoice(name: String, value: Any?)
//   fun now(): Long
class MeetingRoomActivity : ComponentActivity() {
  private val text = MeetingText()
  private val main = Handler(Looper.getMainLooper())
  private lateinit var link: MeetingLink
  private var recordingId: String? = null
  private var othersPeakDb = -120f
  private var micPeakDb = -120f
  private val translations = TurnTranslations()
  /**
   * True while a batch is in flight. Only one batch is ever out at a time.
   */
  private var translationOut = false
  private var translationSentAt = 0L
  /**
   * Number of coming batches limited to a single item. It is set after a batch came back with its
   * lines lost.
   */
  private var oneByOne = 0
  private var keepFailTold = false
  private var translationFailTold = false
  private var streamServing: String? = null
  private var streamConnections = 0
  private var streamConnected = false
  private var turnsFinal = false
  private var streamFinals: List<LiveTurn> = emptyList()
  private val streamed = StreamTranslations()
  private var lineSteady = false
  /**
   * Fires once the live line has stopped changing, so the preview may be included in the next
   * batch.
   */
  private val lineTranslator = Runnable { lineSteady = true; translateNow() }
  private val translateLater = Runnable { translateNow() }
  private val streamWaiter = Runnable { translateNow() }
  private var connectionsAtTarget = 0
  private var streamFallbackTold = false
  /**
   * After a failed batch, no new batch is sent before this time.
   */
  private var translateAgainAt = 0L

  /**
   * Rebuilds the turn list from the stream's turns, or from the plain text when there are none. It
   * records the stream state and applies any translations the stream already carries. It then
   * tries to translate and re-arms the 1200 ms timer, so the live line counts as steady only after
   * 1.2 s without new text. For example, text arriving every 500 ms keeps lineSteady false.
   */
  fun liveText(shown: LiveText) {
    val text = shown.text
    // SimpleDateFormat is not thread-safe, so each thread gets its own instance from CLOCK.
    val clock = CLOCK.get()!!.format(Date())
    turns = if (shown.turns.isNotEmpty()) {
      this.text.update(shown.turns, othersPeakDb, micPeakDb, clock, shown.turnsTotal)
    } else {
      this.text.update(text, othersPeakDb, micPeakDb, clock)
    }
    // Peaks restart at the -120 dB floor, so the next update measures only what arrives after this
    // one.
    othersPeakDb = -120f
    micPeakDb = -120f
    liveLine = MeetingText.lastPhrase(text)
    // Only stream-supplied turns count as final; translateNow sends nothing until they exist.
    turnsFinal = shown.turns.isNotEmpty()
    streamServing = shown.translating
    streamConnections = shown.connections
    streamConnected = shown.connected
    streamFinals = shown.turns
    // apply returns true when it changed what is shown, and the counter bump then refreshes the
    // readers.
    if (streamed.apply(translations, turns, streamFinals, target, now())) {
      translated++
    }
    lineSteady = false
    translateNow()
    main.removeCallbacks(lineTranslator)
    main.postDelayed(lineTranslator, 1200L)
  }

  private fun shownTurns(): List<RoomTurn> {
    // Read so the caller is refreshed whenever a translation arrives.
    translated
    // With no target, turns are shown untranslated.
    if (target == null) return turns
    return turns.map { it.copy(translation = translations.shown(it)) }
  }

  private fun shownLine(): String? {
    // Read so the caller is refreshed whenever a translation arrives.
    translated
    if (target == null) return null
    return translations.band(turns.lastOrNull(), liveLine)
  }

  private fun translateNow() {
    val wanted = target ?: return
    // Stops when there is no final turn list, when a batch is already out, or when the failure
    // back-off is still running.
    if (!turnsFinal || translationOut || now() < translateAgainAt) return
    // Batches start at least 6000 ms apart. For example, with the last batch sent at 10000 and now
    // at 13500, the retry is posted 2500 ms later.
    val mustWait = translationSentAt + 6000L - now()
    if (mustWait > 0) {
      main.removeCallbacks(translateLater)
      main.postDelayed(translateLater, mustWait)
      return
    }
    // When the stream already translates into the wanted language, the preview goes in at once
    // rather than waiting for the line to settle.
    val live = streamServing == wanted
    val work = translations.pending(
      turns = turns,
      includePreview = lineSteady || live,
      limit = if (oneByOne > 0) 1 else Int.MAX_VALUE,
      inFlight = { streamed.until(translations, it, live, now()) },
    )
    // The stream waiter is re-posted for the next check time that streamed reports, or left
    // cleared if there is none.
    main.removeCallbacks(streamWaiter)
    streamed.nextCheck(translations, turns, now())?.let { main.postDelayed(streamWaiter, it - now()) }
    if (work.isEmpty()) return
    // Shown once. It appears when the stream misses the pending lines, or when connections have
    // grown past the count taken at target choice without the stream serving the target.
    if (!streamFallbackTold &&
      (live && streamed.missed(turns, work)
        || !live && streamConnected && streamConnections > connectionsAtTarget)
    ) {
      streamFallbackTold = true
      TechLog.w(event = "meeting", message = "live transmission does not translate into the target")
      InAppNotices.show(tr("Esta reunión traduce por partes: la traducción tarda unos segundos más en aparecer.", "This meeting translates in parts: the translation takes a few more seconds to show."))
    }
    if (oneByOne > 0) oneByOne--
    translations.sent(work)
    translationOut = true
    translationSentAt = now()
    // If translations.epoch has changed by the time the answer returns, the answer is dropped and
    // the next batch is chosen instead.
    val era = translations.epoch
    val id = recordingId
    val directory = id?.let { runCatching { CaptureRuntime.get(this).store.directory(it) }.getOrNull() }
    lifecycleScope.launch {
      // NonCancellable lets the batch request run to its end even if the lifecycle scope is
      // cancelled.
      val outcome = withContext(NonCancellable + Dispatchers.IO) {
        translateBatch(work, wanted, directory)
      }
      translationOut = false
      if (translations.epoch != era) {
        translateNow()
        return@launch
      }
      val (result, lines, saved) = outcome
      // The saving problem is reported only once per activity.
      if (!saved && !keepFailTold) {
        keepFailTold = true
        InAppNotices.show(tr("La traducción en vivo no se guardó en el teléfono. Al terminar, la nota se traduce otra vez.", "The live translation was not saved on the phone. When you finish, the note is translated again."))
      }
      if (lines != null) {
        // Lines are matched to the work items by position.
        work.zip(lines).forEach { (item, line) -> translations.arrived(item, line) }
        streamed.apply(translations, turns, streamFinals, target, now())
        translated++
        translationFailTold = false
        translateNow()
      } else if (result is TranslateClient.Result.Success && work.size == 1) {
        TechLog.w(event = "meeting", message = "live translation came back empty")
        // A single item answered with no lines takes its source text as its translation, so it is
        // not asked for again.
        translations.arrived(work.single(), work.single().source)
        streamed.apply(translations, turns, streamFinals, target, now())
        translated++
        translateNow()
      } else if (result is TranslateClient.Result.Success) {
        TechLog.w(event = "meeting", message = "live translation lost its lines: ${work.size} asked")
        translations.failed(work)
        // Lines were lost for several items, so each item is retried alone. For example, 4 lost
        // items give the next 4 batches one item each.
        oneByOne = work.size
        translateNow()
      } else {
        val detail = (result as? TranslateClient.Result.Failure)?.message ?: "empty answer"
        TechLog.w(event = "meeting", message = "live text not translated: $detail")
        translations.failed(work)
        // On failure, both the time gate and a posted retry wait 30 s.
        translateAgainAt = now() + 30000L
        main.removeCallbacks(translateLater)
        main.postDelayed(translateLater, 30000L)
        // The notice shows once per run of failures; a successful batch resets the flag.
        if (!translationFailTold) {
          translationFailTold = true
          InAppNotices.show(tr("La traducción no llegó. Ves el texto original y la nota se traduce al terminar.", "The translation did not arrive. You see the original text and the note is translated when you finish."))
        }
      }
    }
  }

  private fun chooseTarget(code: String?) {
    sheet = RoomSheet.NONE
    target = code
    translateAgainAt = 0L
    // Clearing the target also turns off the original-text choice.
    if (code == null) original = false
    translations.retarget(code)
    // This connection count is the baseline; the fallback notice needs more connections than this.
    connectionsAtTarget = streamConnections
    // Tells the live stream the new language, so the stream can serve it directly.
    recordingId?.let { LiveMeetingStream.translateInto(it, code) }
    streamed.apply(translations, turns, streamFinals, code, now())
    // Counter bump refreshes shownTurns and shownLine for the new target.
    translated++
    saveChoice("target", code)
    translateNow()
  }

  private fun readNote() {
    // The note comes from the intent first, then from the choices saved for this link. With
    // neither, nothing changes.
    val given = intent.getStringExtra("meeting_note")
      ?: MeetingChoices.read(this, link.url)?.code("note")
      ?: return
    // The note is fixed and no folder is kept while a note is given.
    noteFixed = true
    folder = null
    lifecycleScope.launch {
      noteTitle = try {
        withContext(Dispatchers.IO) {
          store.noteTitle(given)
        }
      } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other errors leave the title
        // null.
        if (error is CancellationException) throw error
        TechLog.w(event = "meeting", message = "meeting note title not read for Guardar en", error = error)
        null
      }
    }
  }

  companion object {
    private val CLOCK: ThreadLocal<SimpleDateFormat> =
      ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()) }
  }
}
