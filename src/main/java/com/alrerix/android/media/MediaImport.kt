/*
 * Imports a file picked through a content URI into the capture store and returns the stored file
 * with its name and content type. copyToStorage is the main path. It resolves the name and MIME
 * type, and for a video it first tries to keep only the audio track through MediaExtractor and
 * VideoAudio. Otherwise, or when no usable track is found, it checks free space and streams the
 * whole file through CopyProgress into CaptureEngine.import. CopyProgress.finished runs after each
 * attempt, whether it returns or throws. Errors about space, unusable media and cancellation
 * propagate, while any other failure is reported to the store and yields null.
 */
package com.alrerix.android.media

import android.content.Context
import android.media.MediaExtractor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureEngine
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.NoSpaceForCopy
import com.alrerix.android.capture.TranscriptionProgress
import com.alrerix.android.flows.tr
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel

object MediaImport {
    /**
     * For a video whose audio was kept, displayName is the original video name and contentType is
     * the converted audio type.
     */
    data class Imported(val file: File, val displayName: String, val contentType: String)

    /**
     * Delegates unchanged to copyToStorage, so it has the same null and exception behaviour.
     */
    fun copyToCache(context: Context, uri: Uri): Imported? = copyToStorage(context, uri)

    /**
     * Reads DISPLAY_NAME from the first row, and returns null when the query gives no cursor, no
     * rows or no such column.
     */
    fun displayName(context: Context, uri: Uri): String? {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return null
    }

    /// Clasifica el archivo elegido por nombre y por tipo MIME.
    fun archiveKind(context: Context, uri: Uri): ArchiveImport.Kind? =
        ArchiveImport.kindOf(
            displayName(context, uri) ?: "",
            context.contentResolver.getType(uri),
        )

    /**
     * Each stream or channel call reopens the URI, while name is resolved once when the object is
     * created.
     */
    fun archiveSource(context: Context, uri: Uri): ArchiveImport.Source = object : ArchiveImport.Source {
        override val name: String = displayName(context, uri) ?: "archivo"

        override fun stream() = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("No se pudo abrir el archivo")

        // Con un descriptor de tamaño conocido se devuelve un canal; si no, null.
        override fun channel(): FileChannel? {
            val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
            // A negative statSize means the size is unknown, so the descriptor is closed here
            // because no channel will own it.
            if (descriptor.statSize < 0) {
                descriptor.close()
                return null
            }
            // The AutoCloseInputStream takes ownership of the descriptor and closes it when it is
            // itself closed.
            return ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel
        }
    }

    fun copyToStorage(context: Context, uri: Uri): Imported? {
        val runtime = CaptureRuntime.get(context)
        val store = runtime.store
        return try {
            val resolver = context.contentResolver
            val displayName = displayName(context, uri) ?: "audio.bin"
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // If this throws anything other than the rethrown types, the catch below reports it
            // and returns null.
            val ownerId = CaptureRuntime.requireOwner(context)
            // When videoAudio returns null (no descriptor, unknown size or no usable track),
            // execution falls through and the whole video file is copied.
            if (AudioTrackExtractor.isVideo(mime, displayName)) {
                try {
                    videoAudio(context, store, ownerId, uri, displayName)?.let { return it }
                } finally {
                    // El progreso se cierra en cualquier salida.
                    CopyProgress.finished()
                }
            }
            // A null total skips the space check in requireSpace and is passed to
            // CopyProgress.track as an unknown size.
            val total = size(context, uri)
            requireSpace(store, total)
            val staged = try {
                CaptureEngine(store).import(
                    ownerId,
                    CaptureKind.FILE,
                    displayName,
                    mime,
                    {
                        // El flujo pasa por el progreso de copia.
                        val stream = resolver.openInputStream(uri)
                            ?: throw IllegalArgumentException("No se pudo abrir el archivo compartido")
                        CopyProgress.track(displayName, total, stream)
                    },
                )
            } finally {
                CopyProgress.finished()
            }
            val (session, chunk) = staged
            Imported(store.original(session, chunk), displayName, mime)
        } catch (error: UnusableMedia) {
            throw error
        } catch (error: NoSpaceForCopy) {
            throw error
        } catch (error: CopyProgress.Cancelled) {
            throw error
        } catch (error: Exception) {
            // The issue text embeds error.message, which shows as "null" when the exception has no
            // message.
            store.report(
                CaptureIssue(
                    "No se pudo importar el audio. ${error.message}",
                    CaptureAction.IMPORT_AGAIN,
                ),
            )
            null
        }
    }

