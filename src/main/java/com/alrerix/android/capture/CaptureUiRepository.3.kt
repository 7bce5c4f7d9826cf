/*
 * Connects the capture screens to the local capture rows and the capture store. It works out chunk
 * durations, keeps settings, drafts and per-capture metadata, moves captures into and out of the
 * trash, purges them, and imports picked files or archive entries as file captures. Nearly every
 * write first calls checkOwner, and trash, purge and importIndex run under the ADMIT lock so their
 * checks and edits see the same rows. Both import paths take one ImportIndex snapshot and pass it
 * to admitImport for each new session, and both close their BatchCopy in a finally block.
 */
package com.alrerix.android.capture

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.alrerix.android.local.CaptureSetting
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.media.ArchiveImport
import com.alrerix.android.media.MediaImport
import com.alrerix.android.media.UnusableMedia
import java.io.File
import org.json.JSONObject

class CaptureUiRepository(
  private val context: Context,
  private val local: LocalCaptureUiStore,
  private val runtime: CaptureRuntime,
  private val wake: () -> Unit,
) {
  /**
   * Playback length of a chunk in milliseconds, taken from its level record, its prepared WAV
   * parts or its container metadata.
   */
  private fun duration(session: CaptureSession, chunk: CaptureChunk): Long {
    // Link chunks have no local audio, so their duration is zero.
    if (LinkSource.isLink(chunk)) return 0
    val prepared = File(runtime.store.directory(session.id), "${chunk.id}.prepared")
    // A recorded capture being retranscribed, with no prepared parts yet, is timed from its level
    // record at 16 kHz: 480,000 samples give 30,000 ms.
    val retranscribing = !chunk.pcm && chunk.level != null && session.kind in RECORDED && session.source?.startsWith("retranscription:") == true && !prepared.exists()
    if (retranscribing) return chunk.level!!.samples * 1000L / 16_000L
    // The level record counts samples at the original file's rate.
    if (chunk.pcm && chunk.level != null) return chunk.level!!.samples * 1000L / WavAudio.format(runtime.store.original(session, chunk)).rate
    // Prepared parts are timed from their data bytes after the 44-byte WAV header, divided by the
    // frame size. For example, a stereo 44,100 Hz part of 1,764,044 bytes gives 1,764,000 / 4 =
    // 441,000 frames, which is 10,000 ms. A missing or unreadable part count sums to zero.
    if (!chunk.pcm && prepared.exists()) {
      val parts = DurableFiles.read(prepared)
      val count = parts.getProperty("parts")?.toIntOrNull() ?: 0
      // Part names must be plain file names inside the session directory.
      return (0 until count).sumOf {
        val name = parts.getProperty("part.$it")
        // A name that includes any directory part fails this require and throws
        // IllegalArgumentException.
        require(File(name).name == name)
        val file = File(runtime.store.directory(session.id), name)
        val format = WavAudio.format(file)
        (file.length() - 44).coerceAtLeast(0) / (format.channels * 2) * 1000L / format.rate
      }
    }
    // A PCM chunk without a level record reports zero rather than reading metadata.
    if (chunk.pcm) return 0
    // For other files the duration comes from container metadata. Any RuntimeException is logged
    // and gives zero, and the retriever is released on every path.
    return MediaMetadataRetriever().run {
      try {
        setDataSource(runtime.store.original(session, chunk).absolutePath)
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
      } catch (failed: RuntimeException) { Log.w("CaptureUi", "Audio duration unavailable", failed); 0L } finally { release() }
    }
  }

  fun setting(key: String, value: String) = local.db.durable { checkOwner(); local.dao.putSetting(CaptureSetting(key, value)) }

  /** Keeps the chosen finish options in the capture's metadata. */
  fun keepFinishChoices(id: String, choices: JSONObject) =
    metadata(id) { it.put("finishChoices", choices.toString()) }

  /**
   * Returns null when the row is missing, the key is blank, or the stored text is not valid JSON.
   */
  fun finishChoices(id: String): JSONObject? = local.dao.row(id)
    ?.let { JSONObject(it.metadata).optString("finishChoices").takeIf(String::isNotBlank) }
    ?.let { runCatching { JSONObject(it) }.getOrNull() }

  /**
   * Parses the row's metadata JSON, lets change alter it, and writes it back serialized inside
   * local.edit.
   */
  fun metadata(id: String, change: (JSONObject) -> Unit) {
    checkOwner()
    local.edit(id) { row ->
      val meta = JSONObject(row.metadata)
      change(meta)
      row.copy(metadata = meta.toString())
    }
  }

  fun draft(key: String, text: String) =
    // The text goes through putText; the setting keeps only the reference it returns.
    local.db.durable { checkOwner(); local.dao.putSetting(CaptureSetting(key, local.putText(text))) }

  /**
   * A missing setting gives an empty string, not null.
   */
  fun draftText(key: String): String = local.dao.setting(key)?.value?.let(local::text).orEmpty()
  /**
   * The notes text is stored first, and its reference is written under notesRef in the same
   * durable block.
   */
  fun meetingNotes(id: String, text: String) = local.db.durable { checkOwner(); val ref = local.putText(text); metadata(id) { it.put("notesRef", ref) } }

  fun trash(id: String, value: Boolean) =
    // Refused while the capture is still recording or has chunks in transcription or waiting to upload.
    synchronized(ADMIT) {
    checkOwner()
    val session = runtime.store.get(id)
    // If any condition fails, check throws IllegalStateException and the row is left as it was.
    check(session.owner == owner && session.state != CaptureState.RECORDING && session.state != CaptureState.PAUSED && session.chunks.none { it.state == ChunkState.TRANSCRIBING || it.state == ChunkState.PENDING_UPLOAD })
    // Restoring a card with a scheduled cancellation deletion also stamps cancelledAt with the current time.
    local.edit(id) {
      when {
        // This applies only when cancelledDeletesAt finds a value in the row.
        !value && cancelledDeletesAt(it) != null ->
          it.copy(trashed = false, metadata = JSONObject(it.metadata).put("cancelledAt", System.currentTimeMillis()).toString())
        else -> it.copy(trashed = value)
      }
    }
    // Trashing a capture that still has queued operations wakes the queue.
    if (value && local.dao.pending().any { it.captureId == id }) wake()
  }

  /** Irreversible: deletes a trashed capture's stored files and its local row. */
  fun purge(id: String) {
    // Owner check, store delete, then local row, all under one lock.
    synchronized(ADMIT) {
      checkOwner()
      // An unknown id throws IllegalArgumentException. A capture that is not in the trash, or
      // still has pending operations, throws IllegalStateException.
      val row = requireNotNull(local.dao.row(id))
      check(row.trashed)
      check(local.dao.pending().none { it.captureId == id })
      // The stored files are deleted before the local row is removed.
      runtime.store.delete(id, owner, true)
      local.db.durable { local.dao.remove(id) }
    }
  }
  fun archiveListing(uri: Uri): ArchiveImport.Listing {
    checkOwner()
    // An archive whose kind is not recognized is refused with an ArchiveError before anything is
    // listed.
    val kind = MediaImport.archiveKind(context, uri) ?: throw ArchiveImport.ArchiveError("Ese formato de archivo comprimido no se puede abrir.")
    return ArchiveImport.list(MediaImport.archiveSource(context, uri), kind)
  }

  /** Extracts the chosen archive entries and admits each one as a file capture, returning their ids. */
  fun importArchive(uri: Uri, listing: ArchiveImport.Listing, chosen: List<ArchiveImport.Entry>): List<String> {
    checkOwner()
    val ids = mutableListOf<String>()
    val index = importIndex() // one snapshot for the whole archive, not one per file
    // One batch for the whole extract, whatever the entry count; ended in a finally.
    val batch = com.alrerix.android.net.BatchCopy.started(context, chosen.size)
    try {
    ArchiveImport.extract(
      com.alrerix.android.media.MediaImport.archiveSource(context, uri), listing, chosen, ) { entry, input ->
    checkOwner()
    // Each entry needs its own size plus 512 MiB of free space.
    if (runtime.store.root.usableSpace < entry.size + 536_870_912L) {
      throw ArchiveImport.ArchiveError(
        "No hay espacio libre suficiente para descomprimir «${entry.fileName}».",
      )
    }
    // The MIME type comes from the lowercased text after the last dot. A name with no dot uses the
    // whole name, and an unknown type falls back to octet-stream.
    val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
      entry.fileName.substringAfterLast('.').lowercase(),
    ) ?: "application/octet-stream"
    // Only the session is used from the pair that import returns.
    val session = CaptureEngine(runtime.store).import(owner, CaptureKind.FILE, entry.fileName, type, { input }).first
    // Each admitted entry is checked against the same index snapshot taken before extraction
    // began.
    ids += admitImport(session, entry.fileName, index)
    com.alrerix.android.net.UsageEvents.imported(com.alrerix.android.net.UsageEvents.media(type, entry.fileName), "picker")
    }
    } finally { com.alrerix.android.net.BatchCopy.ended(context, batch) }
    return ids
  }

  /**
   * Copies each picked file into storage and admits it as a file capture, returning the new ids.
   * Files that cannot be used are passed to [refused] and skipped.
   */
  fun import(uris: List<Uri>, refused: (UnusableMedia) -> Unit = {}): List<String> {
    checkOwner()
    // Built when the first file is admitted, then shared by the rest of the batch.
    val index = lazy { importIndex() }
    // Progress is reported per file when more than one file is picked.
    val batch = com.alrerix.android.net.BatchCopy.started(context, uris.size)
    return try {
    val ids = mutableListOf<String>()
    uris.forEachIndexed { position, uri ->
      checkOwner()
      if (uris.size > 1) com.alrerix.android.capture.CopyProgress.file(position + 1, uris.size)
      // A null copy becomes an IllegalArgumentException, which is not caught here and ends the
      // whole batch. UnusableMedia skips only the current file.
      val copied = try {
        com.alrerix.android.media.MediaImport.copyToStorage(context, uri) ?: throw IllegalArgumentException("import_failed")
      } catch (refusal: UnusableMedia) {
        // Reported to the caller instead of being dropped silently.
        refused(refusal)
        return@forEachIndexed
      }
      val imported = requireNotNull(runtime.store.find(copied.file))
      // The stored session must belong to the current owner, otherwise IllegalArgumentException is
      // thrown.
      require(imported.first.owner == owner)
      ids += admitImport(imported.first, copied.displayName, index.value)
      com.alrerix.android.net.UsageEvents.imported(
        com.alrerix.android.net.UsageEvents.media(copied.contentType, copied.displayName), "picker",
      )
    }
    ids
    } finally {
      // The nested finally makes BatchCopy.ended run even if filesDone throws.
      try {
        com.alrerix.android.capture.CopyProgress.filesDone()
      } finally {
        com.alrerix.android.net.BatchCopy.ended(context, batch)
      }
    }
  }

  fun importIndex(): ImportIndex {
    // The rows are read once under the admission lock.
    synchronized(ADMIT) {
      checkOwner()
      // Keeps the owner's untrashed FILE rows that are not yet transcribed, after passing them
      // through printOlderFiles. It groups their ids by content identity, oldest first within each
      // key, in a LinkedHashMap. The blank key is removed, so rows without a content identity are
      // never matched.
      return ImportIndex(
        local.dao.rows().filter { it.owner == owner }
          .let(::printOlderFiles)
          .filter { it.kind == "FILE" && !it.trashed && !com.alrerix.android.capture.RepeatedFiles.transcribed(it) }
          .sortedBy { it.createdAt }
          .groupByTo(LinkedHashMap(), { com.alrerix.android.capture.RepeatedFiles.content(it) }, { it.id })
          .apply { remove("") },
      )
    }
  }

  /** Ids of the owner's untrashed, untranscribed file captures, keyed by their content identity. */
  class ImportIndex(internal val waiting: Map<String, List<String>>)
}
