/*
 * The outcome of one Drive picker selection, and the sentence that reports what was left out.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr

/** Downloaded [groups], [skipped] items and the names of folders that held nothing ([empty]). */
data class DrivePick(
    val groups: List<DriveGroup>,
    val skipped: List<DriveSkipped>,
    val empty: List<String>,
)

/** What the pick left out, in one notice, or null when nothing was. */
fun driveLeftOut(pick: DrivePick): String? {
    val parts = DriveSkip.values().mapNotNull { reason ->
        val names = pick.skipped.filter { it.reason == reason }.map { it.name }
        if (names.isEmpty()) return@mapNotNull null
        val list = names.joinToString(", ")
        when (reason) {
            DriveSkip.NO_ACCESS -> tr("Sin acceso: {0}.", "No access: {0}.", list)
            DriveSkip.TOO_LARGE -> tr("Demasiado grandes: {0}.", "Too large: {0}.", list)
            DriveSkip.SUBFOLDER -> tr("Subcarpetas no importadas: {0}.", "Subfolders not imported: {0}.", list)
            DriveSkip.UNSUPPORTED -> tr("Formato no admitido: {0}.", "Unsupported format: {0}.", list)
            DriveSkip.OVER_LIMIT -> tr("Pasan del límite de la carpeta: {0}.", "Over the folder limit: {0}.", list)
        }
    } + listOfNotNull(
        pick.empty.takeIf { it.isNotEmpty() }?.let {
            tr("Carpetas sin archivos: {0}.", "Folders without files: {0}.", it.joinToString(", "))
        },
    )
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