    // El tamaño declarado por el proveedor o, si falta, el de la tabla.
    // `null` solo si ninguno lo revela.
    private fun size(context: Context, uri: Uri): Long? {
        // A negative statSize, or any exception while opening, counts as no declared size.
        val declared = try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize.takeIf { n -> n >= 0 } }
        } catch (error: Exception) {
            null
        }
        if (declared != null) return declared
        return try {
            // Column 0 is SIZE, the only projected column, and a null cell gives null.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
        } catch (error: Exception) {
            null
        }
    }

    internal fun requireSpace(store: CaptureStore, bytes: Long?) {
        if (bytes == null) return
        // COPY_RESERVE is 64 shl 20 = 67108864 bytes. For example, 100 MiB of bytes needs 164 MiB;
        // with 150 MiB free, it throws NoSpaceForCopy with 14 MiB (14680064).
        val needed = bytes + COPY_RESERVE
        val free = store.root.usableSpace
        if (free < needed) throw NoSpaceForCopy(needed - free)
    }

    /// Margen que se exige libre además de lo que mide la copia.
    private const val COPY_RESERVE = 64L shl 20

    /// Guarda la pista de audio de un video como chunk de audio; `null` si no
    /// hay una pista utilizable.
    private fun videoAudio(
        context: Context,
        store: CaptureStore,
        owner: String,
        uri: Uri,
        name: String,
    ): Imported? {
        // Las pistas se leen del descriptor abierto.
        val descriptor = try {
            // An open failure returns null, so copyToStorage falls back to copying the whole file.
            context.contentResolver.openFileDescriptor(uri, "r")
        } catch (error: Exception) {
            null
        } ?: return null
        return descriptor.use { pfd ->
            if (pfd.statSize < 0) return null
            // The same lambda is later passed to VideoAudio.write, so it depends on the descriptor
            // staying open until the write ends inside this use block.
            val source: (MediaExtractor) -> Unit = { it.setDataSource(pfd.fileDescriptor, 0, pfd.statSize) }
            val extractor = MediaExtractor()
            val track = try {
                source(extractor)
                VideoAudio.track(extractor)?.takeIf { candidate ->
                    // Sin muxer, la pista solo sirve si hay decodificador.
                    val muxing = VideoAudio.output(candidate.mime).muxer != null
                    // A track is kept if its output type has a muxer or its format is decodable.
                    muxing || VideoAudio.decodable(extractor.getTrackFormat(candidate.index))
                }
            } catch (error: IOException) {
                null
            } catch (error: IllegalArgumentException) {
                null
            } finally {
                extractor.release()
            }
            if (track == null) return null
            val output = VideoAudio.output(track.mime)
            // Se comprueba el espacio antes de crear el chunk.
            val needed = VideoAudio.estimate(track, output)
            // The margin is 2 shl 20 = 2 MiB. This IOException is not NoSpaceForCopy, so
            // copyToStorage reports it and returns null.
            if (store.root.usableSpace < needed + (2L shl 20)) {
                throw IOException(
                    tr(
                        "No hay espacio libre para guardar el audio de este video",
                        "There is no free space to keep the audio of this video",
                    ),
                )
            }
            // For example, "clip.mp4" gives base "clip". ".mp4" has an empty stem, so the base
            // becomes "video".
            val base = File(name).nameWithoutExtension.ifBlank { "video" }
            val chunk = "$base.${output.extension}"
            val staged = CaptureEngine(store).importWritten(
                owner,
                CaptureKind.FILE,
                chunk,
                output.contentType,
            ) { session, entry ->
                // Progreso del muxeado; a la transcripción se le informa una vez
                // por segundo.
                CopyProgress.begin(name, null)
                // Starting at -1 makes the first callback always report. After that, done divided
                // by 1_000_000 is reported only when it changes, so 1_900_000 then 2_000_000
                // reports 1 and then 2.
                var seconds = -1
                VideoAudio.write(source, track, store.directory(session.id), entry.id) { done, total ->
                    CopyProgress.step(name, done, total)
                    val s = (done / 1_000_000).toInt()
                    if (s != seconds) {
                        seconds = s
                        TranscriptionProgress
                            .report(session.id, TranscriptionProgress.Phase.PREPARING,
                                seconds, (total / 1_000_000).toInt(), entry.id)
                    }
                }.let { (file, converted) ->
                    entry.copy(originalName = file.name, contentType = converted.contentType)
                }
            }
            val (session, converted) = staged
            Imported(store.original(session, converted), name, converted.contentType)
        }
    }
}
