/*
 * A Drive file copied into the staging cache.
 */
package com.alrerix.android.documents

import java.io.File

/** The downloaded [file], with the readable [name] and the [mime] it was saved as. */
data class DriveDownload(val file: File, val name: String, val mime: String)
