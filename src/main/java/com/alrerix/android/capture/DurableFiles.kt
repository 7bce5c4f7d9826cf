/*
 * Writes Properties to a sibling ".pending" file, syncs it to storage, then renames it over the
 * target, so readers see either the whole old file or the whole new one. copy streams into a file
 * in 32 KiB reads, syncs every mebibyte and stops when the thread is interrupted.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * File helpers that sync written data to storage. Properties are replaced atomically,
 * and an interrupted copy leaves its partial file in place.
 */
object DurableFiles {
    private const val SYNC_BYTES = 1_048_576L

    fun write(file: File, properties: Properties) {
        // Throws IllegalStateException when the parent is missing and cannot be created.
        file.parentFile!!.also { parent ->
            check(parent.isDirectory || parent.mkdirs()) { "No se pudo crear el almacenamiento de captura" }
        }
        val next = File(file.parentFile, "${file.name}.pending")
        FileOutputStream(next).use { output ->
            properties.store(output, null)
            // The data is synced before the rename, so the target never points at unsynced
            // content.
            output.fd.sync()
        }
        // ATOMIC_MOVE throws when the file system cannot rename atomically, and the pending file
        // is left behind.
        Files.move(
            next.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun read(file: File): Properties = Properties().apply { FileInputStream(file).use { load(it) } }

    /** Copies the stream, syncing every SYNC_BYTES and stopping when the thread is interrupted. */
    fun copy(input: InputStream, destination: File) {
        FileOutputStream(destination).use { output ->
            val buffer = ByteArray(32 * 1024)
            var sinceSync = 0L
            while (true) {
                // Checked before every read; use closes the destination without deleting it, so
                // the partial copy stays.
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedIOException(tr("Importación interrumpida. Conservamos la copia parcial", "Import interrupted. The partial copy is kept"))
                }
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                sinceSync += read
                // With full 32 KiB reads, the 32nd read reaches 1,048,576 bytes, which triggers a
                // sync and resets the count.
                if (sinceSync >= SYNC_BYTES) {
                    output.fd.sync()
                    sinceSync = 0
                }
            }
            // The final sync covers the last bytes that stayed below the threshold.
            output.fd.sync()
        }
    }
}
