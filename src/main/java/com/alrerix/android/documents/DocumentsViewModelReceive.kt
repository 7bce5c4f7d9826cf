/*
 * Receives incoming document URIs, rejects the app's own, and describes the rest on the IO
 * dispatcher. Shares also drop WhatsApp stickers and anything past the first 20, with one combined
 * warning. Shared text-named items go to shareTexts and the rest to show.
 */
package com.alrerix.android.documents

import android.net.Uri
import com.alrerix.android.flows.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DocumentsViewModel.receiveDocs(
    uris: List<Uri>,
    from: DocOrigin,
    folder: String?,
    preferred: DocChoice,
) {
    val own = uris.filter { ownUri(it) }
    if (own.isNotEmpty()) fail(tr(
        "Los archivos de la propia app no se abren desde aquí.",
        "The app's own files are not opened from here."))
    val described = withContext(Dispatchers.IO) { describeNewDocs(uris, own) }
    // WhatsApp stickers in a share are counted and left out.
    val stickers = if (from == DocOrigin.SHARE) described.count { it.name.whatsappSticker() } else 0
    val kept = if (stickers > 0) described.filterNot { it.name.whatsappSticker() } else described
    val shared = if (from == DocOrigin.SHARE) kept.take(20) else kept
    // For example, 23 kept shares give 20 shared and 3 dropped whose names are listed; with 20 or
    // fewer, dropped is null and no notice is added.
    val dropped = if (from == DocOrigin.SHARE) kept.drop(20).ifEmpty { null } else null
    // Both notices go out as one warn call joined by a space, and nothing is warned when neither
    // applies.
    listOfNotNull(
        stickers.takeIf { it > 0 }?.let { n ->
            if (n == 1) tr("1 sticker no se importó.", "1 sticker was not imported.")
            else tr("{0} stickers no se importaron.", "{0} stickers were not imported.", n)
        },
        dropped?.let {
            tr(
                "Se importaron los primeros {1} archivos. Quedaron fuera: {0}.",
                "The first {1} files came in. Left out: {0}.",
                it.joinToString(", ") { d -> d.name }, 20)
        },
    ).takeIf { it.isNotEmpty() }?.let { warn(it.joinToString(" ")) }
    // Shared text files go to shareTexts; everything else is shown as documents.
    val (texts, files) = if (from == DocOrigin.SHARE) shared.partition { it.name.sharedTextName() }
        else emptyList<IncomingDoc>() to shared
    if (texts.isNotEmpty()) shareTexts(texts)
    // Non-share origins skip the partition, so every item is shown as a document.
    if (files.isNotEmpty()) show(files, from, folder, emptyMap(), preferred)
}

/** WhatsApp shares its stickers as files named STK-<date>-WA<n>.webp. */
private fun String.whatsappSticker(): Boolean =
    startsWith("STK-") && endsWith(".webp", ignoreCase = true)

/** A shared file whose name marks it as plain or Markdown text, which is read on the phone. */
private fun String.sharedTextName(): Boolean = docType(this, null).kind == DocKind.LOCAL_TEXT
