/*
 * A Drive or OAuth endpoint answered with an HTTP error status.
 */
package com.alrerix.android.documents

import java.io.IOException

/** An HTTP failure from Google Drive: [code] is the status, the message carries the body. */
class DriveHttpException(val code: Int, message: String) : IOException(message)
