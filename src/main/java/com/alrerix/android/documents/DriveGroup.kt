/*
 * Downloads that came from one picked folder, or the loose picks.
 */
package com.alrerix.android.documents

/** [files] from the folder [folderName]; a null name holds the files picked one by one. */
data class DriveGroup(val folderName: String?, val files: List<DriveDownload>)
