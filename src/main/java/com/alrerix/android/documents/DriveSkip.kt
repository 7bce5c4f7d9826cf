/*
 * Why a picked Google Drive item was left out of an import.
 */
package com.alrerix.android.documents

/** Reasons [GoogleDriveImport] gives for an item it did not download. */
enum class DriveSkip {
    /** Drive answered 403 or 404: the token cannot read it. */
    NO_ACCESS,
    /** Above [GoogleDriveImport.MAX_FILE_BYTES], or a Google Doc whose export is too large. */
    TOO_LARGE,
    /** A folder inside a picked folder; only direct children are imported. */
    SUBFOLDER,
    /** Not a DOCX, PDF or Google Doc. */
    UNSUPPORTED,
    /** Past [GoogleDriveImport.MAX_FOLDER_FILES] in one folder. */
    OVER_LIMIT,
}
