/*
 * Defines the fixed set of file types an export can produce. Callers read the extension, MIME
 * type, label and icon from one constant.
 */
package com.alrerix.android.ui

// Export file formats with their extension, MIME type, label and icon name.
enum class ExportFormat(
    val extension: String,
    val mime: String,
    val label: L,
    val icon: String,
) {
    TXT("txt", "text/plain", L.ExportTxt, "text_snippet"),
    MD("md", "text/markdown", L.ExportMd, "markdown"),
    DOCX(
        "docx",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        L.ExportDocx,
        "description",
    ),
    PDF("pdf", "application/pdf", L.ExportPdf, "picture_as_pdf"),
    CSV("csv", "text/csv", L.ExportCsv, "table"),
    /**
     * The semicolon closes the constant list and is needed only if members follow it.
     */
    ;
}
