package com.alrerix.android.documents

/** A document format: its extension, kind and icon. */
data class DocType(val ext: String, val kind: DocKind, val icon: String) {
    /** The chip/caption label — the uppercased extension, or "?" when it is blank. */
    val label: String get() = ext.uppercase().ifBlank { "?" }

    /** Whether the document can be converted — audio/video and unsupported formats cannot. */
    val convertible: Boolean
        get() = kind != DocKind.MEDIA && kind != DocKind.UNSUPPORTED

    /** Text formats outside the fully supported set are marked beta. */
    val beta: Boolean
        get() = (kind == DocKind.LOCAL_TEXT || kind == DocKind.TEXT) && ext !in FULL_SUPPORT_TEXT
}
