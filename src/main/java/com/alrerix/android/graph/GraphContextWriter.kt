/*
 * Exports a graph context scope to Downloads in one of two ways. FILES writes one Markdown file
 * per node into a dated folder, then a JSON topology file. Every other format streams a single
 * artifact through saveStreamToDownloads. Note and transcription bodies are resolved through a
 * NotesRepository session, and a missing body aborts the export with a bodies_missing error.
 * Progress is reported as a running count of processed nodes, and each saved file is appended to
 * the caller's written list as soon as it is stored.
 */
package com.alrerix.android.graph

import android.content.Context
import android.os.Environment
import com.alrerix.android.flows.tr
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.ExportPayload
import com.alrerix.android.ui.PdfPageBudget
import com.alrerix.android.ui.PdfPages
import com.alrerix.android.ui.SavedExport
import com.alrerix.android.ui.docxParagraphs
import com.alrerix.android.ui.exportBaseName
import com.alrerix.android.ui.graphKindLabel
import com.alrerix.android.ui.noteMarkdown
import com.alrerix.android.ui.pdfText
import com.alrerix.android.ui.readableText
import com.alrerix.android.ui.saveStreamToDownloads
import com.alrerix.android.ui.saveToDownloads
import com.alrerix.android.ui.writeDocx
import java.io.OutputStreamWriter
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Writes a graph context either as one Markdown file per element plus a JSON topology,
// or as a single document streamed to Downloads in the chosen format.
internal class GraphContextWriter(
    private val context: Context,
    private val scope: GraphContextScope,
    private val format: GraphContextFormat,
    private val progress: (completed: Int) -> Unit,
) {
    /**
     * Maps relation types from GraphTopology.relation to localized labels. "title" is the key
     * GraphContextText passes for its relations sub-heading, and any unknown type falls back to
     * Content.
     */
    private fun relationLabel(relation: String): String = when (relation) {
        "wikilink", "internal-reference" -> tr("Enlace", "Link")
        "tag" -> tr("Etiqueta", "Tag")
        "entity" -> tr("Vínculo", "Link")
        "title" -> tr("Relaciones", "Relations")
        else -> tr("Contenido", "Content")
    }

    // Resolves a note's local Markdown body; null when the note or its body is not available.
    private fun body(session: NotesRepository.Session, remoteId: String): String? {
        // A remote id is translated to its local id when a mapping exists; otherwise the id is
        // used as the local id unchanged.
        val id = session.store.dao.localMapping("note", remoteId)?.localId ?: remoteId
        val row = session.store.dao.note(id) ?: return null
        // A row that has a remote id but no bodyRef is opened through NotesRepository.open before
        // the local note is read.
        if (row.bodyRef == null && row.remoteId != null) NotesRepository.open(context, id, session)
        val note = NotesRepository.localNote(session, id)
        // A null or false bodyAvailable both yield null, which callers treat as a missing body.
        if (note?.bodyAvailable != true) return null
        return note.content?.let(::noteMarkdown)
    }

    private fun element(index: Int, body: String?, level: Int): String =
        GraphContextText.element(scope, index, body, ::graphKindLabel, ::relationLabel, level)

    /**
     * Returns the artifact to report and, only for FILES, the folder path under Downloads;
     * single-file formats return null as the second value.
     */
    suspend fun write(written: MutableList<SavedExport>): Pair<SavedExport, String?> {
        val session = NotesRepository.session(context)
        val heading = tr("Contexto de «{0}»", "Context of “{0}”", scope.title)
        if (format == GraphContextFormat.FILES) {
            // One dated folder per export.
            val folder = "Alrerix/${exportBaseName("${scope.title} ${LocalDate.now()}")}"
            // The names list is parallel to scope.nodes and is read by node index.
            val names = graphContextFileNames(scope) { exportBaseName(it) }
            var missing = 0
            var export: SavedExport? = null
            scope.nodes.forEachIndexed { index, node ->
                currentCoroutineContext().ensureActive()
                val body = if (node.kind == GraphKind.Note || node.kind == GraphKind.Transcription) {
                    body(session, node.rawId).also { if (it == null) missing++ }
                } else {
                    null
                }
                // The check runs right after each body lookup, so the first missing body throws
                // with a count of 1. Files saved before that point stay in written.
                if (missing > 0) error("bodies_missing:$missing")
                val saved = saveToDownloads(
                    context, names[index], ExportPayload(element(index, body, 1).toByteArray(), "md", "text/markdown"), folder,
                )
                export = saved
                written += saved
                // Progress is 1-based and counts saved Markdown files only; the topology JSON is
                // not counted.
                progress(index + 1)
            }
            currentCoroutineContext().ensureActive()
            written += saveToDownloads(
                context,
                tr("contexto", "context"),
                ExportPayload(GraphTopology.json(scope.nodes, scope.relations).toByteArray(), "json", "application/json"),
                folder,
            )
            // export holds the last node's file. With an empty scope, requireNotNull throws, but
            // only after the topology file has already been saved.
            return requireNotNull(export) to "${Environment.DIRECTORY_DOWNLOADS}/$folder"
        }

        // The job is captured here because bodyOrThrow is not a suspend function and cannot call
        // currentCoroutineContext itself.
        val job = currentCoroutineContext()[Job]
        var completed = 0

        // Checks for cancellation, loads the node's body (required for notes and transcriptions)
        // and reports progress.
        fun bodyOrThrow(node: GraphNode): String? {
            // With no Job in the context, the cancellation check is skipped.
            if (job?.isActive == false) throw CancellationException("context_cancelled")
            val text = if (node.kind == GraphKind.Note || node.kind == GraphKind.Transcription) {
                body(session, node.rawId) ?: error("bodies_missing:1")
            } else {
                null
            }
            // completed counts every node, including tags and other nodes without a body, so it
            // ends at scope.nodes.size.
            completed++
            progress(completed)
            return text
        }

        val artifact = saveStreamToDownloads(context, heading, format.extension, format.mime) { output ->
            when (format) {
                // writeJson pulls each node's body through the callback, so cancellation,
                // missing-body errors and progress happen during streaming.
                GraphContextFormat.JSON -> OutputStreamWriter(output, Charsets.UTF_8)
                    .apply { GraphTopology.writeJson(this, scope.nodes, scope.relations) { bodyOrThrow(it) } }
                    .flush()

                GraphContextFormat.GRAPHML -> {
                    // GraphML carries no body text, but every note's body is still checked first
                    // so a missing body fails this format too.
                    scope.nodes.forEach { bodyOrThrow(it) }
                    output.write(GraphTopology.graphml(scope.nodes, scope.relations).toByteArray())
                }

                GraphContextFormat.MD -> {
                    // The level-1 heading leads the document, which is why each element below is
                    // rendered at level 2.
                    output.write("# $heading\n\n".toByteArray())
                    scope.nodes.forEachIndexed { index, node ->
                        output.write((element(index, bodyOrThrow(node), 2) + "\n").toByteArray())
                    }
                }

                GraphContextFormat.TXT -> {
                    output.write("$heading\n\n".toByteArray())
                    scope.nodes.forEachIndexed { index, node ->
                        output.write((readableText(element(index, bodyOrThrow(node), 2)) + "\n\n").toByteArray())
                    }
                }

                // The heading becomes the first part, followed by one part per node, in node
                // order.
                GraphContextFormat.DOCX -> output.writeDocx { part ->
                    part(docxParagraphs(heading, ""))
                    scope.nodes.forEachIndexed { index, node ->
                        part(docxParagraphs(null, element(index, bodyOrThrow(node), 2)))
                    }
                }

                else -> {
                    val pages = PdfPages(PdfPageBudget(MAX_CONTEXT_PDF_PAGES))
                    try {
                        pages.block(pdfText(heading, ""))
                        scope.nodes.forEachIndexed { index, node ->
                            val indicator = if (node.kind == GraphKind.Tag) "#" else ""
                            // substringAfter('\n') drops the element's own heading line, because
                            // the title is passed separately as an h2. For example, "## #work\n\n-
                            // Tag" becomes "\n- Tag".
                            pages.block(pdfText("$indicator${node.title}", element(index, bodyOrThrow(node), 2).substringAfter('\n'), "h2"))
                        }
                        pages.finish(output)
                    } catch (e: Throwable) {
                        // Release the pages when the export fails.
                        pages.close()
                        // The failure is rethrown after close, so saveStreamToDownloads and the
                        // caller still see it.
                        throw e
                    }
                }
            }
        }
        // The artifact is added only after the whole stream has been written without throwing.
        written += artifact
        return artifact to null
    }

}
