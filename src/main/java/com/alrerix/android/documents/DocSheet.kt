/*
 * Models the sheets that can be open as a sealed set, so an exhaustive when must cover every case;
 * each case except Choose carries the DocView or IncomingDoc it acts on.
 */
package com.alrerix.android.documents

sealed interface DocSheet {
    data object Choose : DocSheet

    /**
     * Both flags default to false when only the view is given.
     */
    data class Password(val view: DocView, val wrong: Boolean = false, val replacing: Boolean = false) : DocSheet

    data class Report(val view: DocView) : DocSheet

    data class More(val view: DocView) : DocSheet

    data class Table(val doc: IncomingDoc, val sheets: List<TableSheet>, val intoNote: String? = null) : DocSheet

    data class Ocr(
        val doc: IncomingDoc,
        val estimate: Conversion,
        val force: Boolean,
        /** Id of the note the OCR text goes into, if any. */
        val intoNote: String? = null,
    ) : DocSheet
}
