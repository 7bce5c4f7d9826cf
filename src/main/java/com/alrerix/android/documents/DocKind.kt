/*
 * Enumerates the reader categories; declaration order fixes each constant's ordinal value.
 */
package com.alrerix.android.documents

/** Which reader a document gets. */
enum class DocKind {
    LOCAL_TEXT,
    TEXT,
    PDF,
    IMAGE,
    TABLE,
    SHEET,
    SLIDES,
    MEDIA,
    UNSUPPORTED,
}
