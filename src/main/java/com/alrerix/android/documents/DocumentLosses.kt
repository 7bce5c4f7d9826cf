/*
 * Says what a conversion leaves behind, from a document's inspection: the notices written beside
 * an imported note, the one-line banner of the document view, and the notice for a table or deck
 * that was cut to the reading limits.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr

/** One sentence per thing the note does not keep as it is in the original; empty when nothing. */
fun losses(inspection: DocInspection): List<String> = listOfNotNull(
    if (inspection.images > 0) {
        if (inspection.images == 1) tr(
            "1 imagen no encontrada, el aviso se conserva.",
            "1 image not found, the notice is kept.",
        ) else tr(
            "{0} imágenes no encontradas, el aviso se conserva.",
            "{0} images not found, the notice is kept.",
            inspection.images,
        )
    } else null,
    if (inspection.tables > 0) tr("Las tablas entran como texto.", "Tables enter as text.") else null,
    if (inspection.comments || inspection.trackedChanges) tr(
        "Comentarios y control de cambios se quedan en el original.",
        "Comments and tracked changes stay in the original.",
    ) else null,
    if (inspection.macros) tr(
        "Las macros se quedan en el original y nunca se ejecutan.",
        "Macros stay in the original and never run.",
    ) else null,
)

/** The losses as one short line for the view's banner. */
fun shortLosses(inspection: DocInspection): String {
    val parts = listOfNotNull(
        if (inspection.images > 0) tr("imágenes", "images") else null,
        if (inspection.tables > 0) tr("tablas", "tables") else null,
        if (inspection.comments || inspection.trackedChanges) tr("comentarios", "comments") else null,
        if (inspection.macros) tr("macros", "macros") else null,
    )
    return tr("No todo entra igual: {0}.", "Not everything comes in as it is: {0}.", parts.joinToString(", "))
}

/** The notice for content cut to the reading limits, or null when nothing was cut. */
fun tableCutNotice(cut: Boolean): String? =
    if (!cut) null
    else tr(
        "Era demasiado grande y solo entró su primera parte.",
        "It was too large and only its first part came in.",
    )
