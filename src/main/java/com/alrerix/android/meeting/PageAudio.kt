/*
 * Buffers the PCM that offer pushes into one lane per voice, and read drains it at wall-clock
 * pace, 16000 two-channel frames a second from start, with silence wherever a lane runs dry. Each
 * lane keeps one source, switching only when that source has gone quiet or stopped delivering, and
 * holds at most one second. stats reports and resets each lane's late, lost and peak counts, which
 * deliveryLine turns into a log line. All state methods are synchronized, so offer and read may
 * run on different threads.
 */
package com.alrerix.android.meeting

import android.os.SystemClock
import java.util.Arrays
import java.util.Base64

/**
 * Two-channel recording of a page's audio: the mic on one channel, everyone
 * else on the other. Each voice has a lane that takes audio from one source
 * (`tap`) at a time and is switched to another source, never mixed.
 */
class PageAudio(
  private val clock: () -> Long = { SystemClock.elapsedRealtime() },
  private val micSilenced: (() -> Boolean)? = null,
) {
  private val lanes = mapOf(Voice.OTHERS to Lane(), Voice.MIC to Lane())
  private var startedAt = -1L
  private var produced = 0L

  @Volatile
  var micOff = false

  // The injected check wins when present; otherwise the mic counts as silenced when micOff is set
  // or the live meeting state reports micDenied.
  private val silenced: Boolean
    get() = micSilenced?.invoke() ?: (micOff || MeetingBus.state.value.micDenied)

  /** How late, lost and deep each lane was since last called; resets the window. */
  @Synchronized
  fun stats(): Map<Voice, Delivery> =
    lanes.mapValues { (_, l) ->
      Delivery(
        lateMs = (l.late * 1000) / RATE,
        lostMs = (l.lost * 1000) / RATE,
        peakMs = (l.peak * 1000L) / RATE,
      ).also {
        l.late = 0
        l.lost = 0
        // Peak restarts from what is already buffered, not from zero; e.g. 1600 late samples
        // report as 100 ms.
        l.peak = l.size
      }
    }

  @Synchronized
  fun start() {
    // Resetting startedAt and produced restarts read's due count; tap -1 lets the first offer of
    // any source claim each lane.
    startedAt = clock()
    produced = 0
    lanes.values.forEach {
      it.size = 0
      it.tap = -1
      it.late = 0
      it.lost = 0
      it.peak = 0
    }
  }

  /** Stops producing frames; the lanes are emptied on the next start. */
  @Synchronized
  fun stop() {
    startedAt = -1
  }

  /**
   * Hand it one page's PCM as it arrives. `tap` names the source it came from.
   * `loud` is whether anyone is actually speaking: it earns the right to swing the
   * lane and nothing else.
   */
  @Synchronized
  fun offer(voice: Voice, tap: Int, pcm: ShortArray, loud: Boolean) {
    if (startedAt < 0) return
    val lane = lanes.getValue(voice)
    val now = clock()
    // E.g. if source 1 last delivered at 10000 ms, source 2 arriving at 11500 is held off, while
    // at 12000 it takes the lane outright.
    val held = lane.tap >= 0 && (lane.tap == tap || now - lane.tapLastAt < SWITCH_GONE_MS)
    // Taking the lane discards what the old source left buffered, so two sources never share one
    // lane.
    if (!held) {
      lane.tap = tap
      lane.tapQuietSince = if (loud) -1 else now
      lane.size = 0
    } else if (lane.tap == tap) {
      lane.tapQuietSince = if (loud) -1 else if (lane.tapQuietSince < 0) now else lane.tapQuietSince
    } else if (loud && lane.tapQuietSince >= 0 && now - lane.tapQuietSince >= SWITCH_QUIET_MS) {
      lane.tap = tap
      lane.tapQuietSince = -1
      lane.size = 0
    }
    if (lane.tap != tap) return // still listening to the source we already had
    // Only the holder's packets refresh tapLastAt, so ignored sources cannot keep the lane held.
    lane.tapLastAt = now
    // A silenced mic still pushes zeros of the same length, so the lane keeps its timing.
    lane.push(if (voice == Voice.MIC && silenced) ShortArray(pcm.size) else pcm)
  }

  /**
   * Fills `out` with the interleaved frames now due and returns how many samples
   * it wrote, or 0 if less than a step is due.
   */
  @Synchronized
  fun read(out: ShortArray, max: Int = out.size): Int {
    if (startedAt < 0) return 0
    // E.g. 1000 ms after start 16000 frames are owed; with 15700 produced, due is 300, under STEP,
    // so nothing is written.
    val due = (clock() - startedAt) * RATE / 1000 - produced
    if (due < STEP) return 0
    val frames = minOf(max.coerceAtMost(out.size) / CHANNELS.toLong(), due).toInt()
    // Zero-filling first leaves silence on the channel of a lane that has too little audio.
    Arrays.fill(out, 0, frames * CHANNELS, 0)
    lanes.getValue(Voice.MIC).pull(out, frames, MIC_CHANNEL, silenced)
    lanes.getValue(Voice.OTHERS).pull(out, frames, OTHERS_CHANNEL, false)
    // produced counts frames even when the lanes were empty, so output follows the clock rather
    // than the supply.
    produced += frames
    return frames * CHANNELS
  }

  /** How soon `read` next has a full frame; for sleeping towards it instead of spinning. */
  @Synchronized
  fun dueIn(): Long {
    if (startedAt < 0) return 20
    val backlog = (clock() - startedAt) * RATE / 1000 - produced
    // E.g. a backlog of 100 frames gives 220*1000/16000 = 13 ms; a full step or more clamps to 1.
    return (((STEP - backlog) * 1000) / RATE).coerceIn(1, STEP_MS)
  }

  /** One voice's lane: audio waiting to be written out, from a single source at a time. */
  private class Lane {
    var buffer = ShortArray(MAX_BACKLOG * 2)
    var size = 0
    var tap = -1
    var tapLastAt = 0L
    var tapQuietSince = 0L

    /** Since the last `stats` call: falling behind, and falling off. */
    var late = 0L
    var lost = 0L
    var peak = 0

    fun push(pcm: ShortArray) {
      // Keep only the newest MAX_BACKLOG samples.
      if (size + pcm.size > MAX_BACKLOG) {
        // E.g. size 15000 plus a 2000-sample packet drops the oldest 1000, which count as lost.
        val drop = size + pcm.size - MAX_BACKLOG
        // The oldest samples go first.
        lost += drop.toLong()
        if (drop >= size) size = 0
        else {
          System.arraycopy(buffer, drop, buffer, 0, size - drop)
          size -= drop
        }
      }
      // When the packet alone exceeds MAX_BACKLOG, size is already zero and only its newest
      // MAX_BACKLOG samples are kept.
      val from = maxOf(pcm.size - MAX_BACKLOG, 0)
      if (buffer.size < size + pcm.size - from) buffer = buffer.copyOf(maxOf(buffer.size * 2, size + pcm.size - from))
      System.arraycopy(pcm, from, buffer, size, pcm.size - from)
      size += pcm.size - from
      if (size > peak) peak = size
    }

    fun pull(out: ShortArray, frames: Int, channel: Int, withheld: Boolean) {
      val got = minOf(frames, size)
      // Only where something declared itself: a lane nobody started has no deadline.
      if (tap >= 0) late += (frames - got).toLong()
      // Withheld samples are still consumed below, so muted audio is discarded rather than played
      // later.
      if (!withheld) for (i in 0 until got) out[i * CHANNELS + channel] = buffer[i]
      System.arraycopy(buffer, got, buffer, 0, size - got)
      size -= got
    }
  }

  /** What a delivery window looked like, per lane. */
  data class Delivery(val lateMs: Long = 0, val lostMs: Long = 0, val peakMs: Long = 0)

  companion object {
    const val RATE = 16000
    const val CHANNELS = 2

    /** The mic lane is the microphone and nothing else. */
    const val MIC_CHANNEL = 0

    const val OTHERS_CHANNEL = 1
    /**
     * 320 frames at 16000 Hz is the 20 ms of STEP_MS; MAX_BACKLOG is one second per lane.
     */
    const val STEP = 320
    const val STEP_MS = 20L
    const val MAX_BACKLOG = 16000

    /** How long a quiet source keeps the lane, towards another that is loud. */
    const val SWITCH_QUIET_MS = 5000L

    /** How long without any audio from the current source before another simply takes the lane. */
    const val SWITCH_GONE_MS = 2000L

    private const val NOTABLE_LATE_MS = 100L

    /**
     * Process-wide instance using the real clock and the MeetingBus-based silence check.
     */
    val shared: PageAudio = PageAudio()

    /** A log line for a delivery window, or null when no lane was notably late or lost anything. */
    internal fun deliveryLine(stats: Map<Voice, Delivery>, seconds: Long): String? {
      val mic = stats[Voice.MIC] ?: Delivery()
      val others = stats[Voice.OTHERS] ?: Delivery()
      // Any lost audio at all is logged, but lateness only from 100 ms on.
      if (mic.lateMs < NOTABLE_LATE_MS && others.lateMs < NOTABLE_LATE_MS &&
          mic.lostMs == 0L && others.lostMs == 0L) return null
      return "page audio ${seconds}s mic late=${mic.lateMs}ms lost=${mic.lostMs}ms " +
        "peak=${mic.peakMs}ms others late=${others.lateMs}ms lost=${others.lostMs}ms " +
        "peak=${others.peakMs}ms"
    }

    /** Decode base64 back into 16-bit little-endian PCM. */
    fun decode(base64: String): ShortArray {
      val bytes = Base64.getDecoder().decode(base64)
      // An odd trailing byte is dropped; the low byte is masked and the high byte keeps its sign,
      // so bytes 0x34 0x12 give 0x1234.
      return ShortArray(bytes.size / 2) { i ->
        (((bytes[i * 2].toInt() and 0xff) or (bytes[i * 2 + 1].toInt() shl 8))).toShort()
      }
    }
  }
}
