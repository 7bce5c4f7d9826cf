/*
 * Keeps photos headed for notes in a private folder until they have been written into their note.
 * Each photo has a sidecar named after it plus ".json" that holds the owner, the note, an optional
 * place and, once uploaded, the url and size. A photo is pending only while its sidecar exists and
 * the photo is non-empty. newShot, copy and keep create photos and sidecars, and pending lists
 * what waits. send uploads a photo and writes it into its note under a process-wide mutex, and
 * sendWaiting throttles passes of sendPending over all pending photos.
 */
package com.alrerix.android.documents

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.flows.tr
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Photos bound for notes. Each photo lives in the app's files next to a
 * JSON sidecar holding its owner, note and place, and stays on the phone
 * until it has been written into its note.
 */
object NotePhotos {

    /** A shot whose file is still empty after this long was abandoned; sweep it. */
    private const val ABANDONED_SHOT_MS = 60L * 60L * 1000L

    /** A photo still on the phone and what its note needs to receive it. */
    data class Kept(
        val file: File,
        val owner: String,
        val note: String,
        val place: NotePlace?
    )

    private fun dir(context: Context): File = File(context.filesDir, "note-photos")

    /**
     * Sidecar path is the photo path plus ".json", so "a.jpg" pairs with "a.jpg.json"; pending
     * reverses this with removeSuffix.
     */
    private fun info(file: File): File = File(file.path + ".json")

    /** Creates a file for the camera to write into and the uri it is shared
     *  under. The sidecar is written up front, before the shot is taken. */
    fun newShot(context: Context, note: String, place: NotePlace?): Pair<File, Uri> {
        val folder = dir(context).apply { mkdirs() }
        val file = File(folder, "${UUID.randomUUID()}.jpg")
        val authority = context.packageName + ".note-exports"
        val uri = FileProvider.getUriForFile(context, authority, file)
        /**
         * Throws when signed out. The photo file is still empty here, so pending skips it until
         * the camera writes, and sweeps it after an hour if nothing arrives.
         */
        record(context, file, note, place)
        return file to uri
    }

    /**
     * Deletes the photo and its sidecar; a missing file is simply not deleted, so this also clears
     * an orphaned sidecar.
     */
    fun discard(file: File) {
        file.delete()
        info(file).delete()
    }

    /** Copy a picked photo into our folder. */
    fun copy(context: Context, uri: Uri): File {
        // An unknown or missing type falls back to "jpg".
        val ext = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "jpg"
        val folder = dir(context).apply { mkdirs() }
        val file = File(folder, "${UUID.randomUUID()}.$ext")
        // The output file is opened only once the input stream exists. No sidecar is written, so
        // the copy is not pending until keep is called.
        context.contentResolver.openInputStream(uri)
            ?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: throw IllegalArgumentException("image_unreadable")
        return file
    }

    /** Refuses an empty file. [alt], when given, is used instead of the
     *  generic word for the photo. */
    fun keep(
        context: Context,
        file: File,
        note: String,
        place: NotePlace?,
        alt: String? = null
    ): Kept {
        check(file.length() > 0) { "photo_empty" }
        // The owner returned by record is the one stored in the sidecar, so Kept and sidecar
        // agree.
        return Kept(file, record(context, file, note, place, alt), note, place)
    }

    /** Writes the sidecar through a .part file and a rename; returns the owner. */
    private fun record(
        context: Context,
        file: File,
        note: String,
        place: NotePlace?,
        alt: String? = null
    ): String {
        val owner = CaptureRuntime.owner(context)
            ?: throw ConvertException(ConvertFailure.SignedOut)
        val info = JSONObject().put("owner", owner).put("note", note).apply {
            if (alt != null) put("alt", alt)
            place?.let {
                put("place", JSONObject().put("slot", it.slot).put("anchor", it.anchor)
                    .put("baseHash", it.baseHash))
            }
        }
        // The JSON goes to a .part file first and is then renamed, so a reader never sees a
        // half-written sidecar. If the rename fails, the .part file stays and pending ignores it.
        val part = File(file.path + ".json.part")
        part.writeText(info.toString())
        if (!part.renameTo(info(file))) error("photo_info")
        return owner
    }

