/*
 * Prepares a stored chunk's audio by selecting the original, a decoded copy or a PCM tail,
 * measuring its level, applying a gain and writing the result as 16-bit WAV parts. A properties
 * manifest that lists each part with its SHA-256 is written last and is the commit point. A later
 * call that finds it reloads and verifies those parts instead of redoing the work, and leftover
 * files from unfinished runs are deleted before a new run.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import java.io.File
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt

/** Turns a chunk into prepared parts, exactly once per chunk. */
class AudioPreparation(
  private val decode: (File, File) -> File,
) {
  /**
   * Holds the ordered part files, the measured level and the gain factor applied to every sample.
   */
  data class Prepared(val parts: List<File>, val level: AudioLevel, val gain: Double)

  /** Prepares the whole chunk, or its tail when [skip] is positive. */
  fun prepare(
    store: CaptureStore,
    session: CaptureSession,
    chunk: CaptureChunk,
    skip: Long = 0L,
  ): Prepared {
    /**
     * Tails can only be cut from PCM chunks, so other chunks must be prepared whole.
     */
    require(skip == 0L || chunk.pcm)
    val directory = store.directory(session.id)
    // A tail is kept apart from the whole chunk and from tails with another skip.
    val key = if (skip > 0L) "${chunk.id}.$skip" else chunk.id
    val manifest = File(directory, "$key.prepared")
    if (manifest.exists()) {
      val decoded = DurableFiles.read(manifest)
      require(decoded.getProperty("version") == "1") {
        tr(
          "La preparación requiere su versión original para reintentar sin duplicar la operación",
          "The preparation needs its original version to retry without repeating the operation",
        )
      }
      val prepared = (0 until decoded.getProperty("parts").toInt()).map {
        val name = decoded.getProperty("part.$it")
        // Rejects stored names that contain directory components, so every part resolves inside
        // the session directory.
        require(File(name).name == name)
        File(directory, name).also { file ->
          require(file.isFile && sha256(file) == decoded.getProperty("hash.$it")) {
            tr(
              "La copia preparada está incompleta. Conserva el original para recuperarla",
              "The prepared copy is incomplete. Keep the original to recover it",
            )
          }
        }
      }
      return Prepared(
        parts = prepared,
        level = AudioLevel(
          samples = decoded.getProperty("samples").toLong(),
          sumSquares = decoded.getProperty("squares").toDouble(),
          peak = decoded.getProperty("peak").toInt(),
        ),
        gain = decoded.getProperty("gain").toDouble(),
      )
    }
    // Partial decode files never become recovery state: the manifest is the commit point.
    discardLeftovers(directory, key)
    /**
     * The random suffix keeps this run's file names apart from earlier attempts, while every name
     * still starts with the key and a dash, which discardLeftovers matches.
     */
    val token = "$key-${UUID.randomUUID()}"
    val input = store.original(session, chunk)

    val selected = when {
      skip > 0L -> WavAudio.tail(
        input,
        File(directory, "$token.tail.wav"),
        skip,
      )

      chunk.pcm -> input
      else -> decode(input, File(directory, "$token.decoded.wav"))
    }
    val level = WavAudio.measure(selected)
    /**
     * A selection with no samples fails with IllegalArgumentException before any part is written.
     */
    require(level.samples > 0) {
      "El tramo no contiene audio. El original sigue guardado"
    }
    val format = WavAudio.format(selected)
    // Multi-channel PCM is folded down to mono before it is written out.
    val fold = chunk.pcm && format.channels > 1
    val target = if (fold) WavAudio.Format(format.rate, 1) else format
    val gain = WavAudio.gain(level)
    /**
     * Part size is counted in samples: 8 MiB of 16-bit samples, rounded down to whole frames. Mono
     * gives 4,194,304 and three channels give 4,194,303.
     */
    val blockLimit = 8_388_608 / (target.channels * 2) * target.channels
    val partsOut = mutableListOf<File>()
    var writer: WavAudio.Writer? = null
    var written = 0
    try {
      WavAudio.forEachBlock(selected) { raw, given ->
        val samples = if (fold) WavAudio.mono(raw, given, format.channels) else raw
        val count = if (fold) given / format.channels else given
        // Stop between blocks when the preparing thread is interrupted.
        if (Thread.currentThread().isInterrupted) {
          throw InterruptedIOException(
            tr("Preparación cancelada. El original sigue guardado", "Preparation canceled. The original is still saved"),
          )
        }
        for (i in 0 until count) {
          // Scaled samples are rounded and clamped to 16 bits, so 20000 at a gain of 2.0 becomes
          // 32767.
          samples[i] = (samples[i] * gain).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        var offset = 0
        while (offset < count) {
          if (writer == null) {
            val file = File(directory, "$token-${partsOut.size}.prepared.wav")
            partsOut += file
            writer = WavAudio.Writer(file, target.rate, target.channels, false)
            written = 0
          }
          // Fills the current part up to blockLimit, and a block that overflows it continues in a
          // fresh part on the next loop pass.
          val fit = min(count - offset, blockLimit - written)
          requireNotNull(writer).append(samples, offset, fit)
          written += fit
          offset += fit
          // Closing a full part here makes the next pass open the next numbered file.
          if (written == blockLimit) {
            writer?.close()
            writer = null
          }
        }
      }
    } finally {
      // Also closes a half-filled last part, both on a normal finish and when an exception such as
      // the interrupt escapes.
      writer?.close()
    }
    val properties = Properties()
    properties.setProperty("version", "1")
    properties.setProperty("parts", partsOut.size.toString())
    properties.setProperty("samples", level.samples.toString())
    properties.setProperty("squares", level.sumSquares.toString())
    properties.setProperty("peak", level.peak.toString())
    properties.setProperty("gain", gain.toString())
    partsOut.forEachIndexed { index, part ->
      properties.setProperty("part.$index", part.name)
      properties.setProperty("hash.$index", sha256(part))
    }
    /**
     * The manifest is written only after every part is complete, so a failed or interrupted run
     * leaves none and its files are discarded on the next call.
     */
    DurableFiles.write(manifest, properties)
    // Only a full preparation records the measured level on the chunk.
    if (skip == 0L) store.updateChunk(session.id, chunk.id) { it.copy(level = level) }
    return Prepared(partsOut, level, gain)
  }

  /**
   * Streams the file through SHA-256 and returns 64 lowercase hex characters, which are used both
   * to record parts and to verify them.
   */
  internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = it.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  companion object {
    fun discardLeftovers(directory: File, chunkId: String) {
      // Nothing is removed once a manifest exists, because its parts are then committed.
      if (File(directory, "${chunkId}.prepared").exists()) return
      directory.listFiles().orEmpty().filter {
        it.name.startsWith("${chunkId}-") && (
          it.name.endsWith(".decoded.wav") ||
            it.name.endsWith(".tail.wav") ||
            it.name.endsWith(".prepared.wav")
          )
      }.forEach { it.delete() }
    }
  }
}
