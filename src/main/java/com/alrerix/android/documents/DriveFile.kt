/*
 * One Drive item as its metadata describes it.
 */
package com.alrerix.android.documents

/** Metadata of a Drive file or folder; [size] is -1 when Drive reports none. */
data class DriveFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val modifiedTime: String?,
) {
    /** True for a Drive folder. */
    val folder: Boolean get() = mimeType == GoogleDriveImport.FOLDER
}