    /** Photos of the signed-in owner still waiting to be sent, oldest first;
     *  none while signed out. Sweeps abandoned empty shots as it looks. */
    fun pending(context: Context): List<Kept> {
        val owner = CaptureRuntime.owner(context) ?: return emptyList()
        val now = System.currentTimeMillis()
        // Sweep pass: a sidecar last modified over 60 minutes ago whose photo is empty or missing
        // is discarded together with its photo.
        dir(context).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .onEach { record ->
                val photo = File(record.path.removeSuffix(".json"))
                if (photo.length() == 0L && now - record.lastModified() > ABANDONED_SHOT_MS) discard(photo)
            }
        // The folder is listed again after the sweep, keeping only photos with content and a
        // sidecar.
        return dir(context).listFiles { f ->
            !f.name.endsWith(".json") && !f.name.endsWith(".part") && info(f).isFile
                && f.length() > 0
        }.orEmpty().sortedBy { it.lastModified() }.mapNotNull { file ->
            val json = runCatching { JSONObject(info(file).readText()) }
                .getOrNull()?.takeIf { it.optString("owner") == owner } ?: return@mapNotNull null
            // Blank strings and negative anchors become null.
            val place = json.optJSONObject("place")?.let {
                NotePlace(
                    slot = it.optString("slot").takeIf { v -> v.isNotBlank() },
                    anchor = it.optInt("anchor", -1).takeIf { v -> v >= 0 },
                    baseHash = it.optString("baseHash").takeIf { v -> v.isNotBlank() }
                )
            }
            Kept(file, owner, json.getString("note"), place)
        }
    }

    /** Serializes sends across the process. */
    private val uploading = Mutex()

    /** One photo onto its note. Uploads it unless the sidecar already holds
     *  a url, writes it into its note, then deletes the local copy.
     *  Returns the first note id written. */
    suspend fun send(context: Context, kept: Kept): String = uploading.withLock {
        // Read under the lock, so two sends of the same photo cannot both upload.
        val info = JSONObject(info(kept.file).readText())
        // Uploads only when the sidecar has no url yet.
        val url = info.optString("url").ifBlank {
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(kept.file.extension) ?: "image/jpeg"
            val attachment = uploadAttachment(context, kept.file, kept.file.name, mime, kept.owner)
            check(attachment.url.isNotBlank()) { "photo_url_missing" }
            info.put("url", attachment.url).put("size", attachment.size)
            // keep the url so a later send does not upload again
            NotePhotos.info(kept.file).writeText(info.toString())
            attachment.url
        }
        // A blank or absent alt falls back to the translated word for photo.
        val alt = info.optString("alt").ifBlank { tr("Foto", "Photo") }
        // Writes a markdown image; mediaSizes maps the url to its size, 0 when none was
        // stored.
        val written = writeResult(
            context,
            title = alt,
            markdown = "![$alt]($url)",
            folderId = null,
            intoNote = kept.note,
            deliveryId = "photo:${kept.file.name}",
            mediaSizes = JSONObject().put(url, info.optLong("size")),
            place = kept.place
        )
        // Deleted only after writeResult returns. If it throws, the photo and a sidecar with its
        // url stay, so a retry skips the upload.
        kept.file.delete()
        NotePhotos.info(kept.file).delete()
        written.noteIds.first()
    }

    /** Time of the last pass started by [sendWaiting]. */
    private val lastTry = AtomicLong()
    /** Whether the storage-full notice has already been shown. */
    private val warnedFull = AtomicBoolean(false)

    /** Starts a pass at most once a minute, and only when something is pending. */
    suspend fun sendWaiting(context: Context) {
        val now = System.currentTimeMillis()
        val previous = lastTry.get()
        // lastTry starts at 0, so the first call passes. After a pass at second 0, a call at
        // second 30 returns early, while one at second 61 proceeds if something is pending.
        if (now - previous < 60_000 || pending(context).isEmpty()) return
        // Among concurrent callers reading the same previous, only the one whose compareAndSet
        // succeeds starts the pass.
        if (!lastTry.compareAndSet(previous, now)) return
        sendPending(context)
    }

    /** Tries every pending photo; a failed one stays on the phone and the
     *  pass goes on. Returns how many are still pending. */
    suspend fun sendPending(context: Context): Int {
        for (kept in pending(context)) {
            // Cancellation is rethrown so the coroutine stops rather than moving on to the next
            // photo.
            try { send(context, kept) } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (full: StorageFullException) {
                warnFull()
            } catch (error: Exception) {
                Log.w("NotePhotos", "Photo kept on the phone: ${error.message}")
            }
        }
        // Counted again after the pass, so failed photos are included.
        return pending(context).size
    }

    /** Shown once per process. */
    private fun warnFull() {
        // Only the first caller flips the flag and adds the notice.
        if (!warnedFull.compareAndSet(false, true)) return
        Notices.add(
            Notices.Level.WARNING,
            tr(
                "Tu espacio en la nube está lleno. Tus fotos se quedan en el teléfono y se suben cuando haya espacio.",
                "Your cloud space is full. Your photos stay on the phone and upload when there is room."
            )
        )
    }
}
