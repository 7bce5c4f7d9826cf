/*
 * Shares a document's file through a system chooser, opens the More and Report sheets by setting
 * the view model's sheet state, and draws one PDF page as a bitmap. The page is rendered off the
 * composition in an effect, and the result or a failure flag is fed back into state that the box
 * reads on recomposition.
 */
package com.alrerix.android.documents

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ShareChoice
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import java.util.concurrent.CancellationException

// Shares the document's file through the system chooser, if the model could provide one.
private fun shareDocument(model: DocumentsViewModel, view: DocView, context: Context) {
    // A null file means nothing is shared and no chooser appears.
    val file = model.shared(view.doc)
    if (file != null) {
        // Falls back to a wildcard type when the document has no mime, and grants read permission
        // so the receiving app can open the content URI.
        val intent = Intent(Intent.ACTION_SEND)
            .setType(view.doc.mime ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, fileUri(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(context, ShareChoice.chooser(context, intent, tr("Compartir", "Share")), model)
    }
}

private fun openMoreSheet(model: DocumentsViewModel, view: DocView) {
    model.setSheet(DocSheet.More(view))
}

private fun openReportSheet(model: DocumentsViewModel, view: DocView) {
    model.setSheet(DocSheet.Report(view))
}

// Renders one PDF page in the background and shows it at full width, or a notice if drawing failed.
@Composable
internal fun PdfBitmap(pages: PdfPages, index: Int, width: Int, modifier: Modifier) {
    val palette = LocalNotesPalette.current
    // Both states are keyed on pages, index and width, so changing any of them clears the old
    // bitmap and failure flag until the new render ends.
    var bitmap by remember(pages, index, width) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(pages, index, width) { mutableStateOf(false) }
    // The same keys restart the effect, which cancels a render still in progress.
    LaunchedEffect(pages, index, width) {
        try {
            bitmap = pages.render(index, width).asImageBitmap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Documents", "A PDF page was not drawn", e)
            failed = true
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // The local copy allows a smart cast, which the delegated state property does not.
        val current = bitmap
        if (current != null) {
            Image(
                bitmap = current,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
        if (failed) {
            NText(
                tr("No se pudo mostrar esta p\u00e1gina.", "This page could not be shown."),
                12,
                palette.ter,
            )
        }
    }
}
