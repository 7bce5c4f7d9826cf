package com.alrerix.android.documents

/**
 * The resolved contents of one document tab: the converted markdown, the PDF flag, the
 * container inspection and the editing state. `key` identifies the document view.
 */
data class DocView(
    val doc: IncomingDoc,
    val conversion: Conversion? = null,
    /** The rendered body as markdown. */
    val markdown: String = "",
    val inspection: DocInspection = DocInspection(),
    /** Whether the document is shown as a PDF. */
    val pdf: Boolean = false,
    val locked: Boolean = false,
    val key: String? = null,
    val loading: Boolean = false,
    /** Whether this document supports in-place editing and saving. */
    val editable: Boolean = false,
    /** Editing is unavailable for this document. Distinct from [inPlace], which is
     * whether edits show in the document surface itself. */
    val editLocked: Boolean = false,
    /** Whether edits show in the document surface itself rather than a pinned frame.
     * Defaults to [editable]. */
    val inPlace: Boolean = editable,
    /** What the editor carries, distinct from the rendered [markdown]. `null` until the
     * editor has loaded it. */
    val source: String? = null,
) {
    /** The body the viewer shows — the editable source, once loaded. */
    val text: String get() = source ?: markdown
}
